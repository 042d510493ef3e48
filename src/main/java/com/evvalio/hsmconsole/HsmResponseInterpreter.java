package com.evvalio.hsmconsole;

import java.io.EOFException;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

import org.apache.log4j.Logger;

/**
 * This class is used to read response from the HSM through its console
 * connection.
 *
 */
public class HsmResponseInterpreter {
   private static final Logger log = Logger
         .getLogger(HsmResponseInterpreter.class);
   
   /**
    * The consoleSession being used for IO with the console.
    */
   private final HsmConsoleSession consoleSession;
   /**
    * The tokeniser that reads response data from the HSM
    */
   private StreamTokenizer st;
 
   /**
    * A place to remember the first word that wasn't required. This can be 
    * used in a main exception if the required phrase was not found.
    */
   private String firstSkippedWord;

   /**
    * Constructor that takes the consoleSession that this object will be used with.
    * @param consoleSession to be used.
    */
   public HsmResponseInterpreter(HsmConsoleSession consoleSession) {
      this.consoleSession = consoleSession;

      st = null;
   }
   
   /**
    * Reloads the HSM data from the console, using the supplied word characters for the tokeniser.
    * @param wordChars The characters considered to be part of a word.
    */
   public void refreshData(String wordChars) {
      // Blocks until the session has a reply, with no time limit.
      String data = consoleSession.getData();
      // Read the response back from the HSM
      st = new StreamTokenizer(new StringReader(data));
      // Digits are first made ordinary so that numbers are not parsed; only the characters listed
      // in wordChars join words.
      st.ordinaryChars('0', '9');
      for (char c : wordChars.toCharArray())
         st.wordChars(c,c);
  }
   
   /**
    * Skips to the next word in the HSM response data, throwing an EOFException if we get to end of file.
    * @throws IOException if we reach the end of the file before we have finished skipping to the required phrase.
    */
   public void skipToNextWord() throws IOException {
      // Throws EOFException at the end of the data, with the first skipped word as the message
      // when there is one, so the caller sees the unexpected HSM text.
      int token = st.nextToken();
      while (token != StreamTokenizer.TT_WORD) {
         if (token == StreamTokenizer.TT_EOF) {
            String errMsg = firstSkippedWord == null ? "Invalid response from HSM" : firstSkippedWord;
            throw new EOFException(errMsg);
         }
         token = st.nextToken();
      }
      if (firstSkippedWord == null)
         firstSkippedWord = getCurrentWord();
   }

   /**
    * Skip to the next word that exactly matches one of the supplied phrases.
    * @param requiredPhrases the phrases to match exactly.
    * @return the phrase that was matched, if any.
    * @throws IOException
    */
   public String skipTo(String... requiredPhrases) throws IOException {
      // Find a word that matches exactly
      firstSkippedWord = null;
      String matchedPhrase = null;
      while (matchedPhrase == null)  {
         skipToNextWord(); 
         if (firstSkippedWord == null)
            firstSkippedWord = getCurrentWord();
         // When several phrases match, the last matching one is returned.
         for (String phrase : requiredPhrases)
            if (st.sval.equals(phrase))
               matchedPhrase = phrase;
      }
      return matchedPhrase;
   }
   
   /**
    * Skip to the next word that exactly matches one of the supplied phrases, throws an 
    * EOFException if a match is not found and throwExceptionIfNotFound is set.
    * @param requiredPhrases the phrases to match exactly.
    * @return the phrase that was matched, if any.
    * @throws IOException
    */
   public String skipTo(boolean throwExceptionIfNotFound, String... requiredPhrases) throws IOException {
      String matchedPhrase = null;
      try {
         matchedPhrase = skipTo(requiredPhrases);
      } catch (EOFException x) {
         if (throwExceptionIfNotFound) {
            log.debug(x);
            throw x;
         }
      }
      return matchedPhrase;
   }
   
   /**
    * Skip to the next word that starts with one of the supplied phrases.
    * @param requiredPhrases
    * @return the phrase that was matched, if any.
    * @throws IOException
    */
   public String skipToStartsWith(String... requiredPhrases) throws IOException {
      firstSkippedWord = null;
      String matchedPhrase = null;
      while (matchedPhrase == null)  {
         skipToNextWord(); 
         if (firstSkippedWord == null)
            firstSkippedWord = getCurrentWord();
         for (String phrase : requiredPhrases)
            if (st.sval.startsWith(phrase))
               matchedPhrase = st.sval;
      }
      return matchedPhrase;
   }
   
   /**
    * Skip to the next word that contains one of the suplied phrases.
    * @param requiredPhrases
    * @return the phrase that was matched, if any.
    * @throws IOException
    */
   public String skipToWithin(String... requiredPhrases) throws IOException {
      firstSkippedWord = null;
      String matchedPhrase = null;
      while (matchedPhrase == null)  {
         skipToNextWord(); 
         if (firstSkippedWord == null)
            firstSkippedWord = getCurrentWord();
         for (String phrase : requiredPhrases)
            if (st.sval.contains(phrase))
               matchedPhrase = st.sval;
      }
      return matchedPhrase;
   }
   
   /**
    * @return the current word for the tokeniser.
    */
   public String getCurrentWord() {
      return st.sval;
   }
}
