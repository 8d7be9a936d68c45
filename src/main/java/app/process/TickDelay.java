package app.process;

import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class TickDelay {
   /**
    * Holds a 1 ms kotlin.time.Duration as its raw long, not a millisecond count.
    */
   private static final long tickDelay;

   public static final long getTickDelay() {
      return tickDelay;
   }

   static {
      Duration.Companion companion = Duration.Companion;
      tickDelay = DurationKt.toDuration(1, DurationUnit.MILLISECONDS);
   }
}
