/*
 * Tests the PS9000 console session against the settings given to start: one LMK, one card with PIN
 * 1234, and officer passwords alpha and bravo. The tests cover the check value, component
 * generation with its size in bits, encrypting and rejecting clear components, and the 2 to 9
 * component limit when forming a ZMK. They also cover the authorised state with chosen activities,
 * loading the LMK and the old LMK through dialogs, erasing the old LMK, and the refused export-LMK
 * generation.
 */
package com.evvalio.hsmconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.evvalio.securecrypto.HsmType;
import com.evvalio.securecrypto.RefinedKeyUsage;

public class Ps9000SessionTest extends SessionTestBase {

   private void start(String state) throws Exception {
      start("PS9000", HsmType.PS9000_HSM_TYPE, "state=" + state, "lmk=" + LMK, "card=" + CARD, "cardpin=1234",
            "officer1=alpha", "officer2=bravo");
   }

   @Test(timeout = 30000)
   public void masterKeyCheckValueIsTheCheckOfTheLmkHeld() throws Exception {
      start("online");
      // Unlike the RG7000, this type returns the value without spaces.
      assertEquals(StandIn.lmkCheck(LMK), session.getMasterKeyCheckValue());
      assertEquals(StandIn.lmkCheck(LMK), session.getMasterKeyCheckValue(5000));
   }

   @Test(timeout = 30000)
   public void generatedComponentCarriesTheCheckOfItsClearValue() throws Exception {
      start("online");
      ZMKComponent component = session.generateKeyComponent(RefinedKeyUsage.ZMK, 128);
      // 128 bits is 16 bytes, which is 32 hex characters of clear component.
      assertEquals(32, component.getClearZMK().length());
      assertEquals(StandIn.encrypt(LMK, component.getClearZMK()), component.getEncryptedZMK());
      assertEquals(StandIn.kcv(component.getClearZMK()), component.getkeyCV());
      assertEquals("Unsupported key length: 100 bytes.", assertThrows(HsmConsoleException.class,
            () -> session.generateKeyComponent(RefinedKeyUsage.ZMK, 100)).getMessage());
   }

   @Test(timeout = 30000)
   public void clearComponentIsEncryptedUnderTheLmk() throws Exception {
      start("online");
      assertEncryptsCardUnderLmk();
   }

   @Test(timeout = 30000)
   public void clearComponentOfWrongLengthOrRejectedDataFails() throws Exception {
      start("online");
      // A 10-character component is refused, with its length in the message.
      assertEquals("Invalid component length: 10", assertThrows(HsmConsoleException.class,
            () -> session.encryptClearKeyComponent("0123456789", RefinedKeyUsage.ZMK)).getMessage());
      // Even parity in every byte: the console rejects it.
      assertEquals("Invalid clear key component", assertThrows(HsmConsoleException.class,
            () -> session.encryptClearKeyComponent("00000000000000000000000000000000", RefinedKeyUsage.ZMK)).getMessage());
   }

   @Test(timeout = 30000)
   public void zmkFormedFromEncryptedComponentsHasTheCheckOfTheirXor() throws Exception {
      start("online");
      ZMKComponent first = session.generateKeyComponent(RefinedKeyUsage.ZMK, 128);
      ZMKComponent second = session.generateKeyComponent(RefinedKeyUsage.ZMK, 128);
      EncryptedZMK zmk = session.formZMKfromEncryptedComponents("zmk1",
            new String[] { first.getEncryptedZMK(), second.getEncryptedZMK() });
      // The ID passed in is kept on the result, and its check is that of the XOR of both clear
      // components.
      assertEquals("zmk1", zmk.getKeyID());
      assertEquals(StandIn.kcv(StandIn.xor(first.getClearZMK(), second.getClearZMK())), zmk.getKeyCV());
   }

   @Test(timeout = 30000)
   public void componentCountOutsideTheConsolesRangeIsRefused() throws Exception {
      start("online");
      String component = session.generateKeyComponent(RefinedKeyUsage.ZMK, 128).getEncryptedZMK();
      // One component falls below the minimum of 2 and ten copies exceed the maximum of 9, so both
      // ends of the range are checked.
      assertTrue(assertThrows(HsmConsoleException.class, () -> session.formZMKfromEncryptedComponents("zmk",
            new String[] { component })).getMessage().contains("minimum of 2"));
      String[] ten = new String[10];
      Arrays.fill(ten, component);
      assertTrue(assertThrows(HsmConsoleException.class, () -> session.formZMKfromEncryptedComponents("zmk", ten))
            .getMessage().contains("maximum of 9"));
   }

