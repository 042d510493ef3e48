package com.evvalio.hsmconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class GkmsProgressBarTest {

   @Test
   public void startRunsDoWorkAndTheDialogShowsItsProgress() throws Exception {
      final boolean[] worked = new boolean[1];
      final GkmsProgressBar bar = new GkmsProgressBar(null, "Migrating", 0, 10) {
         protected void doWork() {
            worked[0] = true;
            setProgress(4);
         }
      };
      bar.start();
      long deadline = System.currentTimeMillis() + 10000;
      while (!bar.isShowing() && System.currentTimeMillis() < deadline)
         Thread.sleep(50);
      assertTrue(bar.isShowing());
      assertTrue(worked[0]);
      List<Component> components = new ArrayList<Component>();
      DialogAnswerer.collect(bar.getContentPane(), components);
      JProgressBar progress = null;
      for (Component c : components)
         if (c instanceof JProgressBar)
            progress = (JProgressBar) c;
      assertEquals(4, progress.getValue());
      assertEquals("40%", progress.getString());
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            bar.dispose();
         }
      });
   }
}
