/*
 * Command-line demonstration that runs each argument through runProcess and prints its result,
 * then prints the totals of the default listener. A refused or failed run prints only its message,
 * and the loop goes on to the next argument.
 */
package app.process

import com.altatix.process.ProcessSpec

/**
 * Example caller: runs each argument as one command (split on spaces), prints its exit code,
 * output and errors, then the default listener's report.
 */
fun main(args: Array<String>) {
    val launcher = ProcessLauncher()
    for (arg in args) {
        println("$ $arg")
        try {
            // The argument is trimmed and split on runs of spaces, so "ls  -l" becomes ls and -l;
            // an argument that ProcessSpec refuses throws IllegalArgumentException, which is
            // caught below.
            val result = runProcess(launcher, ProcessSpec(arg.trim().split(Regex(" +"))))
            println("exit code: ${result.exitCode}")
            println("output: ${result.output.trimEnd()}")
            println("errors: ${result.errors.trimEnd()}")
        } catch (e: ProcessException) {
            println(e.message)
        } catch (e: IllegalArgumentException) {
            println(e.message)
        }
    }
    val report = ProcessListener.defaultListener().report()
    println("running: ${report.running}")
    report.programs.forEach { println(it) }
}
