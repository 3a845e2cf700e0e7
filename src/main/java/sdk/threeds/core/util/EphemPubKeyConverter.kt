/*
 * Turns a Java EC public key into EphemPubKey by building a Nimbus ECKey and reading its key type,
 * curve name and Base64URL x and y coordinates.
 */
package sdk.threeds.core.util

import co.solvilix.android.threeds.parameters.EphemPubKey
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import java.security.interfaces.ECPublicKey

object EphemPubKeyConverter {

    /**
     * Convert [ECPublicKey] to [EphemPubKey] from its curve and coordinates.
     */
    @JvmStatic
    fun toEphemPubKey(ecPublicKey: ECPublicKey): EphemPubKey {
        val jwk = ECKey.Builder(Curve.forECParameterSpec(ecPublicKey.params), ecPublicKey).build()
        return EphemPubKey(jwk.keyType.value, jwk.curve.name, jwk.x.toString(), jwk.y.toString())
    }
}
