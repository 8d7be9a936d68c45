/*
 * Defines the handle for a started child process, covering its output, its stdin and the ways it
 * can end. Output arrives as one Flow of ProcessLine values covering both streams, while idleTime
 * reports how long both streams have been silent. The stop default is built from the other members
 * in a fixed order: awaitReady, then awaitExitCode inside a time window, then kill only if that
 * window runs out. Call release once the process is no longer needed.
 */
package app.process

import com.altatix.process.ProcessLine
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withTimeoutOrNull

/** A started child process: its output, its stdin, and the ways to end it. */
interface ChildProcess {
    /** The child's OS process id. */
    val pid: Long

    /** Whether the process is still running. */
    val isAlive: Boolean

    /** The lines this process produced, across both streams. */
    val output: Flow<ProcessLine>

    /** How long the process has been silent on both streams. */
    val idleTime: Duration

    /** Writes [input] to the child's stdin. */
    suspend fun writeInput(input: String)

    /** Suspends until the process is ready. */
    suspend fun awaitReady()

    /** Suspends until the process exits and returns its exit code. */
    suspend fun awaitExitCode(): Int

    /** Terminates the process tree, waiting at most [timeout] for it to exit. */
    suspend fun kill(timeout: Duration)


    /** Waits until the process is ready, gives it [timeout] to exit on its own, and
        [kill]s it if it has not. */
    suspend fun stop(timeout: Duration = 2.seconds) {
        // The exit window starts only once the process is ready.
        awaitReady()

        // withTimeoutOrNull cancels the awaitExitCode call when the window runs out and yields
        // null instead of throwing, so a slow exit is not an error here.
        val exited = withTimeoutOrNull(timeout) {
            awaitExitCode()
        }

        // Null means the window elapsed; any exit code, 0 included, is non-null and skips the
        // kill.
        if (exited == null) {
            // Kill gets the same timeout, so with the default 2 seconds stop can take about 4
            // seconds after readiness.
            kill(timeout)
        }
    }

    /** Releases what is held for this process. */
    fun release()
}
