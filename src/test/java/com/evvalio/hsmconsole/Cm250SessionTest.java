/*
 * Tests the console session against the settings given to start, mostly for the CM250 type and
 * once for the RG8000 type with the same "CM250" settings. The tests cover the check value,
 * generating and forming components, the authorised state, generating an LMK onto a card and
 * loading it, and the old-LMK refusals. Operator answers come from ScriptedUser scripts, and
 * dialog answers are queued on dialogs before the call that shows the dialog.
 */
package com.evvalio.hsmconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.evvalio.securecrypto.HsmType;
import com.evvalio.securecrypto.RefinedKeyUsage;

public class Cm250SessionTest extends SessionTestBase {

   private static final String SECOND_CARD = "0123456789ABCDEF0123456789ABCDEF";

   /**
    * Unless a card setting is passed, one card holding CARD is used; a caller may instead pass two
    * card values separated by a comma.
    */
   private void start(HsmType type, String state, String... cardSetting) throws Exception {
      start("CM250", type, "state=" + state, "lmk=" + LMK, "cardpin=1234",
            cardSetting.length == 0 ? "card=" + CARD : cardSetting[0]);
   }

   @Test(timeout = 30000)
   public void masterKeyCheckValueIsReadFromOneReply() throws Exception {
      start(HsmType.CM250_HSM_TYPE, "online");
      // The CM250 value is compared with StandIn.lmkCheck as it stands, without the four-digit
      // grouping that the RG7000 tests expect.
      assertEquals(StandIn.lmkCheck(LMK), session.getMasterKeyCheckValue());
      assertEquals(StandIn.lmkCheck(LMK), session.getMasterKeyCheckValue(5000));
   }

   @Test(timeout = 30000)
   public void componentsAreGeneratedEncryptedAndFormedIntoAZmk() throws Exception {
      start(HsmType.CM250_HSM_TYPE, "online");
      ZMKComponent first = session.generateKeyComponent(RefinedKeyUsage.ZMK, 16);
      assertEquals(StandIn.kcv(first.getClearZMK()), first.getkeyCV());
      assertEncryptsCardUnderLmk();
      // The second component is CARD encrypted under LMK, so the formed ZMK must carry the check
      // of the first clear component XOR CARD.
      EncryptedZMK zmk = session.formZMKfromEncryptedComponents("zmk1",
            new String[] { first.getEncryptedZMK(), StandIn.encrypt(LMK, CARD) });
      assertEquals(StandIn.kcv(StandIn.xor(first.getClearZMK(), CARD)), zmk.getKeyCV());
   }

   @Test(timeout = 60000)
   public void activitiesAreAuthorisedAfterARejectedPinAndEachIsCancelled() throws Exception {
      start(HsmType.CM250_HSM_TYPE, "online");
      // The first PIN, 9999, is rejected, so the first officer is prompted twice before 1111 and
      // 2222 are accepted.
      ScriptedUser user = new ScriptedUser("9999", "1111", "2222");
      session.enterAuthorisedState(user);
      assertTrue(user.heard("That PIN was rejected by the card."));
      assertEquals(2, Collections.frequency(user.said, "First officer insert card and enter pin"));
      assertTrue(session.isAuthorised());
      assertEquals(HSMStatusEvent.AUTHORISED, session.getHsmStatus());
      assertTrue(lastEvent().isAuthorised());

      session.cancelAuthorisedState();
      assertFalse(session.isAuthorised());
      assertEquals(0, session.getHsmStatus());
   }

