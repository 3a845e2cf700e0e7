/*
 * Tests the SDK crypto helpers with keys generated fresh in each test. It covers PEM parsing,
 * device-info JWE encryption for RSA and EC directory servers, the cached ephemeral key pair, JWK
 * conversion, JWS key-type detection, EC key extraction, ECDH secret derivation and random
 * strings. Each failure case is checked by its exact SDKRuntimeException message through fails.
 * Each JWE is checked by decrypting it with the server's private key and comparing the result with
 * the parsed claims.
 */
package co.solvilix.android.threeds.crypto

import co.solvilix.android.threeds.errors.SDKRuntimeException
import co.solvilix.android.threeds.parameters.EphemPubKey
import com.nimbusds.jose.*
import com.nimbusds.jose.crypto.*
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.util.Base64
import com.nimbusds.jwt.EncryptedJWT
import com.nimbusds.jwt.JWTClaimsSet
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import sdk.threeds.core.util.crypto.KeyType
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.util.Date

class EncryptionTest {

    /**
     * This must be a JSON object so that JWTClaimsSet can parse it. A non-object such as "[1]"
     * makes encryption fail.
     */
    private val claims = """{"DV":"1.0","DD":{"C001":"Android"}}"""

    /**
     * RSA uses the default size of 2048 bits, and EC callers pass 256 for a 256-bit curve.
     */
    private fun pair(algorithm: String, size: Int = 2048): KeyPair =
        KeyPairGenerator.getInstance(algorithm).apply { initialize(size) }.generateKeyPair()

    /**
     * Any other exception type, or no exception at all, fails the test. The message must match
     * exactly.
     */
    private fun fails(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows<SDKRuntimeException>(block).message)

    /**
     * Decrypts the parsed JWE in place and returns its claims as a map. Comparing maps ignores key
     * order and whitespace in the JSON.
     */
    private fun decrypted(jwe: String, decrypter: JWEDecrypter) =
        EncryptedJWT.parse(jwe).apply { decrypt(decrypter) }.jwtClaimsSet.toJSONObject()

