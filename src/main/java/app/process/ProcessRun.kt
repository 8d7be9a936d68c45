package app.process

import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec
import kotlin.time.Duration
import kotlinx.coroutines.runBlocking

/**
 * Runs a process to completion, blocking the calling thread until it exits.
 *
 * This is a thin bridge for non-coroutine callers; inside a suspend function call
 * [ProcessRunner.runCaptured] directly.
 */
fun runProcess(
    runner: ProcessRunner,
    spec: ProcessSpec,
    timeout: Duration? = null,
    input: String? = null,
): ProcessResult = runBlocking { runner.runCaptured(spec, timeout, input) }
