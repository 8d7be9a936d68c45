/*
 * Wraps a started OS process as a ChildProcess. It pumps stdout, and stderr unless merged, into
 * one bounded channel that is exposed as a flow, and it serializes stdin writes under a mutex. The
 * listener hears about start and exit. The supervisor job ends either through release or through a
 * watcher that waits for exit and then for the readers to go quiet. When the job ends, remaining
 * processes are killed, the channel is closed and the reader jobs are cancelled. kill and stop run
 * under NonCancellable, and both end by joining the job.
 */
package app.process

import com.altatix.process.ProcessLine
import com.altatix.process.ProcessSpec
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class ManagedProcess(
    private val process: Process,
    private val spec: ProcessSpec,
    processScope: CoroutineScope,
    private val outputScope: CoroutineScope,
    outputCapacity: Int,
    private val silenceTimeout: Duration,
    listener: ProcessListener,
) : ChildProcess {

    /**
     * Parented to processScope's Job, so cancelling processScope also cancels this handle and
     * triggers the kill watcher below.
     */
    private val job = SupervisorJob(processScope.coroutineContext[Job])
    private val scope = CoroutineScope(processScope.coroutineContext + job)
    /**
     * Holds at most outputCapacity buffered lines and is closed only by the job completion
     * handler.
     */
    private val lines = Channel<ProcessLine>(outputCapacity)
    private val stdin = process.outputStream.bufferedWriter(spec.charset)
    /**
     * Guards stdin so a write and closeStdin never interleave.
     */
    private val mutex = Mutex()

    /**
     * Set before any destroy, so the exit callback can report whether the exit was forced.
     */
    @Volatile
    private var killed = false

    private val readers =
        buildList {
            add(StreamPumper(process.inputStream, false, spec.charset, lines))
            if (!spec.mergeErrors) {
                add(StreamPumper(process.errorStream, true, spec.charset, lines))
            }
        }

    init {
        val watcherToken =
            listener.onStart(spec.program, process.pid())

        // Runs after exit, so it reads killed as set by kill or killProcesses.
        process.onExit().thenRun {
            listener.onExit(watcherToken, process.exitValue(), killed)
        }

        // Kills the whole process tree once this handle's scope is cancelled.
        scope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                killProcesses()
            }
        }

        // Readers live in outputScope rather than this handle's scope, so they must be cancelled
        // explicitly when the job completes.
        val readerJobs =
            readers.map { reader ->
                outputScope.launch {
                    reader.pump()
                }
            }

        // After exit, lets the readers drain their output before the scope is cancelled.
        scope.launch(Dispatchers.Default) {
            process.onExit().await()
            awaitReadersIdle()
            job.cancel()
        }

        job.invokeOnCompletion { cause ->
            lines.close()
            readerJobs.forEach { it.cancel() }
        }
    }

    override val pid: Long
        get() = process.pid()

    override val isAlive: Boolean
        get() = process.isAlive

    override val output: Flow<ProcessLine> = lines.receiveAsFlow()

    override val idleTime: Duration
        get() {
            val times = readers.map { it.lastActivity }
            // Zero while a reader is handing a line on, so a slow consumer does not count as silence.
            if (times.any { it == 0L }) return Duration.ZERO
            // Never empty, because readers always holds the stdout pumper.
            val last = times.max()
            return (System.nanoTime() - last).nanoseconds
        }

    // Returns once every reader that is still open has been idle for the timeout.
    private suspend fun awaitReadersIdle() {
        val start = System.nanoTime()
        while (true) {
            val now = System.nanoTime()
            val active = readers.filter { !it.done }
            val remaining =
                active.map {
                    val last = it.lastActivity
                    // A reader that is handing a line on keeps the full timeout, so the loop waits
                    // until the line is taken.
                    if (last == 0L) {
                        silenceTimeout
                    } else {
                        // Activity from before the wait began counts as happening at start, so
                        // each reader gets at least the full timeout. For example, with a 2s
                        // timeout, last activity 0.5s after start and now 1s after start, 1.5s
                        // remain.
                        silenceTimeout - (now - maxOf(last, start)).nanoseconds
                    }
                }
            // If every reader is done, the list is empty, all returns true, and the wait ends at
            // once.
            if (remaining.all { it <= Duration.ZERO }) {
                return
            }
            delay(pollDelay)
        }
    }

    /**
     * The IOException is returned from the locked block instead of thrown, then rethrown as
     * ProcessGoneException once the write has finished.
     */
    override suspend fun writeInput(input: String) {
        outputScope
            .async {
                mutex.withLock {
                    try {
                        stdin.write(input)
                        stdin.flush()
                        null
                    } catch (e: IOException) {
                        e
                    }
                }
            }.await()
            ?.let { cause ->
                throw ProcessException.ProcessGoneException(spec.program, cause)
            }
    }

    override suspend fun awaitReady() {
        // Closes stdin under the mutex, so any later writeInput hits the closed writer and fails
        // with ProcessGoneException.
        outputScope.async { mutex.withLock { closeStdin() } }.await()
    }

    override suspend fun awaitExitCode(): Int = process.onExit().await().exitValue()

    override suspend fun kill(timeout: Duration) {
        withContext(NonCancellable + Dispatchers.Default) {
            withTimeoutOrNull(timeout) { awaitReady() }
            // The tree is captured before anything is destroyed, so the set of processes to signal
            // is fixed.
            val snapshot = processTree()
            killed = true
            snapshot.forEach { it.destroy() }
            process.toHandle().destroy()
            val clean =
                withTimeoutOrNull(timeout) {
                    process.onExit().await()
                    snapshot.forEach { it.onExit().await() }
                } != null
            // If the polite destroy did not finish within the timeout, the same snapshot is
            // force-killed.
            if (!clean) killProcesses(snapshot)
            job.join()
        }
    }

    override suspend fun stop(timeout: Duration) {
        withContext(NonCancellable + Dispatchers.Default) {
            // The snapshot is taken before stdin closes. Descendants that outlive the root are
            // then signalled below, along with any children they have spawned since.
            val snapshot = processTree()
            withTimeoutOrNull(timeout) { awaitReady() }
            withTimeoutOrNull(timeout) { process.onExit().await() }
            if (process.isAlive) kill(timeout)
            val alive = snapshot.filter { it.isAlive }
            val targets = alive.flatMap { listOf(it) + ProcessTree.descendantsOf(it) }.distinct()
            targets.forEach { it.destroy() }
            val clean =
                withTimeoutOrNull(timeout) {
                    targets.forEach { it.onExit().await() }
                } != null
            // Processes still running after the grace period are forcibly destroyed.
            if (!clean) targets.forEach { it.destroyForcibly() }
            job.join()
        }
    }

    override fun release() {
        killProcesses()
        job.cancel()
    }

    /**
     * The default argument is evaluated on each call, so it sees the tree as it is at that moment.
     */
    private fun killProcesses(snapshot: List<ProcessHandle> = processTree()) {
        if (process.isAlive) killed = true
        process.destroyForcibly()
        snapshot.forEach { it.destroyForcibly() }
    }

    private fun processTree(): List<ProcessHandle> = ProcessTree.descendantsOf(process.toHandle())

    private fun closeStdin() {
        try {
            // Close failures are ignored because the stream may already be broken by the process
            // exiting.
            stdin.close()
        } catch (e: IOException) {
        }
    }
}
