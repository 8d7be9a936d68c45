/*
 * Defines a process launcher in which implementers supply runIn. execute passes the runner and its
 * options to TimedProcess, and runCaptured layers on execute by collecting lines into stdout and
 * stderr buffers.
 */
package app.process

import com.altatix.process.ProcessLine
import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

interface ProcessRunner {
    /**
     * Defaults to 67,108,864 characters of capacity per stream for runCaptured. Each buffer
     * reports how much it dropped beyond its capacity.
     */
    val bufferCapacity: Int
        get() = 64 * 1024 * 1024

    val listener: ProcessListener?
        get() = null

    suspend fun runIn(spec: ProcessSpec, processScope: CoroutineScope): ManagedProcess

    suspend fun execute(
        spec: ProcessSpec,
        timeout: Duration? = null,
        idleTimeout: Duration? = null,
        input: String? = null,
        onLine: suspend (ProcessLine) -> Unit,
    ): Int = TimedProcess(this, spec, timeout, idleTimeout, input).execute(onLine)

    suspend fun runCaptured(
        spec: ProcessSpec,
        timeout: Duration? = null,
        input: String? = null,
    ): ProcessResult {
        val stdout = OutputBuffer(bufferCapacity)
        val stderr = OutputBuffer(bufferCapacity)
        val code =
            execute(
                spec = spec,
                timeout = timeout,
                idleTimeout = null,
                input = input,
                onLine = { line -> (if (line.error) stderr else stdout).append(line) },
            )
        // dropped is the sum of both streams' dropped counts.
        return ProcessResult(
            exitCode = code,
            output = stdout.text,
            errors = stderr.text,
            dropped = stdout.dropped + stderr.dropped,
        )
    }

    companion object
}
