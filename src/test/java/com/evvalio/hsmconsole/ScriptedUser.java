package com.evvalio.hsmconsole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.Document;

/**
 * Test helper: an operator who gives the scripted answers in turn ("Y"/"N" to questions; null,
 * once they run out) and keeps what was said to them.
 */
class ScriptedUser implements HsmConsoleUserInteraction {
   final List<String> said = new ArrayList<String>();
   /** Whether the operator cancels when asked to change the HSM's state. */
   boolean cancelStatusChange;
   /**
    * poll gives null once the answers run out.
    */
   private final LinkedList<String> answers;

   ScriptedUser(String... answers) {
      this.answers = new LinkedList<String>(Arrays.asList(answers));
   }

   /**
    * The prompt is recorded before the answer is taken, so said holds every question even after
    * the answers run out.
    */
   private synchronized String answer(String message) {
      said.add(message);
      return answers.poll();
   }

   public void informationMessage(String message) {
      said.add(message);
   }

   public void errorMessage(String message) {
      said.add(message);
   }

   public String getData(String message, boolean masked) {
      return answer(message);
   }

   public String getData(String message, boolean masked, boolean untilEnter) {
      return answer(message);
   }

   public String getData(String message, boolean masked, boolean untilEnter, Document validator) {
      return answer(message);
   }

   public boolean waitForStatusChange(int requiredStatus, String message) {
      said.add(message);
      // true tells the session the operator cancelled.
      return cancelStatusChange;
   }

   public void waitForMessage(String message) {
      said.add(message);
   }

   public void closeWaitForMessage() {
   }

   /**
    * Anything but "Y", including null once the answers run out, counts as no.
    */
   public boolean userQuery(String message) {
      return "Y".equals(answer(message));
   }

   /** Whether something said to the operator contains the text. */
   boolean heard(String text) {
      for (String message : said)
         if (message != null && message.contains(text))
            return true;
      return false;
   }
}
