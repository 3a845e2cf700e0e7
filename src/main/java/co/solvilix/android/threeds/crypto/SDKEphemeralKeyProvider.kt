/*
 * Keeps one process-wide secp256r1 key pair for the SDK's ephemeral ECDH. The pair is created on
 * the first read of either key and reused until deleteKey clears it; the next read then makes a
 * fresh pair.
 */
package co.solvilix.android.threeds.crypto

import co.solvilix.android.threeds.errors.SDKRuntimeException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

internal object SDKEphemeralKeyProvider {

    private var keyPair: KeyPair? = null

    @JvmStatic
    fun generateKey() {
        // An existing pair is kept, so both getters return halves of the same pair.
        if (keyPair != null) return
        try {
            keyPair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        } catch (e: Exception) {
            throw SDKRuntimeException("Generate ephemeral key-pair failed.", e)
        }
    }

    @JvmStatic
    fun deleteKey() { keyPair = null }

    @JvmStatic
    val sdkEphemPubKey: ECPublicKey? get() {
        generateKey()
        return keyPair?.public as ECPublicKey?
    }

    @JvmStatic
    internal val sdkEphemPriKey: ECPrivateKey? get() {
        generateKey()
        return keyPair?.private as ECPrivateKey?
    }
}
