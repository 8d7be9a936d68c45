package app.process

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** The shortest wait, 1 ms. */
val tickDelay: Duration = 1.milliseconds
