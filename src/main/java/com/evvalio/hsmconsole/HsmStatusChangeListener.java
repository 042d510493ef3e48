/*
 * Callback that receives an HSMStatusEvent whenever a session's combined status bits change.
 */
package com.evvalio.hsmconsole;

public interface HsmStatusChangeListener {
   public void statusChanged(HSMStatusEvent statusEvent);
}
