package com.altatix.process

/**
 * One running process.
 *
 * @property pid The operating system's process id.
 * @property program Bare program name (path stripped).
 * @property since When the process was registered.
 */
data class RunningProcess(
    val pid: Long,
    val program: String,
    val since: Long,
)
