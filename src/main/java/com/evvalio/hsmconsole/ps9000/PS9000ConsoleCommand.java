/*
 * Base class for PS9000 console commands: holds the console connection and the shared LMK id
 * prompt pattern, and exposes process(), which runs the subclass's processCommand. An IOException
 * from that run is logged and rethrown as HsmConsoleException.
 */
package com.evvalio.hsmconsole.ps9000;

import com.evvalio.hsmconsole.HsmConsoleException;
import com.evvalio.hsmconsole.UserRequestStatus;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/***
 * Base class for all supported console commands.
 */
abstract class PS9000ConsoleCommand
{
	private static final Logger log = Logger.getLogger(PS9000ConsoleCommand.class);	

	/**
	 * Unlike the subclass patterns, "\s*" at the end requires the prompt to close the response,
	 * with only whitespace after it.
	 */
	protected final Pattern ENTER_LMK_PATTERN =
			Pattern.compile(
			   ".*Enter LMK id \\[0-9\\]:\\s*",
			   Pattern.DOTALL);	
	
	protected final IConsoleSendAndRecv console;
	
	protected PS9000ConsoleCommand(IConsoleSendAndRecv console)
	{
		this.console = console;
	}

	/***
	 * Entry point for all supported commands.
	 * @return What to do next...
	 */
	public final UserRequestStatus process() throws HsmConsoleException
	{
		try
		{
			return processCommand();
		}
		catch (IOException x)
		{
			String errMsg = "An I/O error occurred communicating with the HSM console";
			// The IOException and its stack trace are logged here. The thrown HsmConsoleException
			// carries only the message.
			log.warn(errMsg, x);
			throw new HsmConsoleException(errMsg);
		}
	}
	
	protected abstract UserRequestStatus processCommand() throws HsmConsoleException, IOException;
}
