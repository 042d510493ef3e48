package com.evvalio.hsmconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;

import com.evvalio.securecrypto.HsmType;
import com.evvalio.securecrypto.RefinedKeyUsage;

public class Ps9000SessionTest {
   static final String LMK = "0123456789ABCDEFFEDCBA9876543210";
   static final String CARD = "89ABCDEF01234567FEDCBA9876543210";

   private StandIn standIn;
   private IHsmConsoleSession session;
   private final DialogAnswerer dialogs = new DialogAnswerer();

   private IHsmConsoleSession start(String state) throws Exception {
      standIn = new StandIn("PS9000", "state=" + state, "lmk=" + LMK, "card=" + CARD, "cardpin=1234",
            "officer1=alpha", "officer2=bravo");
      session = standIn.session(HsmType.PS9000_HSM_TYPE);
      return session;
   }

   @After
   public void stop() throws Exception {
      dialogs.stop();
      if (session != null)
         session.close();
      if (standIn != null)
         standIn.stop();
   }

   @Test(timeout = 30000)
   public void masterKeyCheckValueIsTheCheckOfTheLmkHeld() throws Exception {
      start("online");
      assertEquals(StandIn.lmkCheck(LMK), session.getMasterKeyCheckValue());
      assertEquals(StandIn.lmkCheck(LMK), session.getMasterKeyCheckValue(5000));
   }

   @Test(timeout = 30000)
   public void generatedComponentCarriesTheCheckOfItsClearValue() throws Exception {
      start("online");
      ZMKComponent component = session.generateKeyComponent(RefinedKeyUsage.ZMK, 128);
      assertEquals(32, component.getClearZMK().length());
      assertEquals(encryptUnderLmk(component.getClearZMK()), component.getEncryptedZMK());
      assertEquals(StandIn.kcv(component.getClearZMK()), component.getkeyCV());
      try {
         session.generateKeyComponent(RefinedKeyUsage.ZMK, 100);
         fail("a key size other than 64, 128 or 192 must be refused");
      } catch (HsmConsoleException x) {
         assertTrue(x.getMessage().contains("100"));
      }
   }

   @Test(timeout = 30000)
   public void clearComponentIsEncryptedUnderTheLmk() throws Exception {
      start("online");
      ZMKComponent component = session.encryptClearKeyComponent(CARD, RefinedKeyUsage.ZMK);
      assertEquals(encryptUnderLmk(CARD), component.getEncryptedZMK());
      assertEquals(StandIn.kcv(CARD), component.getkeyCV());
   }

   @Test(timeout = 30000)
   public void clearComponentOfWrongLengthOrRejectedDataFails() throws Exception {
      start("online");
      try {
         session.encryptClearKeyComponent("0123456789", RefinedKeyUsage.ZMK);
         fail("a component of 10 hex digits must be refused");
      } catch (HsmConsoleException x) {
         assertEquals("Invalid component length: 10", x.getMessage());
      }
      try {
         // Even parity in every byte: the console rejects it.
         session.encryptClearKeyComponent("00000000000000000000000000000000", RefinedKeyUsage.ZMK);
         fail("data the console rejects must fail");
      } catch (HsmConsoleException x) {
         assertEquals("Invalid clear key component", x.getMessage());
      }
   }

   @Test(timeout = 30000)
   public void zmkFormedFromEncryptedComponentsHasTheCheckOfTheirXor() throws Exception {
      start("online");
      ZMKComponent first = session.generateKeyComponent(RefinedKeyUsage.ZMK, 128);
      ZMKComponent second = session.generateKeyComponent(RefinedKeyUsage.ZMK, 128);
      EncryptedZMK zmk = session.formZMKfromEncryptedComponents("zmk1",
            new String[] { first.getEncryptedZMK(), second.getEncryptedZMK() });
      assertEquals("zmk1", zmk.getKeyID());
      assertEquals(StandIn.kcv(StandIn.xor(first.getClearZMK(), second.getClearZMK())), zmk.getKeyCV());
   }

   @Test(timeout = 30000)
   public void componentCountOutsideTheConsolesRangeIsRefused() throws Exception {
      start("online");
      String component = session.generateKeyComponent(RefinedKeyUsage.ZMK, 128).getEncryptedZMK();
      try {
         session.formZMKfromEncryptedComponents("zmk", new String[] { component });
         fail("one component is fewer than the console takes");
      } catch (HsmConsoleException x) {
         assertTrue(x.getMessage().contains("minimum of 2"));
      }
      String[] ten = new String[10];
      java.util.Arrays.fill(ten, component);
      try {
         session.formZMKfromEncryptedComponents("zmk", ten);
         fail("ten components are more than the console takes");
      } catch (HsmConsoleException x) {
         assertTrue(x.getMessage().contains("maximum of 9"));
      }
   }

