/*
 * Answers modal Swing dialogs from a daemon thread, in the order the answers were queued with
 * then. About every 100 ms the thread scans the open windows. It records a modal dialog's title,
 * labels and ticked check boxes in shown, then enters the inputs and presses the button on the
 * event thread. The queue and shown are guarded by the object's lock, so tests may queue answers
 * or call showed and answeredAll while the thread runs.
 */
package com.evvalio.hsmconsole;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test helper: answers the modal Swing dialogs in turn. Each answer names the button to press
 * and what to enter first: a check box label to tick, or text for the dialog's text field.
 */
class DialogAnswerer {
   /** An answer that closes the dialog with its window's close button instead of pressing one. */
   static final String CLOSE = "close";
   /** The text of each dialog answered, with the labels of its ticked check boxes. */
   final List<String> shown = new ArrayList<String>();
   private final LinkedList<String[]> answers = new LinkedList<String[]>();
   /**
    * Volatile so that the polling thread sees stop without taking the lock.
    */
   private volatile boolean running = true;

   DialogAnswerer() {
      Thread thread = new Thread(new Runnable() {
         public void run() {
            answerDialogs();
         }
      });
      // A daemon thread, so a test that never calls stop does not keep the JVM alive.
      thread.setDaemon(true);
      thread.start();
   }

   /** Presses the button after entering the inputs. */
   synchronized DialogAnswerer then(String button, String... inputs) {
      // Slot 0 holds the button and the inputs follow, so then("OK", "Generate", "Import") queues
      // [OK, Generate, Import].
      String[] answer = new String[inputs.length + 1];
      answer[0] = button;
      System.arraycopy(inputs, 0, answer, 1, inputs.length);
      answers.add(answer);
      return this;
   }

   void stop() {
      running = false;
   }

   /** Whether a dialog answered showed the text. */
   synchronized boolean showed(String text) {
      for (String s : shown)
         if (s.contains(text))
            return true;
      return false;
   }

   synchronized boolean answeredAll() {
      return answers.isEmpty();
   }

   private void answerDialogs() {
      Window handled = null;
      while (running) {
         try {
            Thread.sleep(100);
         } catch (InterruptedException x) {
            return;
         }
         // The last answered dialog is skipped while it still shows, so it cannot take a second
         // answer before its click closes it.
         if (handled != null && handled.isShowing())
            continue;
         for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && ((JDialog) window).isModal() && window.isShowing()) {
               // A JOptionPane resets its value once shown: answer after that.
               try {
                  Thread.sleep(300);
               } catch (InterruptedException x) {
                  return;
               }
               synchronized (this) {
                  String[] answer = answers.poll();
                  // With nothing queued, the dialog is left open and checked again on the next
                  // pass.
                  if (answer == null)
                     break;
                  handled = window;
                  answer((JDialog) window, answer);
               }
               break;
            }
         }
      }
   }

   private void answer(final JDialog dialog, final String[] answer) {
      // String.valueOf turns a null title into "null" instead of failing.
      StringBuilder text = new StringBuilder(String.valueOf(dialog.getTitle()));
      final List<Component> all = new ArrayList<Component>();
      collect(dialog.getContentPane(), all);
      for (Component c : all) {
         if (c instanceof JLabel)
            text.append('\n').append(((JLabel) c).getText());
         // Ticked boxes are recorded as "[x] label" lines in component order, which is the text
         // that showed searches.
         if (c instanceof JCheckBox && ((JCheckBox) c).isSelected())
            text.append("\n[x] ").append(((JCheckBox) c).getText());
      }
      shown.add(text.toString());
      // Inputs and the click run on the event thread, as Swing requires; the recording above has
      // already happened on this thread.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            for (int i = 1; i < answer.length; i++)
               enter(all, answer[i]);
            if (CLOSE.equals(answer[0])) {
               dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
               return;
            }
            for (Component c : all)
               if (c instanceof AbstractButton && !(c instanceof JCheckBox)
                     && answer[0].equals(((AbstractButton) c).getText())) {
                  ((AbstractButton) c).doClick();
                  return;
               }
            // This is thrown on the event thread, so it does not reach the test thread.
            throw new IllegalStateException("No button " + answer[0] + " in " + dialog.getTitle());
         }
      });
   }

   /**
    * A check box whose label equals the input is ticked; failing that, the text goes into the
    * first text field; with neither, the input is ignored.
    */
   private static void enter(List<Component> all, String input) {
      for (Component c : all)
         if (c instanceof JCheckBox && input.equals(((JCheckBox) c).getText())) {
            ((JCheckBox) c).setSelected(true);
            return;
         }
      for (Component c : all)
         if (c instanceof JTextField) {
            ((JTextField) c).setText(input);
            return;
         }
   }

   /**
    * Each component is added before its children, recursively, giving a depth-first list.
    */
   static void collect(Container container, List<Component> all) {
      for (Component c : container.getComponents()) {
         all.add(c);
         if (c instanceof Container)
            collect((Container) c, all);
      }
   }
}
