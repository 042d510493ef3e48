/*
 * HSM console stand-in: a plain stand-in for the console of a hardware security module, which
 * is a device and not here. It is not a rebuild of any HSM: it plays one console dialect on its
 * standard input and output, which stubs/hsm-standin.sh joins to a pseudo-terminal with socat,
 * so that the project's own code opens it like a serial port. It holds an LMK, smart cards
 * and the key state given at start, and computes what it prints with the JDK's DES/DESede.
 */
package hsmstandin;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class HsmStandIn {

   /**
    * Thrown when ETX abandons the running command.
    */
   @SuppressWarnings("serial")
   protected static class Abandoned extends Exception {
   }

   private static final SecureRandom RANDOM = new SecureRandom();

   private final InputStream in = System.in;
   private final OutputStream out = System.out;
   private boolean afterEtx;

   /** The physical key: online, offline or secure. */
   protected final String state;
   protected final String officer1;
   protected final String officer2;
   protected byte[] lmk;
   /** The smart cards, taken into the reader in turn: LMK components, null when blank. */
   private final byte[][] cards;
   private int inReader = -1;
   /** The card in the reader, and the cards' PIN. */
   protected byte[] card;
   protected String cardPin;

   protected HsmStandIn(Map<String, String> settings) {
      state = setting(settings, "state", "online");
      officer1 = setting(settings, "officer1", "1111");
      officer2 = setting(settings, "officer2", "2222");
      cardPin = setting(settings, "cardpin", "1234");
      String lmkHex = setting(settings, "lmk", null);
      lmk = lmkHex == null ? randomKey(16) : unhex(lmkHex);
      String[] cardHex = setting(settings, "card", hex(randomKey(16))).split(",");
      cards = new byte[cardHex.length][];
      for (int i = 0; i < cards.length; i++)
         cards[i] = cardHex[i].equals("none") ? null : unhex(cardHex[i]);
   }

   /**
    * Arguments: the dialect (PS9000, RG7000, CM250 or RG8000), then settings as key=value.
    */
   public static void main(String[] args) throws IOException {
      Map<String, String> settings = new HashMap<String, String>();
      for (int i = 1; i < args.length; i++) {
         int eq = args[i].indexOf('=');
         settings.put(args[i].substring(0, eq), args[i].substring(eq + 1));
      }
      HsmStandIn standIn;
      if (args[0].equals("PS9000"))
         standIn = new Ps9000StandIn(settings);
      else if (args[0].equals("RG7000"))
         standIn = new Rg7000StandIn(settings);
      else if (args[0].equals("CM250") || args[0].equals("RG8000"))
         standIn = new Cm250StandIn(settings);
      else
         throw new IllegalArgumentException("Unknown dialect: " + args[0]);
      try {
         standIn.run();
      } catch (EOFException x) {
         // The line has closed.
      }
   }

   private static String setting(Map<String, String> settings, String key, String byDefault) {
      String value = settings.get(key);
      return value == null ? byDefault : value;
   }

   /**
    * The console loop: each line is a command; ETX abandons it and shows the prompt again.
    */
   private void run() throws IOException {
      while (true) {
         try {
            String line = readLine(false).trim();
            if (line.length() > 0)
               command(line);
            print(prompt());
         } catch (Abandoned x) {
            print("^C\r\n" + prompt());
         }
      }
   }

   protected abstract String prompt();

   /**
    * Takes the next card in turn into the reader.
    */
   protected void insertCard() {
      inReader = (inReader + 1) % cards.length;
      card = cards[inReader];
   }

   /**
    * Writes an LMK component onto the card in the reader.
    */
   protected void writeCard(byte[] component) {
      card = cards[inReader] = component;
   }

   /**
    * Runs one command line; what it prints ends with a line break.
    */
   protected abstract void command(String line) throws IOException, Abandoned;

   /**
    * Reads a line up to CR, echoing it (masked as '*'s); LF and a CR straight after ETX are ignored.
    */
   protected String readLine(boolean masked) throws IOException, Abandoned {
      StringBuilder line = new StringBuilder();
      while (true) {
         int c = in.read();
         if (c < 0)
            throw new EOFException();
         boolean skip = c == '\n' || (afterEtx && c == '\r');
         afterEtx = c == 3;
         if (afterEtx)
            throw new Abandoned();
         if (skip)
            continue;
         if (c == '\r') {
            print("\r\n");
            return line.toString();
         }
         line.append((char) c);
         print(masked ? "*" : String.valueOf((char) c));
      }
   }

   protected String ask(String question, boolean masked) throws IOException, Abandoned {
      print(question);
      return readLine(masked);
   }

   protected String ask(String question, String retry, String pattern) throws IOException, Abandoned {
      return ask(question, retry, pattern, false);
   }

   /**
    * Asks until the answer matches the pattern, with the retry text after a wrong one.
    */
   protected String ask(String question, String retry, String pattern, boolean masked) throws IOException, Abandoned {
      String answer = ask(question, masked);
      while (!answer.matches(pattern))
         answer = ask(retry, masked);
      return answer;
   }

   protected boolean askYes(String question) throws IOException, Abandoned {
      return ask(question, question, "[YyNn]").equalsIgnoreCase("Y");
   }

   /**
    * Asks for a component encrypted under the LMK until it decrypts to one of odd parity.
    */
   protected byte[] askEncryptedComponent(String question, String invalid, String parityError, int length)
         throws IOException, Abandoned {
      while (true) {
         byte[] encrypted = unhex(ask(question, false));
         question = invalid;
         if (encrypted != null && (length == 0 || encrypted.length == length)) {
            byte[] component = fromUnderLmk(encrypted);
            if (hasOddParity(component))
               return component;
            question = parityError;
         }
      }
   }

   protected void print(String text) throws IOException {
      out.write(text.getBytes("ISO-8859-1"));
      out.flush();
   }

   /**
    * Ends a burst: what follows reaches the line as a separate reply.
    */
   protected void pause() {
      try {
         Thread.sleep(1500);
      } catch (InterruptedException x) {
         Thread.currentThread().interrupt();
      }
   }

   protected static byte[] crypt(byte[] key, byte[] data, int mode) {
      byte[] tripleKey = new byte[24];
      for (int i = 0; i < tripleKey.length; i++)
         tripleKey[i] = key[i % key.length];
      try {
         Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
         cipher.init(mode, new SecretKeySpec(tripleKey, "DESede"));
         return cipher.doFinal(data);
      } catch (GeneralSecurityException x) {
         throw new IllegalStateException(x);
      }
   }

   /** The key encrypted under the LMK. */
   protected String underLmk(byte[] key) {
      return hex(crypt(lmk, key, Cipher.ENCRYPT_MODE));
   }

   protected byte[] fromUnderLmk(byte[] encrypted) {
      return crypt(lmk, encrypted, Cipher.DECRYPT_MODE);
   }

   /** Key check value: zeros encrypted under the key. */
   protected static String kcv(byte[] key) {
      return hex(crypt(key, new byte[8], Cipher.ENCRYPT_MODE));
   }

   /** An LMK's check: its key check value in decimal digits. */
   protected static String lmkCheck(byte[] key) {
      StringBuilder check = new StringBuilder();
      for (char c : kcv(key).toCharArray())
         check.append(c >= 'A' ? (char) (c - 'A' + '0') : c);
      return check.toString();
   }

   protected static byte[] randomKey(int length) {
      byte[] key = new byte[length];
      RANDOM.nextBytes(key);
      return withOddParity(key);
   }

   protected static byte[] withOddParity(byte[] key) {
      for (int i = 0; i < key.length; i++)
         if (Integer.bitCount(key[i] & 0xff) % 2 == 0)
            key[i] ^= 1;
      return key;
   }

   protected static boolean hasOddParity(byte[] key) {
      for (byte b : key)
         if (Integer.bitCount(b & 0xff) % 2 == 0)
            return false;
      return true;
   }

   protected static byte[] xor(byte[] a, byte[] b) {
      if (a == null)
         return b.clone();
      byte[] result = new byte[a.length];
      for (int i = 0; i < a.length; i++)
         result[i] = (byte) (a[i] ^ b[i]);
      return result;
   }

   protected static String hex(byte[] data) {
      StringBuilder hex = new StringBuilder();
      for (byte b : data)
         hex.append(String.format("%02X", b & 0xff));
      return hex.toString();
   }

   /** A key of 16, 32 or 48 hex digits, else null. */
   protected static byte[] unhex(String hex) {
      if (!hex.matches("([0-9A-Fa-f]{16}){1,3}"))
         return null;
      byte[] data = new byte[hex.length() / 2];
      for (int i = 0; i < data.length; i++)
         data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      return data;
   }
}
