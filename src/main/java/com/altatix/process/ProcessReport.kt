package com.altatix.process

/**
 * A snapshot of processes: the ones running now and per-program counters.
 *
 * @property running Processes that are running.
 * @property programs Counters, one row per program name.
 */
data class ProcessReport(
    val running: List<RunningProcess>,
    val programs: List<ProgramStats>,
)
