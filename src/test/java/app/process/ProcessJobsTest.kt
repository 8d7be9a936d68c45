/*
 * Integration tests that run real shell commands through a ProcessLauncher reporting to a private
 * ProcessWatcher, then check both the process results and the watcher's counters. Exit callbacks
 * and the reaping of killed children happen on other threads, so counter checks go through
 * eventually, which polls for up to 5 seconds. Process-tree tests record every pid with treePids
 * before ending the tree, then use gone to confirm that none of those pids is still alive.
 */
package app.process

import com.altatix.process.ProcessLine
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ProcessJobsTest {
    /**
     * kotlin.test on JUnit creates a new instance for each test by default, so every test's
     * counters start at zero and exact counts such as failed == 1 hold.
     */
    private val watcher = ProcessWatcher()
    private val launcher = ProcessLauncher(listener = watcher)

    private fun sh(script: String) = ProcessSpec(listOf("/bin/sh", "-c", script))

    /**
     * single throws if the program has no row, or more than one.
     */
    private fun stats(program: String) = watcher.report().programs.single { it.program == program }

    /** Polls until [check] holds: exit callbacks and reaping of killed children run on other threads. */
    private fun eventually(check: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000L
        while (!check()) {
            assertTrue(System.nanoTime() < end, "condition not reached in 5 s")
            Thread.sleep(20)
        }
    }

    /** The pids of [process] and its descendants, once it has started a child. */
    private fun treePids(process: ManagedProcess): List<Long> {
        // get throws if the process has already exited before its handle is taken.
        val handle = ProcessHandle.of(process.pid).get()
        // Waits for the shell to fork, otherwise the pid list would hold only the shell and the
        // later gone check would not cover the children.
        eventually { handle.descendants().count() > 0 }
        return listOf(process.pid) + ProcessTree.descendantsOf(handle).map { it.pid() }
    }

    /**
     * A pid with no handle counts as gone.
     */
    private fun gone(pids: List<Long>) = pids.none { pid -> ProcessHandle.of(pid).map { it.isAlive }.orElse(false) }

    @Test
    fun `runCaptured and runProcess capture exit code, output, errors and stdin`() {
        // cat copies stdin verbatim, so output must equal the input exactly, with no newline added
        // after "two"; the script exits with 3.
        val result = runProcess(launcher, sh("cat; echo oops >&2; exit 3"), input = "one\ntwo")
        assertEquals(3, result.exitCode)
        assertEquals("one\ntwo", result.output)
        assertEquals("oops\n", result.errors)
        assertEquals(0, result.dropped)

        val ok = runBlocking { launcher.runCaptured(ProcessSpec(listOf("echo", "hi"))) }
        assertTrue(ok.ok)
        assertEquals("hi\n", ok.output)
        // The sh run counts as failed because of its exit code 3, and echo counts as succeeded.
        eventually { stats("sh").failed == 1L && stats("echo").succeeded == 1L }
    }

    @Test
    fun `output past the buffer capacity is dropped and counted after a contiguous prefix`() {
        val result = runProcess(ProcessLauncher(bufferCapacity = 100, listener = watcher), ProcessSpec(listOf("seq", "1", "1000")))
        assertEquals((1..36).joinToString("") { "$it\n" }, result.output)
        assertEquals((1..1000).sumOf { "$it\n".length } - 99L, result.dropped)
    }

    @Test
    fun `execute streams lines and ends a run at its total or idle timeout`() = runBlocking {
        val lines = mutableListOf<ProcessLine>()
        // printf c ends without a newline, so its line has ended false; lines are compared as a
        // set because stdout and stderr lines may arrive in either order.
        val code = launcher.execute(sh("echo a; echo b >&2; printf c"), timeout = 5.seconds) { lines.add(it) }
        assertEquals(0, code)
        assertEquals(
            setOf(ProcessLine("a"), ProcessLine("b", error = true), ProcessLine("c", ended = false)),
            lines.toSet(),
        )

        val total = assertFailsWith<ProcessException.ProcessTimeoutException> {
            // The loop prints every 50 ms, so the 5 s idle limit never fires and the 400 ms total
            // limit ends the run.
            launcher.execute(sh("while true; do echo tick; sleep 0.05; done"), timeout = 400.milliseconds, idleTimeout = 5.seconds) {}
        }
        assertEquals("sh", total.processName)
        val seen = mutableListOf<String>()
        assertFailsWith<ProcessException.SilentProcessException> {
            // One line is printed and then nothing, so the 400 ms idle limit fires long before the
            // 20 s total.
            launcher.execute(sh("echo early; sleep 30"), timeout = 20.seconds, idleTimeout = 400.milliseconds) { seen.add(it.text) }
        }
        assertEquals(listOf("early"), seen)
        // Both runs were ended by the library, so ended is 2, with one timeout and one stall.
        eventually { stats("sh").let { it.timedOut == 1L && it.stalled == 1L && it.ended == 2L && it.running == 0L } }
    }

    @Test
    fun `runIn writes stdin and collects output, and kill ends the process with its children`() = runBlocking {
        coroutineScope {
            val cat = launcher.runIn(ProcessSpec(listOf("cat")), this)
            cat.writeInput("x\ny\n")
            cat.awaitReady()
            // toList completes only when the output flow ends; the exit code is read after that.
            assertEquals(listOf("x", "y"), cat.output.toList().map { it.text })
            assertEquals(0, cat.awaitExitCode())
            cat.release()

            // The shell starts one sleep in the background and waits on another, so kill must end
            // both children; "never" must not be printed.
            val tree = launcher.runIn(sh("sleep 100 & sleep 100; echo never"), this)
            // Output is drained in its own coroutine while the tree is killed.
            val reader = launch { tree.output.toList() }
            val pids = treePids(tree)
            assertEquals(1, watcher.report().running.count { it.pid == tree.pid })
            tree.kill(1.seconds)
            reader.join()
            eventually { gone(pids) }
        }
        eventually { stats("cat").succeeded == 1L && stats("sh").ended == 1L && watcher.report().running.isEmpty() }
    }

    @Test
    fun `stop and release end a process that outlives its stdin, children included`() = runBlocking {
        coroutineScope {
            // The same tree is ended once by stop with a 300 ms window and once by release; sleep
            // 100 outlives the window, so stop reaches its kill.
            for (end in listOf<suspend (ManagedProcess) -> Unit>({ it.stop(300.milliseconds) }, { it.release() })) {
                val tree = launcher.runIn(sh("sleep 100 & sleep 100"), this)
                val pids = treePids(tree)
                end(tree)
                eventually { gone(pids) }
            }
        }
    }

    @Test
    fun `the spec shapes the child's directory, environment, streams and charset`() {
        // toRealPath resolves any symlinks in the temp path so that it matches what pwd prints.
        val dir = Files.createTempDirectory("spec").toRealPath()
        val spec =
            ProcessSpec(
                command = listOf("/bin/sh", "-c", "pwd; echo \"\$INHERIT_ME-\$KEEP-\$DROP-\$APP_A-\$APP_B\" >&2"),
                workDir = dir,
                environment = mapOf("KEEP" to "k", "APP_B" to "b"),
                unset = setOf("DROP"),
                unsetPrefixes = setOf("APP_"),
                mergeErrors = true,
            )
        // The pom sets INHERIT_ME, DROP and APP_A in this JVM's environment.
        assertEquals("no", System.getenv("APP_A"))
        val merged = runProcess(launcher, spec)
        // Stderr is merged into output: INHERIT_ME is inherited as yes, KEEP is k, DROP is unset,
        // APP_A is removed by its prefix, and APP_B survives because it is set explicitly, which
        // gives yes-k---b.
        assertEquals("$dir\nyes-k---b\n", merged.output)
        assertEquals("", merged.errors)

        // With inherited false, the child sees only the explicit environment.
        val bare = runProcess(launcher, ProcessSpec(listOf("/usr/bin/env"), environment = mapOf("ONLY" to "1"), inherited = false))
        assertEquals("ONLY=1\n", bare.output)

        // The byte that printf emits is decoded with ISO-8859-1 to produce the expected text.
        val latin = runProcess(launcher, ProcessSpec(listOf("printf", "caf\\351"), charset = Charsets.ISO_8859_1))
        assertEquals("café", latin.output)
    }

    @Test
    fun `an empty command is refused and a missing program fails to start`() {
        assertFailsWith<IllegalArgumentException> { ProcessSpec(emptyList()) }
        assertFailsWith<IllegalArgumentException> { ProcessSpec(listOf(" ")) }
        val e = assertFailsWith<ProcessException.StartFailedException> {
            runProcess(launcher, ProcessSpec(listOf("/no/such/tool", "x")))
        }
        // processName is the last path segment of the command, and the failed start counts as
        // notStarted, not started.
        assertEquals("tool", e.processName)
        assertEquals(1, stats("tool").notStarted)
        assertEquals(0, stats("tool").started)
    }

    @Test
    fun `the report lists a running process and tallies run times`() = runBlocking {
        coroutineScope {
            val sleeper = launcher.runIn(ProcessSpec(listOf("sleep", "0.3")), this)
            val running = watcher.report()
            // The watcher lists the process as soon as runIn returns, while it is still sleeping.
            assertEquals(listOf(sleeper.pid), running.running.map { it.pid })
            assertEquals(1, running.programs.single().running)
            launch { sleeper.output.toList() }
            assertEquals(0, sleeper.awaitExitCode())
            sleeper.release()
        }
        runProcess(launcher, ProcessSpec(listOf("sleep", "0.1")))
        eventually { stats("sleep").succeeded == 2L }
        val sleep = stats("sleep")
        assertEquals(0, sleep.running)
        // The first sleep takes at least 300 ms and the second at least 100, so for example 305
        // and 110 give a longest of 305 and a total of 415, which is at least 405.
        assertTrue(sleep.longestMillis >= 300 && sleep.totalMillis >= sleep.longestMillis + 100, sleep.toString())
    }
}
