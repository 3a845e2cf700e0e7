/*
 * Reads a directory server's PEM public key and a device-info JSON file, prints the encrypted
 * result, and for an EC server key also prints the SDK ephemeral public key as JWK members.
 */
import co.solvilix.android.threeds.crypto.DeviceInfoEncryption
import co.solvilix.android.threeds.crypto.EncryptionUtils
import co.solvilix.android.threeds.crypto.SDKEphemeralKeyProvider
import java.io.File
import java.security.interfaces.ECPublicKey

/**
 * Encrypts device-info JSON for a directory server.
 * Arguments: DS public key PEM file, [DS ID,] device-info JSON file.
 */
fun main(args: Array<String>) {
    val dsPublicKey = EncryptionUtils.parsePemEncoded(File(args.first()).readText())
    // A DS ID is taken only from three or more arguments; with two, args[1] is the JSON file,
    // because args.last() is always the JSON file.
    val dsID = if (args.size > 2) args[1] else null
    println(DeviceInfoEncryption(dsPublicKey, dsID).encrypt(File(args.last()).readText()))
    if (dsPublicKey is ECPublicKey) {
        println(EncryptionUtils.parseECPublicKeyToEphemPubKey(SDKEphemeralKeyProvider.sdkEphemPubKey!!))
    }
}
