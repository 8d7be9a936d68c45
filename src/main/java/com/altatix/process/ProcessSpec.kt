package com.altatix.process

import java.nio.charset.Charset
import java.nio.file.Path

/**
 * Everything needed to describe one process run.
 *
 * @property command The program first, then its arguments, one element per argument.
 * @property workDir The working directory to run in, or null for none.
 * @property environment Variables added to (or overriding) the environment.
 * @property unset Variables removed from the environment the process sees, by exact name.
 * @property unsetPrefixes Variables removed from the environment the process sees, by prefix.
 * @property inherited Whether the process inherits the JVM's environment. True by default.
 * @property mergeErrors Whether standard error is merged into standard output.
 * @property charset The charset used to decode the output streams into strings.
 */
data class ProcessSpec(
    val command: List<String>,
    val workDir: Path? = null,
    val environment: Map<String, String> = emptyMap(),
    val unset: Set<String> = emptySet(),
    val unsetPrefixes: Set<String> = emptySet(),
    val inherited: Boolean = true,
    val mergeErrors: Boolean = false,
    val charset: Charset = Charsets.UTF_8,
) {
    /**
     * Rejects an empty command or a blank program with IllegalArgumentException at construction,
     * so `program` can call `first()` without failing. Both separators are stripped, so
     * "/usr/bin/git" and "C:\\tools\\git.exe" give "git" and "git.exe".
     */
    init { require(command.isNotEmpty() && command.first().isNotBlank()) { "A process needs a program to start." } }

    /** The program's name with any leading directory stripped. */
    val program: String get() = command.first().substringAfterLast('/').substringAfterLast('\\')
}