   @Test(timeout = 60000)
   public void authorisedStateIsEnteredWithTheChosenActivitiesAndCancelled() throws Exception {
      start("online");
      // "wrong" draws Incorrect Password before alpha and bravo succeed; the second alpha and
      // bravo serve the second entry below.
      ScriptedUser user = new ScriptedUser("wrong", "alpha", "bravo", "alpha", "bravo");
      // The activity chooser gets Generate and Import ticked before OK is pressed.
      dialogs.then("OK", "Generate", "Import");
      session.enterAuthorisedState(user);
      assertTrue(session.isAuthorised());
      assertEquals(HSMStatusEvent.AUTHORISED, session.getHsmStatus());
      assertTrue(user.heard("Incorrect Password"));
      // The description joins the two set status bits, authorised and online.
      assertEquals("Authorised & Online", HSMStatusEvent.getStatusDescription(lastEvent().getStatus()));

      // The query ticks what is authorised when the chooser opens again.
      dialogs.then("OK");
      session.enterAuthorisedState(user);
      assertTrue(dialogs.showed("[x] Generate\n[x] Import"));

      session.cancelAuthorisedState();
      assertFalse(session.isAuthorised());
      // Cancelling clears the authorised bit and leaves online set.
      assertTrue(lastEvent().isOnline());
      assertFalse(lastEvent().isAuthorised());
   }

   @Test(timeout = 60000)
   public void lmkIsLoadedFromTheCardAfterAWrongPin() throws Exception {
      start("secure");
      // Answers are queued for six dialogs in the order they appear; PIN 0000 is wrong, and 1234
      // is the card PIN set in start.
      dialogs.then("OK", "0000").then("Yes").then("OK", "1234").then("No").then("Yes").then("OK");
      session.loadLMK(new ScriptedUser());
      // answeredAll proves every queued answer was used, and the shown list in the failure message
      // tells which dialogs appeared.
      assertTrue(dialogs.shown.toString(), dialogs.answeredAll());
      assertTrue(dialogs.showed("That PIN was wrong."));
      assertTrue(dialogs.showed("Check value: " + StandIn.lmkCheck(CARD)));
      assertTrue(dialogs.showed("LMKs loaded successfully."));
      assertEquals(StandIn.lmkCheck(CARD), session.getMasterKeyCheckValue());
      assertTrue(session.isSecure());
      // The status is a bit set, here SECURE and OFFLINE together.
      assertEquals(HSMStatusEvent.SECURE | HSMStatusEvent.OFFLINE, session.getHsmStatus());
   }

   @Test(timeout = 30000)
   public void cancellingTheSecureStateRequestLeavesTheLmk() throws Exception {
      start("online");
      // Cancel answers the dialog that asks for the secure state, so the old LMK check value
      // stays.
      dialogs.then("Cancel");
      session.loadLMK(new ScriptedUser());
      assertTrue(dialogs.showed("Secure state"));
      assertEquals(StandIn.lmkCheck(LMK), session.getMasterKeyCheckValue());
   }

   @Test(timeout = 60000)
   public void oldLmkNeedsTheAuthorisedStateAndIsErasedFromKeyChangeStorage() throws Exception {
      start("secure");
      // Without the authorised state, the call shows a message that OK dismisses.
      dialogs.then("OK");
      session.loadOldLMK(new ScriptedUser());
      assertTrue(dialogs.showed("The HSM is not in the authorised state."));

      // Admin is ticked as the activity, and alpha and bravo authorise it.
      dialogs.then("OK", "Admin");
      session.enterAuthorisedState(new ScriptedUser("alpha", "bravo"));
      // Closing the card PIN dialog cancels, sending no PIN.
      dialogs.then(DialogAnswerer.CLOSE);
      session.loadOldLMK(new ScriptedUser());
      // This time PIN 1234 is entered and the remaining dialogs are answered, so the old LMK is
      // loaded from the card.
      dialogs.then("OK", "1234").then("No").then("Yes").then("OK");
      session.loadOldLMK(new ScriptedUser());
      assertTrue(dialogs.showed("Check value: " + StandIn.lmkCheck(CARD)));

      dialogs.then("Yes").then("OK");
      session.eraseOldLMK(new ScriptedUser());
      assertTrue(dialogs.showed("Key change storage table entry: 0"));
      assertTrue(dialogs.showed("Old LMKs deleted successfully."));

      dialogs.then("OK");
      // A second erase finds no old LMK and shows a message that OK dismisses.
      session.eraseOldLMK(new ScriptedUser());
      assertTrue(dialogs.showed("No Old LMKs are loaded."));
   }

   @Test(timeout = 30000)
   public void generatingAnExportLmkIsRefused() throws Exception {
      start("secure");
      assertEquals("Not supported for PS9000 HSMs", assertThrows(HsmConsoleException.class,
            () -> session.generateExportLMK(new ScriptedUser())).getMessage());
   }

   @Test(timeout = 30000)
   public void closeReleasesThePort() throws Exception {
      start("online");
      reopen(HsmType.PS9000_HSM_TYPE);
      assertEquals(StandIn.lmkCheck(LMK), session.getMasterKeyCheckValue());
   }
}
