package com.altatix.process

/**
 * One line of output from a process.
 *
 * @property text The line itself.
 * @property error True when the line came from the error stream, false when it came from the output stream.
 * @property ended True when the line ended with a terminator; false only for a final fragment
 *   that the stream closed on.
 */
data class ProcessLine(
    val text: String,
    val error: Boolean = false,
    val ended: Boolean = true,
)
