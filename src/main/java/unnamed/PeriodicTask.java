/*
 * Runs a supplied Runnable repeatedly on its own background Timer thread, starting at construction
 * and repeating every period milliseconds until stop cancels both.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class PeriodicTask extends TimerTask {
   private Runnable task;
   private Timer timer;

   public PeriodicTask( Runnable task, int period ) {
      this.task = task;
      this.timer = new Timer();
      // Scheduling inside the constructor starts the first run with no delay; Timer rejects a
      // period of zero or less.
      this.timer.schedule( this, 0L, period );
   }

   public final void run() {
      this.task.run();
   }

   public final void stop() {
      // Clearing the timer below makes any later stop call do nothing.
      if( this.timer != null ) {
         this.cancel();
         this.timer.cancel();
         this.timer = null;
      }
   }
}
