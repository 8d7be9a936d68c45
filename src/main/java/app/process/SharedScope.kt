package app.process

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** One application-wide supervisor scope for all process output pumps, capped at
    a fixed parallelism so many simultaneous processes cannot spawn unbounded
    threads. */
val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(512))
