package app.process

import kotlin.time.Duration

/**
 * Sealed, so a when over these subclasses is exhaustive. processName is kept apart from the
 * message for callers. The timeout and silence values appear only inside the message.
 */
sealed class ProcessException(
    val processName: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {

    /** The OS could not start the program (not found, not executable, …). */
    class StartFailedException(
        processName: String,
        cause: Throwable
    ) : ProcessException(processName, "$processName could not be started: ${cause.message}", cause)

    /** The process is no longer running — nothing to interact with. */
    class ProcessGoneException(processName: String, cause: Throwable) :
        ProcessException(processName, "$processName is no longer running.", cause)

    /** The process did not finish within [timeout] and was ended. */
    class ProcessTimeoutException(processName: String, private val timeout: Duration) :
        ProcessException(processName, "$processName did not finish in $timeout and was ended.")

    /** The process went quiet on both streams for longer than the allowed interval and was ended. */
    class SilentProcessException(processName: String, private val silence: Duration) :
        ProcessException(processName, "$processName wrote nothing for $silence and was ended.")
}
