package app.process

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

object TickDelay {
    /** The shortest wait, 1 ms. */
    fun getTickDelay(): Duration = 1.milliseconds
}
