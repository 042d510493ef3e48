/*
 * HSM console stand-in, PS9000 dialect: a plain stand-in for the console of that device (see
 * HsmStandIn). Besides the LMK it holds key change storage for an old LMK and the authorised
 * activities.
 */
package hsmstandin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class Ps9000StandIn extends HsmStandIn {

   private static final List<String> ACTIVITIES = Arrays.asList("generate", "genprint", "component", "import",
         "export", "pin", "audit", "admin", "diagnostic", "misc", "command");
   private static final String[] SCHEMES = { "Z", "U", "T" };
   private static final String DATA_INVALID = "Data invalid; please re-enter: ";

   private final List<String> authorised = new ArrayList<String>();
   private byte[] oldLmk;

   Ps9000StandIn(Map<String, String> settings) {
      super(settings);
   }

   protected String prompt() {
      String name = Character.toUpperCase(state.charAt(0)) + state.substring(1);
      return name + (authorised.isEmpty() ? "" : "-AUTH") + ">";
   }

   protected void command(String line) throws IOException, Abandoned {
      String[] words = line.split("\\s+");
      String name = words[0];
      if (name.equals("V"))
         print(lmk == null ? "No LMK loaded at id 0\r\n" : "LMK check: " + lmkCheck(lmk) + "\r\n");
      else if (name.equals("GC"))
         generateComponent();
      else if (name.equals("EC"))
         encryptComponent();
      else if (name.equals("D"))
         formKey();
      else if (name.equals("va"))
         printAuthorised();
      else if (name.equals("A"))
         authorise(Arrays.asList(words).subList(1, words.length));
      else if (name.equals("c"))
         cancelAuthorised();
      else if (name.equals("LK") || name.equals("LO"))
         loadLmk(name.equals("LO"));
      else if (name.equals("DO"))
         deleteOldLmk();
      else
         print("Unknown command\r\n");
   }

   private void generateComponent() throws IOException, Abandoned {
      int length = Integer.parseInt(ask("Enter key length [1,2,3]: ", "Data invalid; re-enter: ", "[123]"));
      // Only key type 000 is accepted and the answer is not used, whereas the device's console
      // also takes other key types.
      ask("Enter key type: ", "Invalid key type; re-enter: ", "000");
      ask("Enter key scheme: ", "Invalid key scheme for key length; please re-enter: ", SCHEMES[length - 1]);
      byte[] component = randomKey(8 * length);
      print("Clear component: " + hex(component) + "\r\nEncrypted component: " + underLmk(component)
            + "\r\nKey check value: " + kcv(component) + "\r\n");
   }

   private void encryptComponent() throws IOException, Abandoned {
      ask("Enter key type: ", "Invalid key type; re-enter: ", "000");
      int length = Arrays.asList(SCHEMES).indexOf(ask("Enter key scheme: ", "Invalid key scheme; please re-enter: ", "[ZUT]")) + 1;
      byte[] component = unhex(ask("Enter component: ", false));
      while (component == null || component.length != 8 * length || !hasOddParity(component))
         component = unhex(ask("Data invalid; re-enter: ", false));
      print("Encrypted component: " + underLmk(component) + "\r\nKey check value: " + kcv(component) + "\r\n");
   }

   private void formKey() throws IOException, Abandoned {
      ask("Input components from smartcards? [Y/N]: ", DATA_INVALID, "[Nn]");
      int count = Integer.parseInt(ask("Enter number of components [2-9]: ", DATA_INVALID, "[2-9]"));
      List<String> entered = new ArrayList<String>();
      byte[] key = null;
      for (int i = 1; i <= count; i++) {
         byte[] component = askEncryptedComponent("Enter encrypted component " + i + ": ",
               DATA_INVALID, "Component parity error; re-enter component: ",
               key == null ? 0 : key.length);
         if (entered.contains(hex(component))) {
            print("WARNING: Components are identical\r\n");
            return;
         }
         entered.add(hex(component));
         key = xor(key, component);
      }
      withOddParity(key);
      print("Encrypted ZMK: " + underLmk(key) + "\r\nKey check value: " + kcv(key) + "\r\n");
   }

   private void printAuthorised() throws IOException {
      if (authorised.isEmpty()) {
         print("No activities are authorised for LMK id 00\r\n");
         return;
      }
      StringBuilder summary = new StringBuilder("The following activities are authorised for LMK id 00\r\n");
      for (String activity : authorised)
         summary.append(activity).append(".console\r\n");
      print(summary.toString());
   }

   private void authorise(List<String> activities) throws IOException, Abandoned {
      ask("First officer:\r\nPassword: ", DATA_INVALID, Pattern.quote(officer1), true);
      ask("Second officer:\r\nPassword: ", DATA_INVALID, Pattern.quote(officer2), true);
      for (String activity : activities)
         if (ACTIVITIES.contains(activity) && !authorised.contains(activity))
            authorised.add(activity);
      printAuthorised();
   }

   private void cancelAuthorised() throws IOException, Abandoned {
      for (String activity : new ArrayList<String>(authorised))
         if (askYes("Cancel " + activity + "? [Y/N]: "))
            authorised.remove(activity);
      printAuthorised();
   }

   /**
    * LK loads the LMK from the cards' components; LO loads them into key change storage.
    */
   private void loadLmk(boolean old) throws IOException, Abandoned {
      if (!state.equals("secure")) {
         print("Command only allowed from secure state\r\n");
         return;
      }
      while (true) {
         String id = ask("Enter LMK id [0-9]: ", DATA_INVALID, "[0-9]");
         if (old && authorised.isEmpty()) {
            print("Activity not authorised.\r\n");
            return;
         }
         String comments = ask("Enter comments: ", false);
         if (!old && lmk != null) {
            print("LMK in selected location must be erased before proceeding.\r\n");
            if (!askYes("Erase LMK? [Y/N]: "))
               return;
            lmk = null;
         }
         byte[] loaded = null;
         do {
            loaded = xor(loaded, readCard());
            print("Check: " + lmkCheck(loaded) + "\r\n");
         } while (askYes("Load more components? [Y/N]: "));
         withOddParity(loaded);
         print("LMK id: " + id + "\r\nComments: " + comments + "\r\nCheck: " + lmkCheck(loaded)
               + "\r\nLMK key scheme: Variant\r\n");
         if (askYes("Confirm Details? [Y/N]: ")) {
            if (old) {
               oldLmk = loaded;
               print("LMK loaded into key change storage.\r\n");
            } else {
               lmk = loaded;
               print("Use the LO command to load LMKs into key change storage.\r\n");
            }
            return;
         }
      }
   }

   private byte[] readCard() throws IOException, Abandoned {
      insertCard();
      String pin = ask("Insert card and enter PIN: ", true);
      while (card == null) {
         print("Card not formatted or card inserted incorrectly.\r\n");
         if (!askYes("Try again? [Y/N]: "))
            throw new Abandoned();
         insertCard();
         pin = ask("Insert card and enter PIN: ", true);
      }
      if (!pin.equals(cardPin))
         ask("Invalid PIN; re-enter: ", "Invalid PIN; re-enter: ", Pattern.quote(cardPin), true);
      return card;
   }

   private void deleteOldLmk() throws IOException, Abandoned {
      if (!state.equals("secure")) {
         print("Command only allowed from secure state\r\n");
         return;
      }
      String id = ask("Enter LMK id [0-9]: ", DATA_INVALID, "[0-9]");
      if (oldLmk == null) {
         print("No LMK loaded in key change storage at id " + id + "\r\n");
         return;
      }
      print("Key change storage table entry: " + id + "\r\nCheck: " + lmkCheck(oldLmk) + "\r\n");
      if (askYes("Confirm LMK deletion [Y/N]: ")) {
         oldLmk = null;
         print("LMK deleted from key change storage\r\n");
      }
   }
}
