/*
 * Callback told, without the text itself, that a session has stored a new non-empty console
 * response.
 */
package com.evvalio.hsmconsole;

public interface HsmUnsolicitedMessageListener {
   public void messageReceived();
}
