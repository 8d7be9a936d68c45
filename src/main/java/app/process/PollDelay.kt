package app.process

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** The 20 ms pause between two polls. */
val pollDelay: Duration = 20.milliseconds
