package app.process

import com.altatix.process.ProcessLine

/**
 * Accumulates a captured stream up to a hard [capacity] (characters) so one runaway
 * process cannot exhaust memory. Past the cap the surplus is dropped and counted,
 * rather than growing the heap.
 */
class OutputBuffer(private val capacity: Int) {
    private val buffer = StringBuilder()
    var dropped: Long = 0
        private set

    val text: String get() = buffer.toString()

    fun append(line: ProcessLine) {
        // Terminated lines get their '\n' back so the retained text keeps its line breaks. A final
        // unterminated fragment is stored as-is, and the newline counts against capacity.
        val segment = if (line.ended) line.text + '\n' else line.text
        // Once we have started dropping, keep dropping so the retained output is
        // always a contiguous prefix and `dropped` reflects everything after it
        // -- appending a later segment that happens to fit would leave a hole in
        // the middle of what we report as truncated.
        if (dropped > 0L || buffer.length + segment.length > capacity) {
            // Counts characters, not bytes. With capacity 10 and 8 retained, "abc\n" adds 4 here,
            // and every later segment is counted too.
            dropped += segment.length
        } else {
            buffer.append(segment)
        }
    }
}
