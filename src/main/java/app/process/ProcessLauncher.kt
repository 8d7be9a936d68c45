package app.process

import com.altatix.process.ProcessSpec
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * `ProcessLauncher` — starts external programs as *managed subprocesses*.
 *
 * Commands are started from an argument list, without a shell. The child's
 * environment is the parent's, filtered by the spec's unset rules and extended
 * with [ProcessSpec.environment]. A program that cannot be started is reported to
 * [listener] and thrown as [ProcessException.StartFailedException].
 */
class ProcessLauncher(
    override val bufferCapacity: Int = 64 * 1024 * 1024,
    private val maxLines: Int = 256,
    private val timeout: Duration = 500.milliseconds,
    override val listener: ProcessListener = ProcessListener.defaultListener()
) : ProcessRunner {

    override suspend fun runIn(spec: ProcessSpec, processScope: CoroutineScope): ManagedProcess = withContext(
        // NonCancellable stops the "start the process" steps from being cancelled
        // halfway through if the caller's scope goes away at the same instant; the
        // process's own lifetime is still governed by `processScope`.
      NonCancellable + Dispatchers.IO
    ) {
        // Output pumps run on the application-wide scope. The buffer is sized by maxLines, not
        // bufferCapacity.
        ManagedProcess(
            process = startProcess(spec),
            spec = spec,
            processScope = processScope,
            outputScope = scope,
            outputCapacity = maxLines,
            silenceTimeout = timeout,
            listener = listener
        )
    }

    private fun startProcess(spec: ProcessSpec): Process {
        val builder = ProcessBuilder(spec.command).redirectErrorStream(spec.mergeErrors)
        // With no workDir the child starts in this JVM's current directory.
        spec.workDir?.let { builder.directory(it.toFile()) }
        // This map starts as a copy of the parent environment; changing it affects only the child.
        val environment = builder.environment()
        // An env var is inherited onto the child only when the spec asked to inherit the
        // parent environment at all and the key is neither explicitly unset nor under an
        // unset prefix.
        environment.keys.removeIf { key ->
            !spec.inherited || key in spec.unset || spec.unsetPrefixes.any { key.startsWith(it) }
        }
        // Added after the removal, so spec entries win even for keys that match an unset rule.
        environment.putAll(spec.environment)

        return try {
            builder.start()
        } catch (e: IOException) {
            // Only IOException is reported and wrapped; any other exception from start propagates
            // unchanged.
            listener.onStartFailed(spec.program)
            throw ProcessException.StartFailedException(spec.program, e)
        }
    }
}