    /**
     * Signs claims as a compact JWS. With certKeys, the header carries a self-signed certificate
     * for those keys, and that key may differ from the signer's key.
     */
    private fun jws(algorithm: JWSAlgorithm, signer: JWSSigner, certKeys: KeyPair? = null): String {
        val header = JWSHeader.Builder(algorithm)
        if (certKeys != null) {
            val name = X500Name("CN=DS")
            // The certificate is signed with its own private key, so the signature algorithm must
            // match that key's type.
            val signatureAlgorithm = if (certKeys.public is ECPublicKey) "SHA256withECDSA" else "SHA256withRSA"
            // Subject and issuer are the same name, which makes the certificate self-signed. Its
            // serial number is 1.
            val certificate = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(), name, certKeys.public)
                .build(JcaContentSignerBuilder(signatureAlgorithm).build(certKeys.private))
            // x5c takes standard Base64 of the DER bytes, not Base64URL.
            header.x509CertChain(listOf(Base64.encode(certificate.encoded)))
        }
        // sign must run before serialize, which needs a signed object.
        return JWSObject(header.build(), Payload(claims)).apply { sign(signer) }.serialize()
    }

    @Test
    fun parsesPemPublicKeys() {
        // Round-trips both key types. The MIME encoder breaks lines every 76 characters, so the
        // parser must accept line breaks inside the body.
        for (keyPair in listOf(pair("RSA"), pair("EC", 256))) {
            val body = java.util.Base64.getMimeEncoder().encodeToString(keyPair.public.encoded)
            assertEquals(keyPair.public, EncryptionUtils.parsePemEncoded("-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----"))
        }
        fails("Can not parse PEM encoded to public key.") { EncryptionUtils.parsePemEncoded("no key") }
    }

    @Test
    fun encryptsForRsaDirectoryServer() {
        val ds = pair("RSA")
        val jwe = DeviceInfoEncryption(ds.public).encrypt(claims)
        assertEquals(EncryptionMethod.A128CBC_HS256, EncryptedJWT.parse(jwe).header.encryptionMethod)
        assertEquals(JWTClaimsSet.parse(claims).toJSONObject(), decrypted(jwe, RSADecrypter(ds.private)))
        // "[1]" is valid JSON but not a claims object, so encryption reports failure.
        fails("Encryption failed") { DeviceInfoEncryption(ds.public).encrypt("[1]") }
    }

    @Test
    fun encryptsForEcDirectoryServer() {
        val ds = pair("EC", 256)
        val jwe = DeviceInfoEncryption(ds.public, "DS1").encrypt(claims)
        val header = EncryptedJWT.parse(jwe).header
        // With dir, the derived secret itself is the content key.
        assertEquals(listOf(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256), listOf(header.algorithm, header.encryptionMethod))
        val epk = header.ephemeralPublicKey.toECKey().toECPublicKey()
        // The header's ephemeral key is the cached SDK key, which is why the example prints that
        // key after encrypting.
        assertEquals(SDKEphemeralKeyProvider.sdkEphemPubKey, epk)
        // The server side derives the same secret from the header key, its own private key and the
        // same DS ID.
        val dsDecrypted = decrypted(jwe, DirectDecrypter(EncryptionUtils.deriveSecretKey(epk, ds.private as ECPrivateKey, "DS1")))
        assertEquals(JWTClaimsSet.parse(claims).toJSONObject(), dsDecrypted)
        fails("dsID must not be null.") { DeviceInfoEncryption(ds.public).encrypt(claims) }
        // An Ed25519 key is neither RSA nor EC.
        val otherKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().public
        fails("Unsupported this key type.") { DeviceInfoEncryption(otherKey, "DS1").encrypt(claims) }
    }

    @Test
    fun keepsEphemeralKeyPairUntilDeleted() {
        val publicKey = SDKEphemeralKeyProvider.sdkEphemPubKey!!
        assertEquals(Curve.P_256, Curve.forECParameterSpec(publicKey.params))
        // Reads return the same cached object until deleteKey runs, and the next read after it
        // gives a different key.
        assertSame(publicKey, SDKEphemeralKeyProvider.sdkEphemPubKey)
        assertSame(SDKEphemeralKeyProvider.sdkEphemPriKey, SDKEphemeralKeyProvider.sdkEphemPriKey)
        SDKEphemeralKeyProvider.deleteKey()
        assertNotEquals(publicKey, SDKEphemeralKeyProvider.sdkEphemPubKey)
    }

    @Test
    fun convertsEcPublicKeyToEphemPubKey() {
        val key = pair("EC", 256).public as ECPublicKey
        val jwk = ECKey.Builder(Curve.P_256, key).build()
        // Expected coordinates come from Nimbus's own encoding of the same key.
        assertEquals(EphemPubKey("EC", "P-256", jwk.x.toString(), jwk.y.toString()), EncryptionUtils.parseECPublicKeyToEphemPubKey(key))
    }

    @Test
    fun detectsKeyTypeOfVerifiedJws() {
        val rsa = pair("RSA")
        val ec = pair("EC", 256)
        assertEquals(KeyType.RSA, EncryptionUtils.detectKeyType(jws(JWSAlgorithm.RS256, RSASSASigner(rsa.private), rsa)))
        assertEquals(KeyType.EC, EncryptionUtils.detectKeyType(jws(JWSAlgorithm.ES256, ECDSASigner(ec.private as ECPrivateKey), ec)))
        val otherSigner = RSASSASigner(pair("RSA").private)
        // The certificate holds rsa's public key, but the signature comes from another RSA key, so
        // verification fails.
        fails("Can not verified JWS.") { EncryptionUtils.detectKeyType(jws(JWSAlgorithm.PS256, otherSigner, rsa)) }
        // An HMAC-signed JWS without a certificate is rejected before any key type is reported.
        fails("Algorithm mismatched") { EncryptionUtils.detectKeyType(jws(JWSAlgorithm.HS256, MACSigner(ByteArray(32)))) }
        fails("JWS parsing failed") { EncryptionUtils.detectKeyType("no jws") }
    }

    @Test
    fun extractsEcKeyFromJwsHeader() {
        val jwk = ECKey.Builder(Curve.P_256, pair("EC", 256).public as ECPublicKey).build()
        val header = JWSHeader.Builder(JWSAlgorithm.ES256).jwk(jwk).build()
        // Only the header's jwk member is read, so the JWS object need not be signed.
        assertEquals(jwk, EncryptionUtils.extractEcKey(JWSObject(header, Payload(claims))))
        fails("Can not parse JWS to EC key.") { EncryptionUtils.extractEcKey(JWSObject(JWSHeader(JWSAlgorithm.ES256), Payload(claims))) }
    }

    @Test
    fun derivesSameSecretFromEitherSide() {
        val (sdk, ds) = listOf(pair("EC", 256), pair("EC", 256))
        // 32 bytes is the 256-bit key size that A128CBC-HS256 needs.
        val key = EncryptionUtils.deriveSecretKey(ds.public as ECPublicKey, sdk.private as ECPrivateKey, "DS1").encoded
        assertEquals(32, key.size)
        // ECDH is symmetric, so swapping which side holds the private key gives the same bytes.
        assertArrayEquals(key, EncryptionUtils.deriveSecretKey(sdk.public as ECPublicKey, ds.private as ECPrivateKey, "DS1").encoded)
    }

    @Test
    fun randomStringDrawsFromAllAlphanumerics() {
        assertTrue(EncryptionUtils.generateRandomString(16).matches(Regex("[a-zA-Z0-9]{16}")))
        // With 62 symbols, a given symbol is missing from 20000 draws with chance about
        // (61/62)^20000, about e^-322, so all 62 should appear.
        assertEquals(62, EncryptionUtils.generateRandomString(20000).toSet().size)
    }
}
