package co.solvilix.android.threeds.crypto

import co.solvilix.android.threeds.errors.SDKRuntimeException
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey

internal object SDKEphemeralKeyProvider {

    @JvmStatic
    fun generateKey() {
        throw SDKRuntimeException("Generate ephemeral key-pair failed.")
    }

    @JvmStatic
    fun deleteKey() { }

    @JvmStatic
    val sdkEphemPubKey: ECPublicKey? get() {
        generateKey()
        return null
    }

    @JvmStatic
    internal val sdkEphemPriKey: ECPrivateKey? get() {
        generateKey()
        return null
    }
}
