/*
 * HSM console stand-in, CM250 and RG8000 dialect: a plain stand-in for the console of those
 * devices (see HsmStandIn). It differs from the RG7000 dialect in authorising activities by name
 * and in the secure state that the LMK functions need.
 */
package hsmstandin;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class Cm250StandIn extends Rg7000StandIn {

   private static final String PIN_REJECTED = "PIN REJECTED BY CARD; RE-ENTER: ";

   Cm250StandIn(Map<String, String> settings) {
      super(settings);
   }

   /**
    * The echo and the check come in one reply.
    */
   protected void printLmkCheck() throws IOException {
      print(lmkCheckLine(lmk));
   }

   protected void authorise(List<String> activities) throws IOException, Abandoned {
      ask("FIRST OFFICER:\r\nINSERT CARD AND ENTER PIN: ", PIN_REJECTED, Pattern.quote(officer1), true);
      ask("SECOND OFFICER:\r\nINSERT CARD AND ENTER PIN: ", PIN_REJECTED, Pattern.quote(officer2), true);
      if (activities.isEmpty()) {
         print("NO ACTIVITIES WERE AUTHORISED.\r\n");
         return;
      }
      StringBuilder summary = new StringBuilder("THE FOLLOWING ACTIVITIES ARE AUTHORISED:\r\n");
      for (String activity : activities) {
         if (!authorised.contains(activity))
            authorised.add(activity);
         summary.append(activity).append("\r\n");
      }
      print(summary.toString());
   }

   /**
    * The key must be in the secure state; loaded LMKs must be erased first.
    */
   protected boolean startLmkFunction(String question) throws IOException, Abandoned {
      if (!state.equals("secure")) {
         print("FUNCTION UNDEFINED OR NOT ALLOWED\r\n");
         return false;
      }
      if (lmk != null) {
         if (!askYes("ERASE LMKS? [Y/N]: "))
            return false;
         lmk = null;
      }
      return true;
   }

   /**
    * The echo of the PIN comes alone before the question.
    */
   protected boolean confirmOverwrite() throws IOException, Abandoned {
      pause();
      return card == null || askYes("OVERWRITE LMK SET? [Y/N]: ");
   }

   protected void loadLmk() throws IOException, Abandoned {
      if (!startLmkFunction(null))
         return;
      byte[] loaded = null;
      do {
         insertCard();
         if (card == null) {
            ask("INSERT CARD AND ENTER PIN: ", true);
            print("CARD NOT FORMATTED\r\n");
            return;
         }
         ask("INSERT CARD AND ENTER PIN: ", "INVALID PIN; RE-ENTER: ", Pattern.quote(cardPin), true);
         loaded = xor(loaded, card);
         print(lmkCheckLine(loaded));
      } while (askYes("LOAD MORE COMPONENTS? [Y/N]: "));
      lmk = withOddParity(loaded);
      print("LMK LOADED\r\n");
   }
}
