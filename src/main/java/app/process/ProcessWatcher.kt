/*
 * Keeps a live list of running processes and one set of counters per program name, and turns them
 * into a ProcessReport snapshot. onStart creates a RunningProcess that records the start time and
 * returns it as the token. onExit takes that token back, removes the process from the list and
 * adds its elapsed time to the counters. Every method locks this instance, because callbacks
 * arrive from several threads and the list and counters must change together.
 */
package app.process

import com.altatix.process.ProcessReport
import com.altatix.process.ProgramStats
import com.altatix.process.RunningProcess

/** A [ProcessListener] that keeps the running processes and per-program counters for [report]. */
class ProcessWatcher : ProcessListener {
    /**
     * A killed process counts as ended whatever its exit code. timedOut and stalled are raised
     * separately by onException, so a run ended by a timeout also counts once as ended.
     */
    private class Counters {
        var started = 0L
        var notStarted = 0L
        var succeeded = 0L
        var failed = 0L
        var ended = 0L
        var timedOut = 0L
        var stalled = 0L
        var totalMillis = 0L
        var longestMillis = 0L
    }

    private val running = mutableListOf<RunningProcess>()
    /**
     * LinkedHashMap keeps programs in the order they were first seen, and report rows follow that
     * order.
     */
    private val counters = LinkedHashMap<String, Counters>()

    private fun countersOf(program: String) = counters.getOrPut(program) { Counters() }

    @Synchronized
    override fun onStart(program: String, pid: Long): Any {
        val process = RunningProcess(pid, program, System.currentTimeMillis())
        running.add(process)
        countersOf(program).started++
        return process
    }

    @Synchronized
    override fun onExit(token: Any, exitCode: Int, killed: Boolean) {
        // The token must be the RunningProcess returned by onStart; anything else throws
        // ClassCastException.
        val process = token as RunningProcess
        // Removal compares by identity, so only this run's entry leaves the list even if another
        // entry has equal fields.
        running.removeIf { it === process }
        // Elapsed wall-clock time: a process started at 1000 ms and exiting at 1350 ms adds 350 to
        // totalMillis and sets longestMillis to 350 if that is larger.
        val millis = System.currentTimeMillis() - process.since
        val counter = countersOf(process.program)
        counter.totalMillis += millis
        counter.longestMillis = maxOf(counter.longestMillis, millis)
        // killed is checked first, so a killed process that exits with code 0 still counts as
        // ended, not succeeded.
        when {
            killed -> counter.ended++
            exitCode == 0 -> counter.succeeded++
            else -> counter.failed++
        }
    }

    @Synchronized
    override fun onStartFailed(program: String) {
        countersOf(program).notStarted++
    }

    @Synchronized
    override fun onException(exception: ProcessException) {
        // Other exception kinds change no counter.
        when (exception) {
            is ProcessException.ProcessTimeoutException -> countersOf(exception.processName).timedOut++
            is ProcessException.SilentProcessException -> countersOf(exception.processName).stalled++
            else -> {}
        }
    }

    /** The processes running now, and one row of counters per program name. */
    @Synchronized
    fun report(): ProcessReport =
        ProcessReport(
            running = running.toList(),
            programs =
                counters.map { (program, c) ->
                    ProgramStats(
                        program = program,
                        started = c.started,
                        running = running.count { it.program == program }.toLong(),
                        notStarted = c.notStarted,
                        succeeded = c.succeeded,
                        failed = c.failed,
                        ended = c.ended,
                        timedOut = c.timedOut,
                        stalled = c.stalled,
                        totalMillis = c.totalMillis,
                        longestMillis = c.longestMillis,
                    )
                },
        )
}
