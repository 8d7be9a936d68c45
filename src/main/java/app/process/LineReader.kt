package app.process

import java.io.IOException
import java.io.Reader

/**
 * Minimal "\n" / "\r\n" / lone "\r" line reader that reports whether each line
 * ended with a terminator. The terminator itself is stripped; every other
 * character is kept as-is.
 */
class LineReader(private val reader: Reader) {

    private val buffer = CharArray(DEFAULT_BUFFER_SIZE)
    private var position = 0
    private var limit = 0

    // True right after a '\r' terminator, so a following '\n' is read as part of a
    // CRLF rather than starting a blank line. A CRLF may straddle the buffer refill,
    // so it has to survive across calls to readLine.
    private var pendingCr = false

    /** One line with its terminator already stripped. The partial line handed back at
        end-of-stream is the only way a text ends unterminated. */
    class Line(val text: String, val ended: Boolean)

    /** Reads the next line, or returns null once the stream is exhausted. */
    fun readLine(): Line? {
        val line = StringBuilder()
        while (true) {
            if (position == limit) {
                // A stream ending right after a terminator yields null, not an extra empty line.
                // For "a\r\nb" the reader returns "a" (ended), "b" (not ended), then null.
                if (!fill()) return if (line.isEmpty()) null else Line(line.toString(), false)
            }
            val ch = buffer[position++]
            if (pendingCr && ch == '\n') {
                pendingCr = false
                continue // middle of a CRLF; the terminator was already delivered
            }
            // Any other character cancels the pending CR, so in "\rx\n" the '\n' still ends the
            // line "x".
            pendingCr = false
            when (ch) {
                '\n' -> return Line(line.toString(), true)
                '\r' -> {
                    pendingCr = true
                    return Line(line.toString(), true)
                }
                else -> line.append(ch)
            }
        }
    }

    /** Refills the buffer. Returns false at end-of-stream or on read failure — a pipe
        that breaks mid-read behaves as if closed, not as an error. */
    private fun fill(): Boolean {
        val count = try {
            reader.read(buffer, 0, buffer.size)
        } catch (e: IOException) {
            -1
        }
        position = 0
        // A failed or finished read leaves position == limit, so the next readLine calls fill
        // again and returns null.
        limit = if (count < 0) 0 else count
        // A read of zero characters is treated as end-of-stream too.
        return count > 0
    }
}
