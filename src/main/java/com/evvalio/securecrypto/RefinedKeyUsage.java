package com.evvalio.securecrypto;

/**
 * Key usages that the HSM console sessions handle.
 */
public enum RefinedKeyUsage {
   /**
    * ZMK is the only usage. The RG7000 session refuses any other, including null.
    */
   ZMK("000");

   private final String smExt9000;

   private RefinedKeyUsage(String smExt9000) {
      this.smExt9000 = smExt9000;
   }

   /**
    * The key type code typed at the PS9000 console's "Enter key type:" prompt.
    */
   public String getSmExt9000() {
      return smExt9000;
   }
}
