/*
 * Public contract for a serial-console session with an HSM. It covers generating and encrypting
 * key components, forming a ZMK from components, authorised-state and LMK operations, status
 * queries and listeners, and closing the port. HsmConsoleSession.getInstance returns
 * implementations of it.
 */
package com.evvalio.hsmconsole;

import com.evvalio.securecrypto.RefinedKeyUsage;

import java.io.IOException;

public interface IHsmConsoleSession {

   public ZMKComponent generateKeyComponent(RefinedKeyUsage rku, int keySize)
         throws IOException, HsmConsoleException;

   public EncryptedZMK formZMKfromEncryptedComponents(
         String id, String[] components) throws IOException,
         HsmConsoleException;

   public void enterAuthorisedState(HsmConsoleUserInteraction user)
         throws HsmConsoleException;

   public void cancelAuthorisedState() throws HsmConsoleException;

   public String getMasterKeyCheckValue(long timeout)
         throws HsmConsoleException;

   /**
    * Only the ZMK usage is accepted in HsmConsoleSession; a null or empty component returns null
    * there.
    */
   public ZMKComponent encryptClearKeyComponent(String clearComponent,
         RefinedKeyUsage rku) throws HsmConsoleException;

   public void loadLMK(HsmConsoleUserInteraction user)
         throws HsmConsoleException;

   public UserRequestStatus generateExportLMK(HsmConsoleUserInteraction user)
         throws HsmConsoleException;

   public void loadOldLMK(HsmConsoleUserInteraction user)
         throws HsmConsoleException;

   public void eraseOldLMK(HsmConsoleUserInteraction user)
         throws HsmConsoleException;

   /**
    * HsmConsoleSession implements this by calling the timeout overload with 0.
    */
   public String getMasterKeyCheckValue() throws HsmConsoleException;

   public void addHSMStatusListener(HsmStatusChangeListener statusChangeListener);

   public void removeHSMStatusListener(
         HsmStatusChangeListener statusChangeListener);

   /**
    * Bit set of HSMStatusEvent flags, where 0 means online, not secure and not authorised.
    */
   public int getHsmStatus();

   public boolean isOnline();

   public boolean isAuthorised();

   public boolean isSecure();

   public void close();
}
