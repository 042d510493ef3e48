/*
 * Callbacks through which a console session works with the operator: it shows information or
 * errors, reads typed or masked input, waits for a status or message, and asks yes/no questions.
 */
package com.evvalio.hsmconsole;

import javax.swing.text.Document;

public interface HsmConsoleUserInteraction {
	
	public void informationMessage(String message);
	public void errorMessage(String message);
	public String getData(String message, boolean masked);
	public String getData(String message, boolean masked, boolean untilEnter);
	/**
	 * HsmConsoleSession.getPin calls this with masked true, untilEnter false and a digits-only
	 * document.
	 */
	public String getData(String message, boolean masked, boolean untilEnter, Document validator);
	public boolean waitForStatusChange(int requiredStatus, String message);
	public void waitForMessage(String message);
	public void closeWaitForMessage();
	public boolean userQuery(String message);
}