   @Test(timeout = 60000)
   public void authorisedStateIsEnteredWithTheChosenActivitiesAndCancelled() throws Exception {
      start("online");
      final List<HSMStatusEvent> events = new ArrayList<HSMStatusEvent>();
      session.addHSMStatusListener(new HsmStatusChangeListener() {
         public void statusChanged(HSMStatusEvent statusEvent) {
            events.add(statusEvent);
         }
      });
      ScriptedUser user = new ScriptedUser("wrong", "alpha", "bravo", "alpha", "bravo");
      dialogs.then("OK", "Generate", "Import");
      session.enterAuthorisedState(user);
      assertTrue(session.isAuthorised());
      assertEquals(HSMStatusEvent.AUTHORISED, session.getHsmStatus());
      assertTrue(user.heard("Incorrect Password"));
      assertEquals("Authorised & Online", HSMStatusEvent.getStatusDescription(events.get(events.size() - 1).getStatus()));

      // The query ticks what is authorised when the chooser opens again.
      dialogs.then("OK");
      session.enterAuthorisedState(user);
      assertTrue(dialogs.showed("[x] Generate\n[x] Import"));

      session.cancelAuthorisedState();
      assertFalse(session.isAuthorised());
      assertTrue(events.get(events.size() - 1).isOnline());
      assertFalse(events.get(events.size() - 1).isAuthorised());
   }

   @Test(timeout = 60000)
   public void lmkIsLoadedFromTheCardAfterAWrongPin() throws Exception {
      start("secure");
      dialogs.then("OK", "0000").then("Yes").then("OK", "1234").then("No").then("Yes").then("OK");
      session.loadLMK(new ScriptedUser());
      assertTrue(dialogs.shown.toString(), dialogs.answeredAll());
      assertTrue(dialogs.showed("That PIN was wrong."));
      assertTrue(dialogs.showed("Check value: " + StandIn.lmkCheck(CARD)));
      assertTrue(dialogs.showed("LMKs loaded successfully."));
      assertEquals(StandIn.lmkCheck(CARD), session.getMasterKeyCheckValue());
      assertTrue(session.isSecure());
      assertEquals(HSMStatusEvent.SECURE | HSMStatusEvent.OFFLINE, session.getHsmStatus());
   }

   @Test(timeout = 30000)
   public void cancellingTheSecureStateRequestLeavesTheLmk() throws Exception {
      start("online");
      dialogs.then("Cancel");
      session.loadLMK(new ScriptedUser());
      assertTrue(dialogs.showed("Secure state"));
      assertEquals(StandIn.lmkCheck(LMK), session.getMasterKeyCheckValue());
   }

   @Test(timeout = 60000)
   public void oldLmkNeedsTheAuthorisedStateAndIsErasedFromKeyChangeStorage() throws Exception {
      start("secure");
      dialogs.then("OK");
      session.loadOldLMK(new ScriptedUser());
      assertTrue(dialogs.showed("The HSM is not in the authorised state."));

      dialogs.then("OK", "Admin");
      session.enterAuthorisedState(new ScriptedUser("alpha", "bravo"));
      dialogs.then("OK", "1234").then("No").then("Yes").then("OK");
      session.loadOldLMK(new ScriptedUser());
      assertTrue(dialogs.showed("Check value: " + StandIn.lmkCheck(CARD)));

      dialogs.then("Yes").then("OK");
      session.eraseOldLMK(new ScriptedUser());
      assertTrue(dialogs.showed("Key change storage table entry: 0"));
      assertTrue(dialogs.showed("Old LMKs deleted successfully."));

      dialogs.then("OK");
      session.eraseOldLMK(new ScriptedUser());
      assertTrue(dialogs.showed("No Old LMKs are loaded."));
   }

   @Test(timeout = 30000)
   public void generatingAnExportLmkIsRefused() throws Exception {
      start("secure");
      try {
         session.generateExportLMK(new ScriptedUser());
         fail("generating an LMK is not supported on the PS9000");
      } catch (HsmConsoleException x) {
         assertEquals("Not supported for PS9000 HSMs", x.getMessage());
      }
   }

   @Test(timeout = 30000)
   public void closeReleasesThePort() throws Exception {
      start("online");
      session.close();
      session = standIn.session(HsmType.PS9000_HSM_TYPE);
      assertEquals(StandIn.lmkCheck(LMK), session.getMasterKeyCheckValue());
   }

   private static String encryptUnderLmk(String hexKey) throws Exception {
      byte[] lmk = new java.math.BigInteger(LMK + LMK.substring(0, 16), 16).toByteArray();
      Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(java.util.Arrays.copyOfRange(lmk, lmk.length - 24, lmk.length), "DESede"));
      byte[] clear = new java.math.BigInteger("1" + hexKey, 16).toByteArray();
      StringBuilder hex = new StringBuilder();
      for (byte b : cipher.doFinal(java.util.Arrays.copyOfRange(clear, 1, clear.length)))
         hex.append(String.format("%02X", b & 0xff));
      return hex.toString();
   }
}
