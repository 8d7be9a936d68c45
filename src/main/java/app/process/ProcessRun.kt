package app.process

import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec

/**
 * Runs a process to completion, blocking the calling thread until it exits.
 *
 * This is a thin bridge for non-coroutine callers; inside a suspend function call
 * [ProcessRunner.runCaptured] directly.
 */
fun runProcess(
    runner: ProcessRunner,
    spec: ProcessSpec,
    timeout: kotlin.time.Duration? = null,
    input: String? = null,
): ProcessResult = kotlinx.coroutines.runBlocking { runner.runCaptured(spec, timeout, input) }
