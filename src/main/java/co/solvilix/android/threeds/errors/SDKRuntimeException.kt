package co.solvilix.android.threeds.errors

/**
 * Failure of an SDK operation.
 */
class SDKRuntimeException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
