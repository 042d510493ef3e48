/*
 * Console channel used by the command classes. In the shown code, newSendAndRecv starts a command
 * and sendAndRecv answers each later prompt. Each call takes a timeout and one or more prompt
 * patterns, and returns the response, which callers then test against those same patterns to pick
 * the next step.
 */
package com.evvalio.hsmconsole.ps9000;

import com.evvalio.hsmconsole.HsmConsoleException;

import java.io.IOException;
import java.util.regex.Pattern;

public interface IConsoleSendAndRecv
{
	public String newSendAndRecv(String lines) throws IOException;

	public String newSendAndRecv(String lines, long timeout, Pattern... promptPattern) throws IOException, HsmConsoleException;
	
	public String sendAndRecv(String str) throws IOException;
	
	public String sendAndRecv(String str, long timeout, Pattern... promptPattern) throws IOException, HsmConsoleException;
	
	public String cancel() throws IOException;
	
	public String receiveMore(long timeout) throws IOException;
	
}
