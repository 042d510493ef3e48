package com.evvalio.securecrypto;

/**
 * The HSM types whose console HsmConsoleSession.getInstance can drive.
 */
public enum HsmType {
   /**
    * Every name ends in _HSM_TYPE, because the example builds the name by appending that suffix to
    * its first argument.
    */
   RG7000_HSM_TYPE,
   RG8000_HSM_TYPE,
   CM250_HSM_TYPE,
   PS9000_HSM_TYPE;
}
