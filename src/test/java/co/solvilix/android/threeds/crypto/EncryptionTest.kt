package co.solvilix.android.threeds.crypto

import co.solvilix.android.threeds.errors.SDKRuntimeException
import co.solvilix.android.threeds.parameters.EphemPubKey
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.JWSSigner
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.crypto.MACSigner
import com.nimbusds.jose.crypto.RSADecrypter
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.gen.ECKeyGenerator
import com.nimbusds.jose.util.Base64
import com.nimbusds.jwt.EncryptedJWT
import com.nimbusds.jwt.JWTClaimsSet
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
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

    private val claims = """{"DV":"1.0","DD":{"C001":"Android"}}"""

    private fun pair(algorithm: String, size: Int = 2048): KeyPair =
        KeyPairGenerator.getInstance(algorithm).apply { initialize(size) }.generateKeyPair()

    private fun fails(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows<SDKRuntimeException>(block).message)

    private fun certChain(keyPair: KeyPair, signatureAlgorithm: String): List<Base64> {
        val name = X500Name("CN=DS")
        val holder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(), name, keyPair.public)
            .build(JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.private))
        return listOf(Base64.encode(JcaX509CertificateConverter().getCertificate(holder).encoded))
    }

    private fun jws(header: JWSHeader, signer: JWSSigner) =
        JWSObject(header, Payload(claims)).apply { sign(signer) }.serialize()

    @Test
    fun parsesPemPublicKeys() {
        for (keyPair in listOf(pair("RSA"), pair("EC", 256))) {
            val body = java.util.Base64.getMimeEncoder().encodeToString(keyPair.public.encoded)
            val pem = "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----"
            assertEquals(keyPair.public, EncryptionUtils.parsePemEncoded(pem))
        }
        fails("Can not parse PEM encoded to public key.") { EncryptionUtils.parsePemEncoded("no key") }
    }

    @Test
    fun encryptsForRsaDirectoryServer() {
        val ds = pair("RSA")
        val jwt = EncryptedJWT.parse(DeviceInfoEncryption(ds.public).encrypt(claims))
        assertEquals(EncryptionMethod.A128CBC_HS256, jwt.header.encryptionMethod)
        jwt.decrypt(RSADecrypter(ds.private))
        assertEquals(JWTClaimsSet.parse(claims).toJSONObject(), jwt.jwtClaimsSet.toJSONObject())
        fails("Encryption failed") { DeviceInfoEncryption(ds.public).encrypt("[1]") }
    }

    @Test
    fun convertsEcPublicKeyToEphemPubKey() {
        val key = pair("EC", 256).public as ECPublicKey
        val jwk = ECKey.Builder(Curve.P_256, key).build()
        assertEquals(EphemPubKey("EC", "P-256", jwk.x.toString(), jwk.y.toString()),
            EncryptionUtils.parseECPublicKeyToEphemPubKey(key))
    }

    @Test
    fun detectsKeyTypeOfVerifiedJws() {
        val rsa = pair("RSA")
        val ec = pair("EC", 256)
        val rsaChain = certChain(rsa, "SHA256withRSA")
        val rsaJws = jws(JWSHeader.Builder(JWSAlgorithm.RS256).x509CertChain(rsaChain).build(), RSASSASigner(rsa.private))
        assertEquals(KeyType.RSA, EncryptionUtils.detectKeyType(rsaJws))
        val ecHeader = JWSHeader.Builder(JWSAlgorithm.ES256).x509CertChain(certChain(ec, "SHA256withECDSA")).build()
        assertEquals(KeyType.EC, EncryptionUtils.detectKeyType(jws(ecHeader, ECDSASigner(ec.private as ECPrivateKey))))
        val otherSigner = RSASSASigner(pair("RSA").private)
        fails("Can not verified JWS.") {
            EncryptionUtils.detectKeyType(jws(JWSHeader.Builder(JWSAlgorithm.PS256).x509CertChain(rsaChain).build(), otherSigner))
        }
        fails("Algorithm mismatched") { EncryptionUtils.detectKeyType(jws(JWSHeader(JWSAlgorithm.HS256), MACSigner(ByteArray(32)))) }
        fails("JWS parsing failed") { EncryptionUtils.detectKeyType("no jws") }
    }

    @Test
    fun extractsEcKeyFromJwsHeader() {
        val jwk = ECKeyGenerator(Curve.P_256).generate().toPublicJWK()
        val header = JWSHeader.Builder(JWSAlgorithm.ES256).jwk(jwk).build()
        assertEquals(jwk, EncryptionUtils.extractEcKey(JWSObject(header, Payload(claims))))
        fails("Can not parse JWS to EC key.") {
            EncryptionUtils.extractEcKey(JWSObject(JWSHeader(JWSAlgorithm.ES256), Payload(claims)))
        }
    }

    @Test
    fun derivesSameSecretFromEitherSide() {
        val sdk = pair("EC", 256)
        val ds = pair("EC", 256)
        val key = EncryptionUtils.deriveSecretKey(ds.public as ECPublicKey, sdk.private as ECPrivateKey, "DS1")
        assertEquals(32, key.encoded.size)
        assertArrayEquals(key.encoded,
            EncryptionUtils.deriveSecretKey(sdk.public as ECPublicKey, ds.private as ECPrivateKey, "DS1").encoded)
    }
}
