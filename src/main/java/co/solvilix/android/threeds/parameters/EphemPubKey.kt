package co.solvilix.android.threeds.parameters

/**
 * SDK ephemeral public key as the JWK members of an authentication request.
 */
data class EphemPubKey(val kty: String, val crv: String, val x: String, val y: String)
