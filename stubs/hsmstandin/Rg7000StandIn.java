/*
 * HSM console stand-in, RG7000 dialect: a plain stand-in for the console of that device (see
 * HsmStandIn). Its words are in capitals; some replies come as bursts about a second apart.
 */
package hsmstandin;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class Rg7000StandIn extends HsmStandIn {

   protected static final String DATA_INVALID = "DATA INVALID; PLEASE RE-ENTER: ";

   protected final List<String> authorised = new ArrayList<String>();

   Rg7000StandIn(Map<String, String> settings) {
      super(settings);
   }

   protected String prompt() {
      return state.toUpperCase() + (authorised.isEmpty() ? "" : "-AUTH") + ">";
   }

   protected void command(String line) throws IOException, Abandoned {
      String[] words = line.toUpperCase().split("\\s+");
      List<String> arguments = Arrays.asList(words).subList(1, words.length);
      String name = words[0];
      if (name.equals("F")) {
         byte[] component = randomKey(16);
         print("CLEAR ZMK COMPONENT: " + hex(component) + "\r\nENCRYPTED ZMK COMPONENT: " + underLmk(component)
               + "\r\nKEY CHECK VALUE: " + kcv(component) + "\r\n");
      } else if (name.equals("Z"))
         encryptComponent();
      else if (name.equals("D"))
         formKey();
      else if (name.equals("V"))
         printLmkCheck();
      else if (name.equals("A"))
         authorise(arguments);
      else if (name.equals("C")) {
         if (arguments.isEmpty())
            authorised.clear();
         authorised.removeAll(arguments);
      } else if (name.equals("GK"))
         generateLmk();
      else if (name.equals("LK"))
         loadLmk();
      else
         print("FUNCTION UNDEFINED OR NOT ALLOWED\r\n");
   }

   private void encryptComponent() throws IOException, Abandoned {
      byte[] component = unhex(ask("ENTER ZMK COMPONENT: ", false));
      if (component == null || !hasOddParity(component))
         print("COMPONENT PARITY ERROR\r\n");
      else
         print("ENCRYPTED ZMK COMPONENT: " + underLmk(component) + "\r\nKEY CHECK VALUE: " + kcv(component) + "\r\n");
   }

   private void formKey() throws IOException, Abandoned {
      ask("INPUT COMPONENTS FROM SMARTCARDS? [Y/N]: ", DATA_INVALID, "[Nn]");
      int count = Integer.parseInt(ask("ENTER NUMBER OF COMPONENTS [2-9]: ", DATA_INVALID, "[2-9]"));
      byte[] key = null;
      for (int i = 1; i <= count; i++)
         key = xor(key, askEncryptedComponent("ENTER ENCRYPTED COMPONENT " + i + ": ", DATA_INVALID,
               "COMPONENT PARITY ERROR; RE-ENTER COMPONENT: ", key == null ? 0 : key.length));
      withOddParity(key);
      print("ENCRYPTED ZMK: " + underLmk(key) + "\r\nKEY CHECK VALUE: " + kcv(key) + "\r\n");
   }

   /**
    * The echo and the check come as two bursts.
    */
   protected void printLmkCheck() throws IOException {
      pause();
      print(lmkCheckLine(lmk));
   }

   protected static String lmkCheckLine(byte[] key) {
      return "LMK CHECK: " + lmkCheck(key).replaceAll("(.{4})(?!$)", "$1 ") + "\r\n";
   }

   protected void authorise(List<String> activities) throws IOException, Abandoned {
      if (!ask("FIRST OFFICER:\r\nINSERT CARD AND ENTER PIN: ", true).equals(officer1)
            || !ask("SECOND OFFICER:\r\nINSERT CARD AND ENTER PIN: ", true).equals(officer2)) {
         print("NOT AUTHORISED\r\n");
         return;
      }
      authorised.add("CONSOLE");
      print("AUTHORISED\r\n");
   }

   /**
    * Writes an LMK component made from the secret values onto the card.
    */
   private void generateLmk() throws IOException, Abandoned {
      if (!startLmkFunction("GENERATE LMK COMPONENTS? [Y/N]: "))
         return;
      ask("LMK COMPONENT SET [1-9]: ", DATA_INVALID, "[1-9]");
      String a = ask("ENTER SECRET VALUE A: ", DATA_INVALID, "[0-9A-Fa-f]{16}", true);
      String b = ask("ENTER SECRET VALUE B: ", DATA_INVALID, "[0-9A-Fa-f]{16}", true);
      String c = ask("ENTER VALUE C: ", DATA_INVALID, "[0-9]{8}", true);
      byte[] component;
      try {
         component = withOddParity(Arrays.copyOf(MessageDigest.getInstance("SHA-256")
               .digest((a + b + c).toUpperCase().getBytes("US-ASCII")), 16));
      } catch (NoSuchAlgorithmException x) {
         throw new IllegalStateException(x);
      }
      do {
         insertCard();
         String pin = ask("INSERT BLANK CARD AND ENTER PIN: ", true);
         if (!confirmOverwrite())
            return;
         print("WRITING KEYS...\r\n");
         writeCard(component);
         cardPin = pin;
         pause();
         print("CHECKING KEYS...\r\n");
         pause();
         print("LMK SET WRITTEN - COMPLETE\r\n" + lmkCheckLine(card));
      } while (askYes("MAKE ANOTHER COPY? [Y/N]:"));
   }

   /**
    * The key must be offline; the operator then sets the bypass switch.
    */
   protected boolean startLmkFunction(String question) throws IOException, Abandoned {
      if (!state.equals("offline")) {
         print("FUNCTION UNDEFINED OR NOT ALLOWED\r\n");
         return false;
      }
      if (!askYes(question))
         return false;
      print("REMOVE ALL CARDS FROM THE READER;\r\n");
      pause();
      print("SET BYPASS SWITCH TO THE LEFT;\r\n");
      pause();
      return true;
   }

   protected boolean confirmOverwrite() throws IOException, Abandoned {
      return card == null || askYes("WARNING - CARD CONTAINS LMK SET; OVERWRITE? [Y/N]:");
   }

   /**
    * Loads the LMK from the components on the cards, one per pass.
    */
   protected void loadLmk() throws IOException, Abandoned {
      if (!startLmkFunction("LOAD LMK? [Y/N]: "))
         return;
      print("1: LOAD LMK FROM COMPONENTS\r\n");
      byte[] loaded = null;
      do {
         insertCard();
         ask("INSERT CARD AND PRESS ENTER: ", false);
         if (card == null) {
            print("DEVICE NOT PRESENT\r\n");
            return;
         }
         ask("ENTER PIN: ", "PIN REJECTED; RE-ENTER PIN: ", Pattern.quote(cardPin), true);
         pause();
         loaded = xor(loaded, card);
         print(lmkCheckLine(loaded));
      } while (askYes("LOAD MORE COMPONENTS? [Y/N]:"));
      lmk = withOddParity(loaded);
      print("LMK LOADED\r\n");
   }
}
