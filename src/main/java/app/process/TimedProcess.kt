/*
 * Runs an external process under an optional total timeout and an optional idle timeout. execute
 * starts the process and launches a watcher on Dispatchers.Default that checks elapsed and idle
 * time. It then streams each output line to the callback and waits for the exit code. When a limit
 * runs out, the watcher stores the exception in outcome, tells the listener and releases the
 * process, and execute throws that exception instead of returning the exit code.
 */
package app.process

import com.altatix.process.ProcessLine
import com.altatix.process.ProcessSpec
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TimedProcess internal constructor(
    private val launcher: ProcessRunner,
    private val spec: ProcessSpec,
    private val timeout: Duration?,
    private val idleTimeout: Duration?,
    private val input: String?,
) {
    /**
     * Only the watcher sets this, and only once before it stops, so execute sees at most one
     * timeout failure.
     */
    private val outcome = AtomicReference<ProcessException?>()

    suspend fun execute(onLine: suspend (ProcessLine) -> Unit): Int = coroutineScope {
        val process = launcher.runIn(spec, this)
        val job = launch(Dispatchers.Default) {
            enforceTimeouts(process)
        }
        try {
            watchProcess(this@coroutineScope, process)
            process.output.collect { onLine(it) }
            val exitCode = process.awaitExitCode()
            // A recorded timeout wins over whatever exit code the released process reports.
            outcome.get()?.let { throw it }
            exitCode
        } finally {
            // Runs on every exit path, including an onLine failure.
            job.cancel()
            process.release()
        }
    }

    private suspend fun watchProcess(scope: CoroutineScope, process: ManagedProcess) {
        if (input != null) {
            // With input, readiness is awaited in a child coroutine so output collection starts
            // at once.
            scope.launch {
                try {
                    process.writeInput(input)
                    process.awaitReady()
                } catch (_: ProcessException.ProcessGoneException) {
                    // The process is already gone; nothing left to wait for.
                }
            }
        } else {
            process.awaitReady()
        }
    }

    // Stops the process once the total or the idle timeout has run out.
    private suspend fun enforceTimeouts(process: ManagedProcess) {
        val start = System.nanoTime()
        while (true) {
            // Returning here ends the watcher when no limit is configured, which also keeps the
            // min() call below from running on an empty list.
            if ((timeout == null && idleTimeout == null) || !process.isAlive) return
            val totalRemaining = timeout?.let {
                it - (System.nanoTime() - start).toDuration(DurationUnit.NANOSECONDS)
            }
            val idleRemaining = idleTimeout?.let {
                it - process.idleTime
            }
            val exception = when {
                // The total limit is checked first, so if both limits have run out the timeout
                // exception is the one reported.
                totalRemaining != null && totalRemaining <= Duration.ZERO ->
                    ProcessException.ProcessTimeoutException(spec.program, timeout!!)

                idleRemaining != null && idleRemaining <= Duration.ZERO ->
                    ProcessException.SilentProcessException(spec.program, idleTimeout!!)

                else -> null
            }
            if (exception != null) {
                outcome.set(exception)
                launcher.listener?.onException(exception)
                process.release()
                return
            }
            // Sleeps until the nearer limit would expire, but never less than tickDelay. For
            // example, 3s total and 400ms idle remaining gives a wait of 400ms. The loop then
            // recomputes both limits.
            delay(maxOf(tickDelay, listOfNotNull(totalRemaining, idleRemaining).min()))
        }
    }
}
