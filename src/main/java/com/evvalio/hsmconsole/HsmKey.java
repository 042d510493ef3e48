/*
 * Read-only view of a key as an identifier and a type string.
 */
package com.evvalio.hsmconsole;

public interface HsmKey {
   public String getKeyID();
   public String getKeyType();
}
