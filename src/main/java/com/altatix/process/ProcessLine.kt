package com.altatix.process

/**
 * One line of output from a process.
 *
 * @property text The line itself.
 * @property error True when the line came from the error stream, false when it came from the output stream.
 * @property ended Marks a line that was produced once the process had ended.
 */
data class ProcessLine(
    val text: String,
    val error: Boolean = false,
    val ended: Boolean = true,
)
