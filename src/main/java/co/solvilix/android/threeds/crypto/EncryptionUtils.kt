/*
 * Helpers for directory server key material: parsing a PEM public key, verifying a JWS and
 * reporting whether RSA or EC signed it, deriving the ECDH content key used by
 * DeviceInfoEncryption, and making random alphanumeric strings. Errors from the JOSE library are
 * rethrown as SDKRuntimeException, so callers handle one exception type.
 */
package co.solvilix.android.threeds.crypto

import sdk.threeds.core.util.EphemPubKeyConverter
import sdk.threeds.core.util.crypto.KeyType
import co.solvilix.android.threeds.errors.SDKRuntimeException
import co.solvilix.android.threeds.parameters.EphemPubKey
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.JWSVerifier
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jose.crypto.RSASSAVerifier
import com.nimbusds.jose.crypto.impl.ConcatKDF
import com.nimbusds.jose.crypto.impl.ECDH
import com.nimbusds.jose.jwk.AsymmetricJWK
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.JWK
import com.nimbusds.jose.util.Base64URL
import com.nimbusds.jose.util.X509CertUtils
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import java.text.ParseException
import javax.crypto.SecretKey

/**
 * some utils functions related encryption.
 */
object EncryptionUtils {

    /**
     * Parse PEM Encoded to [PublicKey]
     */
    @JvmStatic
    fun parsePemEncoded(pemEncodedKey: String): PublicKey {
        // The PEM object must yield an asymmetric JWK; a symmetric key fails the cast, and the
        // catch below wraps that failure like any parse error.
        return try {
            val key = JWK.parseFromPEMEncodedObjects(pemEncodedKey)
            (key as AsymmetricJWK).toPublicKey()
        } catch (e: Exception) {
            throw SDKRuntimeException("Can not parse PEM encoded to public key.", e)
        }
    }

    /**
     * Delegates unchanged to EphemPubKeyConverter.
     */
    @JvmStatic
    fun parseECPublicKeyToEphemPubKey(ecPublicKey: ECPublicKey): EphemPubKey {
        return EphemPubKeyConverter.toEphemPubKey(ecPublicKey)
    }

    /**
     * detect key type from given jws string
     * @param jws jws string
     * @return [KeyType.EC] or [KeyType.RSA]
     * @throws SDKRuntimeException algorithm mismatched, signature can not verify, ec key can not parsed from jws
     */
    fun detectKeyType(jws: String): KeyType {
        val jwsObject = try {
            JWSObject.parse(jws)
        } catch (e: ParseException) {
            throw SDKRuntimeException("JWS parsing failed", e)
        }

        // The verifying key is taken from the JWS header itself. For PS256 or RS256, the first x5c
        // certificate must hold an RSA key; for ES256, extractEcKey reads it.
        val algorithm = jwsObject.header.algorithm
        val verifier: JWSVerifier = when {
            algorithm in listOf(JWSAlgorithm.PS256, JWSAlgorithm.RS256) -> try {
                RSASSAVerifier(
                    X509CertUtils.parse(jwsObject.header.x509CertChain[0].decode()).publicKey as RSAPublicKey
                )
            } catch (e: Exception) {
                throw SDKRuntimeException("Invalid JWS", e)
            }
            algorithm == JWSAlgorithm.ES256 -> ECDSAVerifier(extractEcKey(jwsObject))
            else -> throw SDKRuntimeException("Algorithm mismatched")
        }
        try {
            // The key type is returned only after the signature verifies. A false result's
            // SDKRuntimeException passes through unchanged, while other library errors are wrapped
            // as Invalid JWS.
            if (!jwsObject.verify(verifier)) throw SDKRuntimeException("Can not verified JWS.")
        } catch (e: SDKRuntimeException) {
            throw e
        } catch (e: Exception) {
            throw SDKRuntimeException("Invalid JWS", e)
        }
        return when (jwsObject.header.algorithm) {
            in listOf(JWSAlgorithm.PS256, JWSAlgorithm.RS256) -> KeyType.RSA
            JWSAlgorithm.ES256 -> KeyType.EC
            else -> throw SDKRuntimeException("Algorithm mismatched")
        }
    }

    fun deriveSecretKey(publicKey: ECPublicKey, privateKey: ECPrivateKey, apv: String): SecretKey {
        try {
            val sharedSecret: SecretKey = ECDH.deriveSharedSecret(publicKey, privateKey, null)

            // Concat KDF with SHA-256 stretches the raw ECDH secret to 256 bits. The algorithm ID
            // is null and PartyUInfo is empty; PartyVInfo carries the length-prefixed apv bytes,
            // and 256 is also encoded as SuppPubInfo.
            return ConcatKDF("SHA-256").deriveKey(
                sharedSecret,
                256,
                ConcatKDF.encodeStringData(null),
                ConcatKDF.encodeDataWithLength(Base64URL.from(null)),
                ConcatKDF.encodeDataWithLength(Base64URL.encode(apv)),
                ConcatKDF.encodeIntData(256),
                ConcatKDF.encodeNoData()
            )
        } catch (e: Exception) {
            throw SDKRuntimeException("Can not generate ECDH secret.", e)
        }
    }

    /**
     * Each random byte is read unsigned as 0..255 and reduced modulo the 62-character alphabet
     * (a-z, then A-Z, then 0-9). For example, byte 0xFF gives 255 % 62 = 7, which is 'h'. A size
     * of 0 returns an empty string.
     */
    fun generateRandomString(size: Int): String {
        val random = SecureRandom()
        return with(ByteArray(size)) {
            random.nextBytes(this)
            val sourceList = ('a'..'z') + ('A'..'Z') + ('0'..'9')
            List(size) {
                sourceList[(this[it].toInt() and 0xFF) % sourceList.size]
            }.joinToString("")
        }
    }

    /**
     * An embedded jwk header is preferred over the x5c chain, of which only the first certificate
     * is used. If neither is present, or the key is not EC, the result is an SDKRuntimeException;
     * the inner one is re-wrapped by the catch.
     */
    fun extractEcKey(jwsObject: JWSObject): ECKey {
        return try {
            with(jwsObject.header) {
                when {
                    jwk != null -> ECKey.parse(jwk.toJSONObject())
                    x509CertChain.isNotEmpty() ->
                        ECKey.parse(
                            X509CertUtils.parse(
                                x509CertChain.first().decode()
                            )
                        )
                    else -> throw SDKRuntimeException("Can not parse JWS to EC key.")
                }
            }
        } catch (e: Exception) {
            throw SDKRuntimeException("Can not parse JWS to EC key.", e)
        }
    }
}
