/*
 * Builds an ordered, de-duplicated list of directories in which to look for user-installed
 * command-line tools. The sources are fixed package-manager and system locations, folders under a
 * given home directory, environment variables, and per-version subdirectories found on disk.
 * collectSearchPaths is the only entry point and joins these groups in priority order. For the nvm
 * and gem trees it calls listVersionBins, which sorts child entries with newestFirst (built on
 * parseVersion and compareVersions). No mutable state is kept; only the version listing reads the
 * filesystem.
 */
package app.process

import java.nio.file.Files
import java.nio.file.Path

object ExecutablePaths {
    // Where brew-style package managers put their binaries
    private val baseBinDirs =
        listOf(
            "/opt/homebrew/bin",
            "/usr/local/bin",
        )
    private val languageBinDirs =
        listOf(
            "/opt/homebrew/opt/openjdk/bin",
            "/usr/local/opt/openjdk/bin",
            "/opt/homebrew/opt/ruby/bin",
            "/usr/local/opt/ruby/bin",
        )
    private val frameworkBinDirs =
        listOf(
            "/usr/local/share/dotnet",
            "/Library/Frameworks/R.framework/Resources/bin",
        )
    /**
     * These directories are never searched themselves: each child version directory contributes
     * its own bin folder.
     */
    private val gemDirs =
        listOf(
            "/opt/homebrew/lib/ruby/gems",
            "/usr/local/lib/ruby/gems",
        )

    // User-level install locations to search, relative to $HOME
    private val homeBinSuffixes =
        listOf(
            ".cargo/bin",
            "go/bin",
            ".local/bin",
            ".npm-global/bin",
            "Library/pnpm",
            ".local/share/pnpm",
            ".bun/bin",
            ".volta/bin",
            ".sdkman/candidates/gradle/current/bin",
            ".sdkman/candidates/maven/current/bin",
            ".sdkman/candidates/java/current/bin",
            ".rbenv/shims",
            "Library/Application Support/Coursier/bin",
            ".local/share/coursier/bin",
            ".dotnet",
            ".dotnet/tools",
            ".juliaup/bin",
            ".luarocks/bin",
        )

    // Directories the user's environment points at explicitly
    private val homeEnvSuffixes =
        listOf(
            "GOPATH" to "bin",
            "CARGO_HOME" to "bin",
            "PNPM_HOME" to "",
            "DOTNET_ROOT" to "",
        )

    // Last-resort system locations and Linux installer drop zones
    private val systemBinDirs =
        listOf(
            "/usr/local/go/bin",
            "/home/linuxbrew/.linuxbrew/bin",
            "/usr/bin",
            "/bin",
        )

    // Highest version first
    private val newestFirst: Comparator<Path> =
        Comparator { a, b -> compareVersions(parseVersion(b), parseVersion(a)) }

    /**
     * PATH segments to search for commonly user-installed tools.
     * The nvm and Ruby gem trees expand to the bin directory of every
     * installed version, sorted so the highest version comes first.
     * Duplicates are removed, keeping the first occurrence.
     */
    fun collectSearchPaths(
        home: Path,
        env: Map<String, String>,
    ): List<Path> {
        // Unset or blank variables are skipped. An empty suffix yields the variable's path itself,
        // so PNPM_HOME=/x/pnpm gives /x/pnpm.
        val envPaths =
            homeEnvSuffixes.mapNotNull { (name, suffix) ->
                env[name]?.takeIf { it.isNotBlank() }?.let { Path.of(it, suffix) }
            }
        val ordered =
            buildList {
                // The order of these groups is the search priority, because distinct at the end
                // keeps the first occurrence of each path.
                addAll(baseBinDirs.map { Path.of(it) })
                addAll(homeBinSuffixes.map { home.resolve(it) })
                addAll(envPaths)
                addAll(nvmNodeBins(home))
                addAll(languageBinDirs.map { Path.of(it) })
                addAll(frameworkBinDirs.map { Path.of(it) })
                addAll(gemDirs.flatMap { listVersionBins(Path.of(it)) })
                addAll(systemBinDirs.map { Path.of(it) })
            }
        return ordered.distinct()
    }

    private fun nvmNodeBins(home: Path): List<Path> = listVersionBins(home.resolve(".nvm/versions/node"))

    /**
     * A missing directory yields an empty list. Every child entry, file or not, is mapped to
     * child/bin without checking that it exists. use closes the directory stream.
     */
    private fun listVersionBins(dir: Path): List<Path> {
        if (!Files.isDirectory(dir)) return emptyList()
        return Files
            .list(dir)
            .use { entries ->
                entries
                    .toList()
                    .sortedWith(newestFirst)
                    .map { it.resolve("bin") }
            }
    }

    /**
     * For example, v18.17.0 becomes [18, 17, 0]. Any non-numeric segment counts as 0, so 3.2.0-rc
     * parses as [3, 2, 0].
     */
    private fun parseVersion(path: Path): List<Int> =
        path.fileName
            .toString()
            .removePrefix("v")
            .split('.')
            .map { it.toIntOrNull() ?: 0 }

    /**
     * Elements are compared in turn, and the first difference decides. On an equal prefix the
     * longer list is larger, so [18, 17] sorts below [18, 17, 0]. newestFirst swaps the arguments,
     * so v20.1.0 comes before v18.17.0.
     */
    private fun compareVersions(
        a: List<Int>,
        b: List<Int>,
    ): Int {
        val size = minOf(a.size, b.size)
        for (i in 0 until size) {
            if (a[i] != b[i]) return a[i].compareTo(b[i])
        }
        return a.size.compareTo(b.size)
    }
}
