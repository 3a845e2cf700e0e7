/*
 * Wraps device data, given as a JSON claims set, into a compact JWE for the directory server. With
 * an RSA key, the content key is wrapped with RSA-OAEP-256. With an EC key, direct encryption is
 * used instead: the key comes from ECDH between the SDK ephemeral pair in SDKEphemeralKeyProvider
 * and the server key, derived by EncryptionUtils.deriveSecretKey with dsID. Both paths use
 * A128CBC-HS256 content encryption and report every failure as SDKRuntimeException.
 */
package co.solvilix.android.threeds.crypto

import co.solvilix.android.threeds.errors.SDKRuntimeException
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.crypto.DirectEncrypter
import com.nimbusds.jose.crypto.RSAEncrypter
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jwt.EncryptedJWT
import com.nimbusds.jwt.JWTClaimsSet
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey

/**
 * Encrypt the device information.
 * @param dsPublicKey public key of the directory server.
 * @param dsID directory server ID, required for EC keys.
 */
internal class DeviceInfoEncryption(private val dsPublicKey: PublicKey, private val dsID: String? = null) {

    /**
     * Encrypt given data with given encryption algorithm.
     * @param data Data to encrypted.
     * @return Encrypted data.
     * @throws SDKRuntimeException Encryption failed.
     */
    fun encrypt(data: String): String {
        when (dsPublicKey) {
            is RSAPublicKey -> {
                try {
                    // The data must parse as a JSON object of JWT claims; otherwise the catch
                    // below wraps the parse error.
                    val payload = JWTClaimsSet.parse(data)
                    val header = JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128CBC_HS256)
                    val encryptedJwt = EncryptedJWT(header, payload)
                    encryptedJwt.encrypt(RSAEncrypter(dsPublicKey))
                    return encryptedJwt.serialize()
                } catch (e: Exception) {
                    throw SDKRuntimeException("Encryption failed", e)
                }
            }
            is ECPublicKey -> {
                if (dsID != null) {
                    try {
                        // The ephemeral public key travels in the epk header so the server can
                        // repeat the ECDH on its side with its private key.
                        val epk = ECKey.Builder(Curve.P_256, SDKEphemeralKeyProvider.sdkEphemPubKey!!).build()
                        val header = JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256)
                            .ephemeralPublicKey(epk).build()
                        // The derived key is 256 bits, exactly what A128CBC_HS256 needs: 128 bits
                        // for the HMAC and 128 bits for AES.
                        val secretKey = EncryptionUtils.deriveSecretKey(
                            dsPublicKey, SDKEphemeralKeyProvider.sdkEphemPriKey!!, dsID
                        )
                        val encryptedJwt = EncryptedJWT(header, JWTClaimsSet.parse(data))
                        encryptedJwt.encrypt(DirectEncrypter(secretKey))
                        return encryptedJwt.serialize()
                    } catch (e: Exception) {
                        throw SDKRuntimeException("Encryption failed", e)
                    }
                }
                // The EC path without a dsID fails here, before any key is generated or derived.
                throw SDKRuntimeException("dsID must not be null.")
            }
            else -> throw SDKRuntimeException("Unsupported this key type.")
        }
    }
}
