/*
 * Checks that a GkmsProgressBar shows its dialog while doWork runs on another thread, displays the
 * progress set from doWork, passes a Cancel click through to isCancelled, and hides once doWork
 * returns. Two latches report when doWork has set progress and when it has returned.
 */
package com.evvalio.hsmconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class GkmsProgressBarTest {

   @Test
   public void theDialogShowsWhileDoWorkRunsCancelReachesItAndItClosesWhenDoWorkReturns() throws Exception {
      final CountDownLatch progressed = new CountDownLatch(1);
      final CountDownLatch returned = new CountDownLatch(1);
      // A one-element array lets the anonymous class hand the flag back to the test.
      final boolean[] cancelSeen = new boolean[1];
      final GkmsProgressBar bar = new GkmsProgressBar(null, "Migrating", 0, 10) {
         protected void doWork() {
            setProgress(4);
            progressed.countDown();
            // doWork spins until it is cancelled but gives up after five seconds, so a cancel that
            // never arrives fails the test instead of hanging it.
            long deadline = System.currentTimeMillis() + 5000;
            while (!isCancelled() && System.currentTimeMillis() < deadline)
               Thread.yield();
            cancelSeen[0] = isCancelled();
            returned.countDown();
         }
      };
      bar.start();
      assertTrue(progressed.await(10, TimeUnit.SECONDS));
      awaitShowing(bar, true);
      // A count still at 1 proves the dialog shows before doWork has returned.
      assertEquals("doWork still runs", 1, returned.getCount());
      List<Component> components = new ArrayList<Component>();
      DialogAnswerer.collect(bar.getContentPane(), components);
      JProgressBar progress = null;
      JButton cancel = null;
      for (Component c : components) {
         if (c instanceof JProgressBar)
            progress = (JProgressBar) c;
         if (c instanceof JButton)
            cancel = (JButton) c;
      }
      assertEquals(4, progress.getValue());
      // A progress of 4 in the range 0 to 10 is displayed as 40%.
      assertEquals("40%", progress.getString());
      final JButton cancelButton = cancel;
      // The click runs on the event thread, and the test waits for it to finish.
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            cancelButton.doClick();
         }
      });
      assertTrue(returned.await(10, TimeUnit.SECONDS));
      assertTrue(cancelSeen[0]);
      awaitShowing(bar, false);
   }

   private static void awaitShowing(GkmsProgressBar bar, boolean showing) throws InterruptedException {
      long deadline = System.currentTimeMillis() + 3000;
      while (bar.isShowing() != showing && System.currentTimeMillis() < deadline)
         Thread.sleep(50);
      assertEquals(showing, bar.isShowing());
   }
}
