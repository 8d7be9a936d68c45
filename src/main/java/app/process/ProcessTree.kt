package app.process

/** Looks up a process's live descendants via the JDK. */
object ProcessTree {

    /** The live descendants of [handle], or empty when the OS cannot enumerate them. */
    fun descendantsOf(handle: ProcessHandle): List<ProcessHandle> = try {
        // Closes the stream; the result is a snapshot, and listed processes may already have
        // exited.
        handle.descendants().use { stream -> stream.toList() }
    } catch (e: RuntimeException) {
        // Any RuntimeException from enumeration yields an empty list.
        emptyList()
    }
}
