/*
 * Key family that detectKeyType reports for a verified JWS.
 */
package sdk.threeds.core.util.crypto

enum class KeyType {
    EC,
    RSA
}
