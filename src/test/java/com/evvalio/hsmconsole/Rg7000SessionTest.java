/*
 * Tests the RG7000 console session against the settings given to start: an LMK, card PIN 1234 and
 * one card holding CARD, or whatever card setting a test passes instead. The tests cover the
 * grouped check value, component generation with its size and usage limits, and encrypting clear
 * components. They also cover forming a ZMK, the authorised state with two officer PINs,
 * generating an LMK onto a card and loading it, and the old-LMK refusals. Cm250SessionTest reuses
 * grouped.
 */
package com.evvalio.hsmconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.evvalio.securecrypto.HsmType;
import com.evvalio.securecrypto.RefinedKeyUsage;

public class Rg7000SessionTest extends SessionTestBase {

   private void start(String state, String... cardSetting) throws Exception {
      start("RG7000", HsmType.RG7000_HSM_TYPE, "state=" + state, "lmk=" + LMK, "cardpin=1234",
            cardSetting.length == 0 ? "card=" + CARD : cardSetting[0]);
   }

   /** An operator who asks for a component set to be written onto a card with PIN 4321, then answers as given. */
   private static ScriptedUser generator(String... then) {
      // The fixed answers come first and the extras are appended, so the extras answer the prompts
      // that follow the PIN 4321.
      List<String> answers = new ArrayList<String>(
            Arrays.asList("Y", "3", "0123456789ABCDEF", "FEDCBA9876543210", "12345678", "4321"));
      answers.addAll(Arrays.asList(then));
      return new ScriptedUser(answers.toArray(new String[0]));
   }

   /** The LMK check as the RG consoles print it, in groups of four digits. */
   static String grouped(String check) {
      // The lookahead skips the last group, so 12345678 becomes 1234 5678 with no trailing space,
      // and 1234567890 becomes 1234 5678 90.
      return check.replaceAll("(.{4})(?!$)", "$1 ");
   }

   @Test(timeout = 30000)
   public void masterKeyCheckValueIsReadFromTheSecondReplyAndEachReplyIsHeard() throws Exception {
      start("online");
      final int[] heard = new int[1];
      ((HsmConsoleSession) session).addHsmMessageListener(new HsmUnsolicitedMessageListener() {
         public void messageReceived() {
            heard[0]++;
         }
      });
      // RG7000 values come back grouped in fours, so the expectation is grouped too.
      assertEquals(grouped(StandIn.lmkCheck(LMK)), session.getMasterKeyCheckValue());
      // A single request produces two heard messages, and the value comes from the second.
      assertEquals(2, heard[0]);
      assertEquals(grouped(StandIn.lmkCheck(LMK)), session.getMasterKeyCheckValue(5000));
   }

   @Test(timeout = 30000)
   public void generatedComponentCarriesTheCheckOfItsClearValue() throws Exception {
      start("online");
      ZMKComponent component = session.generateKeyComponent(RefinedKeyUsage.ZMK, 16);
      assertEquals(StandIn.encrypt(LMK, component.getClearZMK()), component.getEncryptedZMK());
      assertEquals(StandIn.kcv(component.getClearZMK()), component.getkeyCV());
   }

   @Test(timeout = 30000)
   public void otherKeyUsageOrSizeIsRefused() throws Exception {
      start("online");
      // Only 16 bytes is accepted, and a null usage is refused as not ZMK.
      assertEquals("Only key size of 16 bytes is supported", assertThrows(HsmConsoleException.class,
            () -> session.generateKeyComponent(RefinedKeyUsage.ZMK, 24)).getMessage());
      assertEquals("Only ZMK key type is supported", assertThrows(HsmConsoleException.class,
            () -> session.generateKeyComponent(null, 16)).getMessage());
   }

   @Test(timeout = 30000)
   public void clearComponentIsEncryptedUnderTheLmk() throws Exception {
      start("online");
      assertEncryptsCardUnderLmk();
   }

   @Test(timeout = 30000)
   public void emptyComponentGivesNullAndBadParityFails() throws Exception {
      start("online");
      // An empty component returns null instead of throwing.
      assertNull(session.encryptClearKeyComponent("", RefinedKeyUsage.ZMK));
      assertEquals("Component Parity Error", assertThrows(HsmConsoleException.class,
            () -> session.encryptClearKeyComponent("00000000000000000000000000000000", RefinedKeyUsage.ZMK)).getMessage());
      // The session still answers after the parity error, so the failure left it usable.
      assertEquals(grouped(StandIn.lmkCheck(LMK)), session.getMasterKeyCheckValue());
   }

