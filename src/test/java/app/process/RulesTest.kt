/*
 * Unit tests for the line and text rules: how LineReader splits input into lines, how OutputBuffer
 * caps captured text, and the order ExecutablePaths gives to search folders. Each test checks
 * exact values traced from small fixed inputs.
 */
package app.process

import com.altatix.process.ProcessLine
import java.io.Reader
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class RulesTest {
    @Test
    fun `LineReader splits on LF, CRLF and lone CR, even when a CRLF straddles two reads`() {
        // Expected split: a (LF), b (CRLF), c (CR), an empty line (the second CR), d (CRLF), an
        // empty line (LF), and last, which has no terminator and so has ended false.
        val text = "a\nb\r\nc\r\rd\r\n\nlast"
        // One character per read, so every CRLF is split across buffer refills.
        val oneAtATime =
            object : Reader() {
                private val inner = StringReader(text)
                // Each read returns at most one char, so a CR and its LF always come from separate
                // refills.
                override fun read(cbuf: CharArray, off: Int, len: Int) = inner.read(cbuf, off, minOf(len, 1))
                override fun close() = inner.close()
            }
        for (reader in listOf(StringReader(text), oneAtATime)) {
            val lines = LineReader(reader)
            // generateSequence stops at the first null readLine, which marks the end of input.
            val read = generateSequence { lines.readLine() }.map { it.text to it.ended }.toList()
            assertEquals(
                listOf("a" to true, "b" to true, "c" to true, "" to true, "d" to true, "" to true, "last" to false),
                read,
            )
        }
        // A final LF ends the last line and produces no trailing empty line.
        assertEquals(listOf("x"), generateSequence(LineReader(StringReader("x\n"))::readLine).map { it.text }.toList())
    }

    @Test
    fun `OutputBuffer keeps a contiguous prefix up to its capacity and counts the rest`() {
        val buffer = OutputBuffer(12)
        buffer.append(ProcessLine("abcd"))
        // "abcd\n" uses 5 of 12; "efghijk\n" would make 13, so it is dropped (8), and "x" is then
        // dropped too (1) even though it would fit, which keeps the text contiguous and gives 9 in
        // all.
        buffer.append(ProcessLine("efghijk"))
        buffer.append(ProcessLine("x", ended = false))
        assertEquals("abcd\n", buffer.text)
        assertEquals(9, buffer.dropped)

        val exact = OutputBuffer(6)
        exact.append(ProcessLine("ab"))
        // "ab\n" plus "cde" is exactly 6, so a line that fills the capacity exactly is kept.
        exact.append(ProcessLine("cde", ended = false))
        assertEquals("ab\ncde", exact.text)
        assertEquals(0, exact.dropped)
    }

    @Test
    fun `collectSearchPaths orders brew, home, environment, nvm by version, then system folders`() {
        val home = Files.createTempDirectory("home")
        val nvm = home.resolve(".nvm/versions/node")
        listOf("v9.0.0", "v18.2.1", "v20.1.0", "v18.17", "v18.17.0").forEach { Files.createDirectories(nvm.resolve(it)) }
        // CARGO_HOME is blank, so the path falls back to .cargo/bin under home, while GOPATH and
        // PNPM_HOME are used as given.
        val env = mapOf("GOPATH" to home.resolve("go").toString(), "CARGO_HOME" to " ", "PNPM_HOME" to "/pnpm")

        val paths = ExecutablePaths.collectSearchPaths(home, env)

        assertEquals(listOf(Path.of("/opt/homebrew/bin"), Path.of("/usr/local/bin"), home.resolve(".cargo/bin"), home.resolve("go/bin")), paths.take(4))
        assertEquals(paths.distinct(), paths)
        val pnpm = paths.indexOf(Path.of("/pnpm"))
        assertEquals(home.resolve(".luarocks/bin"), paths[pnpm - 1])
        // Versions are ordered newest first by their numeric parts: 18.17 comes before 18.2.1 and
        // 20 before 9, unlike text order, and 18.17.0 comes before 18.17.
        assertEquals(
            listOf("v20.1.0", "v18.17.0", "v18.17", "v18.2.1", "v9.0.0").map { nvm.resolve(it).resolve("bin") },
            paths.subList(pnpm + 1, pnpm + 6),
        )
        assertEquals(Path.of("/opt/homebrew/opt/openjdk/bin"), paths[pnpm + 6])
        assertEquals(listOf("/usr/local/go/bin", "/home/linuxbrew/.linuxbrew/bin", "/usr/bin", "/bin").map { Path.of(it) }, paths.takeLast(4))
    }
}
