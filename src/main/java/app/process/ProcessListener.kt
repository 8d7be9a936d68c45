/*
 * Defines the callbacks a ProcessRunner makes as its processes start, exit, fail to start or end
 * in an exception. The value onStart returns is opaque to the runner and is handed back to onExit,
 * so a listener can carry its own per-run state.
 */
package app.process

/**
 * Hears of the processes a [ProcessRunner] starts. Callbacks arrive from several threads:
 * onExit comes from the thread that sees the process exit.
 */
interface ProcessListener {
    /** A process started; what this returns is handed back to [onExit] as its token. */
    fun onStart(program: String, pid: Long): Any

    /** The process of [token] exited with [exitCode]; [killed] when this library ended it. */
    fun onExit(token: Any, exitCode: Int, killed: Boolean)

    /** The OS could not start [program]. */
    fun onStartFailed(program: String)

    /** A run ended with [exception], such as a total or an idle timeout. */
    fun onException(exception: ProcessException)

    /**
     * The shared watcher is created once with the companion, so every defaultListener call returns
     * the same instance and its counters add up across all runs reported to it.
     */
    companion object {
        private val shared = ProcessWatcher()

        /** The application-wide listener, whose report() tells what ran. */
        fun defaultListener(): ProcessWatcher = shared
    }
}
