package com.evvalio.hsmconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;

import com.evvalio.securecrypto.HsmType;
import com.evvalio.securecrypto.RefinedKeyUsage;

/**
 * Test helper: a session on the HSM stand-in, started with a known LMK and card.
 */
abstract class SessionTestBase {
   static final String LMK = "0123456789ABCDEFFEDCBA9876543210";
   static final String CARD = "89ABCDEF01234567FEDCBA9876543210";

   StandIn standIn;
   IHsmConsoleSession session;
   final DialogAnswerer dialogs = new DialogAnswerer();
   final List<HSMStatusEvent> events = new ArrayList<HSMStatusEvent>();

   void start(String dialect, HsmType type, String... settings) throws Exception {
      standIn = new StandIn(dialect, settings);
      session = standIn.session(type);
      // Registered straight after the session opens, so events holds the status changes in the
      // order they arrive.
      session.addHSMStatusListener(new HsmStatusChangeListener() {
         public void statusChanged(HSMStatusEvent statusEvent) {
            events.add(statusEvent);
         }
      });
   }

   /**
    * Fails with an index error if no event has arrived yet.
    */
   HSMStatusEvent lastEvent() {
      return events.get(events.size() - 1);
   }

   @After
   public void stop() throws Exception {
      dialogs.stop();
      if (session != null)
         session.close();
      if (standIn != null)
         standIn.stop();
   }

   void assertEncryptsCardUnderLmk() throws Exception {
      ZMKComponent component = session.encryptClearKeyComponent(CARD, RefinedKeyUsage.ZMK);
      assertEquals(StandIn.encrypt(LMK, CARD), component.getEncryptedZMK());
      assertEquals(StandIn.kcv(CARD), component.getkeyCV());
   }

   void assertOldLmkFunctionsRefused() {
      assertEquals("Load Old LMK is not currently implemented for this HSM",
            assertThrows(HsmConsoleException.class, () -> session.loadOldLMK(new ScriptedUser())).getMessage());
      assertEquals("Erase Old LMK is not currently implemented for this HSM",
            assertThrows(HsmConsoleException.class, () -> session.eraseOldLMK(new ScriptedUser())).getMessage());
   }

   /** Closes the session and opens another on the same port, which must be free again. */
   void reopen(HsmType type) throws Exception {
      session.close();
      session = standIn.session(type);
   }
}