   @Test(timeout = 90000)
   public void lmkGeneratedOntoTheCardIsLoadedFromIt() throws Exception {
      start(HsmType.CM250_HSM_TYPE, "secure");
      // 0123456789ABCDEZ has a non-hex character, so secret value A is asked for twice; 4321 is
      // the PIN the loader below enters.
      ScriptedUser user = new ScriptedUser("Y", "3", "0123456789ABCDEZ", "0123456789ABCDEF", "FEDCBA9876543210",
            "12345678", "4321", "Y", "N");
      assertEquals(UserRequestStatus.OK, session.generateExportLMK(user));
      assertTrue(user.heard("Insert the key into the front panel,"));
      assertEquals(2, Collections.frequency(user.said, "Enter secret value A (16 hexadecimal chars)"));
      // The check line is whatever was said just before the copy question; its prefix "LMK CHECK:
      // " has 11 characters, hence substring(11).
      String check = user.said.get(user.said.indexOf("Make another copy?") - 1);
      assertTrue(check, check.startsWith("LMK CHECK: "));

      dialogs.then("OK");
      ScriptedUser loader = new ScriptedUser("4321", "N");
      session.loadLMK(loader);
      assertTrue(loader.heard("LMK Check value: " + check.substring(11)));
      // The console prints the value with spaces, but getMasterKeyCheckValue returns it without
      // them.
      assertEquals(check.substring(11).replace(" ", ""), session.getMasterKeyCheckValue());
   }

   @Test(timeout = 30000)
   public void cancellingASecretValueEndsTheGeneration() throws Exception {
      start(HsmType.CM250_HSM_TYPE, "secure");
      // The script ends after "3", so the secret-value prompt gets null and generation throws
      // instead of returning a status.
      assertEquals("Generate and export master key terminated by user", assertThrows(HsmConsoleException.class,
            () -> session.generateExportLMK(new ScriptedUser("Y", "3"))).getMessage());
   }

   @Test(timeout = 60000)
   public void lmkIsLoadedFromTwoCardsAfterErasingTheOldOneAndAnInvalidPin() throws Exception {
      start(HsmType.CM250_HSM_TYPE, "secure", "card=" + CARD + "," + SECOND_CARD);
      dialogs.then("OK");
      // PIN 0000 is refused, 1234 loads the first card, Y asks for another, 1234 loads the second
      // and N stops; that gives three card prompts.
      ScriptedUser user = new ScriptedUser("Y", "0000", "1234", "Y", "1234", "N");
      session.loadLMK(user);
      assertEquals(3, Collections.frequency(user.said, "Insert card and enter PIN"));
      assertTrue(dialogs.showed("LMKs loaded successfully."));
      // The two loaded components combine by XOR, so the expected check is that of CARD XOR
      // SECOND_CARD.
      String check = StandIn.lmkCheck(StandIn.xor(CARD, SECOND_CARD));
      assertEquals("LMK Check value: " + Rg7000SessionTest.grouped(check),
            user.said.get(user.said.lastIndexOf("Load more Components?") - 1));
      assertEquals(check, session.getMasterKeyCheckValue());
      assertTrue(session.isSecure());
   }

   @Test(timeout = 30000)
   public void rg8000AsksForItsOwnSecureStateAndMayBeCancelled() throws Exception {
      start(HsmType.RG8000_HSM_TYPE, "online");
      ScriptedUser user = new ScriptedUser();
      // waitForStatusChange returns this flag, so true reports a cancel. generateExportLMK returns
      // USER_CANCELLED, while loadLMK throws.
      user.cancelStatusChange = true;
      assertEquals(UserRequestStatus.USER_CANCELLED, session.generateExportLMK(user));
      assertTrue(user.heard("Insert both keys into the front panel."));
      assertEquals("User cancelled.", assertThrows(HsmConsoleException.class, () -> session.loadLMK(user)).getMessage());
   }

   @Test(timeout = 30000)
   public void oldLmkFunctionsAreRefusedAndClosedPortOpensAgain() throws Exception {
      start(HsmType.CM250_HSM_TYPE, "online");
      assertOldLmkFunctionsRefused();
      reopen(HsmType.CM250_HSM_TYPE);
      assertEquals(StandIn.lmkCheck(LMK), session.getMasterKeyCheckValue());
   }
}
