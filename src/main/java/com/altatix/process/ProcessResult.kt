package com.altatix.process

/**
 * The outcome of a finished process.
 *
 * @property exitCode The process's exit status. `0` means success by convention; the caller decides
 *   what to do with anything else.
 * @property output What the process wrote to standard output.
 * @property errors What the process wrote to standard error.
 * @property dropped How many characters of output were discarded.
 */
data class ProcessResult(
    val exitCode: Int,
    val output: String,
    val errors: String = "",
    val dropped: Long = 0,
) {
    /** True when the process exited with `0`. */
    val ok: Boolean get() = exitCode == 0
}
