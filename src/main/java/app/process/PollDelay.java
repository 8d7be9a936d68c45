package app.process;

import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class PollDelay {
   /**
    * Holds a 20 ms kotlin.time.Duration as its raw long, not a millisecond count.
    */
   private static final long pollDelay;

   public static final long getPollDelay() {
      return pollDelay;
   }

   static {
      Duration.Companion companion = Duration.Companion;
      pollDelay = DurationKt.toDuration(20, DurationUnit.MILLISECONDS);
   }
}