   @Test(timeout = 30000)
   public void zmkFormedFromEncryptedComponentsHasTheCheckOfTheirXor() throws Exception {
      start("online");
      ZMKComponent first = session.generateKeyComponent(RefinedKeyUsage.ZMK, 16);
      ZMKComponent second = session.generateKeyComponent(RefinedKeyUsage.ZMK, 16);
      EncryptedZMK zmk = session.formZMKfromEncryptedComponents("zmk1",
            new String[] { first.getEncryptedZMK(), second.getEncryptedZMK() });
      assertEquals(StandIn.kcv(StandIn.xor(first.getClearZMK(), second.getClearZMK())), zmk.getKeyCV());
   }

   @Test(timeout = 30000)
   public void authorisedStateIsEnteredWithBothOfficersPinsAndCancelled() throws Exception {
      start("online");
      // The officer PINs are taken in order, 1111 first and then 2222.
      ScriptedUser user = new ScriptedUser("1111", "2222");
      session.enterAuthorisedState(user);
      assertTrue(session.isAuthorised());
      assertEquals(HSMStatusEvent.AUTHORISED, session.getHsmStatus());
      assertTrue(user.heard("Second officer insert card and enter pin"));
      assertTrue(lastEvent().isAuthorised());
      session.cancelAuthorisedState();
      assertFalse(session.isAuthorised());
      assertFalse(lastEvent().isAuthorised());
   }

   @Test(timeout = 30000)
   public void pinRefusedByTheConsoleEndsInAnException() throws Exception {
      start("online");
      // The console refuses the second officer's 9999, and the session stays unauthorised.
      assertEquals("Not authorised", assertThrows(HsmConsoleException.class,
            () -> session.enterAuthorisedState(new ScriptedUser("1111", "9999"))).getMessage());
      assertFalse(session.isAuthorised());
   }

   @Test(timeout = 90000)
   public void lmkGeneratedOntoABlankCardAndOverwrittenByACopyIsLoadedFromIt() throws Exception {
      // card=none gives a blank card, so the one overwrite warning comes from writing the copy
      // over the LMK set just written.
      start("offline", "card=none");
      ScriptedUser user = generator("Y", "4321", "Y", "N");
      assertEquals(UserRequestStatus.OK, session.generateExportLMK(user));
      assertTrue(user.heard("SET BYPASS SWITCH TO THE LEFT;"));
      assertEquals(1, Collections.frequency(user.said, "WARNING - CARD CONTAINS LMK SET; OVERWRITE?"));
      // The check line comes before the copy question; "CHECK: " has 7 characters, hence
      // substring(7), which keeps the grouped form that getMasterKeyCheckValue returns.
      String check = user.said.get(user.said.indexOf("Make another copy?") - 1);
      assertTrue(check, check.startsWith("CHECK: "));

      dialogs.then("OK");
      // 1234 is now wrong because generation set the card PIN to 4321.
      ScriptedUser loader = new ScriptedUser("Y", "1234", "4321", "N");
      session.loadLMK(loader);
      assertTrue(loader.heard("That was the wrong pin."));
      assertTrue(loader.heard("LMK Check value " + check.substring(7)));
      assertEquals(check.substring(7), session.getMasterKeyCheckValue());
      assertTrue(dialogs.showed("LMKs loaded successfully."));
   }

   @Test(timeout = 30000)
   public void noToTheGenerateQuestionOrToOverwritingTheCardFails() throws Exception {
      start("offline");
      // N to the first question fails at once; generator("N") declines to overwrite the default
      // card, which holds an LMK set.
      assertEquals(UserRequestStatus.FAILED, session.generateExportLMK(new ScriptedUser("N")));
      assertEquals(UserRequestStatus.FAILED, session.generateExportLMK(generator("N")));
   }

   @Test(timeout = 60000)
   public void lmkIsLoadedFromTheStandInsCard() throws Exception {
      start("offline");
      dialogs.then("OK");
      // The default card has PIN 1234, and N stops after one component.
      session.loadLMK(new ScriptedUser("Y", "1234", "N"));
      assertEquals(grouped(StandIn.lmkCheck(CARD)), session.getMasterKeyCheckValue());
   }

   @Test(timeout = 30000)
   public void oldLmkFunctionsAreRefusedAndClosedPortOpensAgain() throws Exception {
      start("online");
      assertOldLmkFunctionsRefused();
      reopen(HsmType.RG7000_HSM_TYPE);
      assertEquals(grouped(StandIn.lmkCheck(LMK)), session.getMasterKeyCheckValue());
   }
}
