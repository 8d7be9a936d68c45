package com.altatix.process

/**
 * Run counters for a single program, one row in the [ProcessReport.programs] tally.
 *
 * @property program Bare program name (path stripped).
 * @property started Launches counted.
 * @property running Launches still running.
 * @property notStarted Launches that did not start.
 * @property succeeded Launches that succeeded.
 * @property failed Launches that failed.
 * @property ended Launches that ended.
 * @property timedOut Launches that timed out.
 * @property stalled Launches that stalled.
 * @property totalMillis Accumulated run time in milliseconds.
 * @property longestMillis Longest single run time in milliseconds.
 */
data class ProgramStats(
    val program: String,
    val started: Long,
    val running: Long,
    val notStarted: Long,
    val succeeded: Long,
    val failed: Long,
    val ended: Long,
    val timedOut: Long,
    val stalled: Long,
    val totalMillis: Long,
    val longestMillis: Long,
)
