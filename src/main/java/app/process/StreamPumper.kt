package app.process

import com.altatix.process.ProcessLine
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.SendChannel
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

class StreamPumper(
    private val input: InputStream,
    private val error: Boolean,
    private val charset: Charset,
    private val channel: SendChannel<ProcessLine>,
) {
    /** System.nanoTime() at which the pump last started waiting for input; 0 while a line is being delivered */
    @Volatile
    var lastActivity: Long = System.nanoTime()
        private set

    @Volatile
    var done = false
        private set

    suspend fun pump() {
        val reader = InputStreamReader(input, charset)
        val lines = LineReader(reader)
        try {
            // Stamp the time before blocking on a read and zero it while the line is handed to the channel
            while (true) {
                lastActivity = System.nanoTime()
                val rawLine = lines.readLine() ?: break
                // A zero marks time spent waiting on the channel, not on the process. A slow
                // consumer therefore does not look like idle output.
                lastActivity = 0L
                channel.send(ProcessLine(rawLine.text, error, rawLine.ended))
            }
        } catch (e: ClosedSendChannelException) {
            // consumer is finished and won't accept more data, stop quietly
        } finally {
            // This runs in finally, so done and a fresh timestamp are always set, even when an
            // IOException escapes the loop.
            lastActivity = System.nanoTime()
            done = true
            reader.closeQuietly()
        }
    }

    private fun InputStreamReader.closeQuietly() {
        // Close errors are swallowed so they cannot replace an exception that is already
        // propagating.
        try {
            close()
        } catch (e: IOException) {
        }
    }
}
