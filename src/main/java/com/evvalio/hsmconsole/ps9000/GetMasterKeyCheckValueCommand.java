/*
 * Reads the LMK check value from the HSM by sending "V". If the HSM first asks which LMK to use,
 * it answers "0". It then extracts the digits following "LMK check:" or "Check:", and
 * getLmkCheckValue returns them, or null before processCommand has run.
 */
package com.evvalio.hsmconsole.ps9000;

import com.evvalio.hsmconsole.HsmConsoleException;
import com.evvalio.hsmconsole.UserRequestStatus;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

class GetMasterKeyCheckValueCommand extends PS9000ConsoleCommand
{
	private static final Logger log = Logger.getLogger(GetMasterKeyCheckValueCommand.class);
	/**
	 * Group 2 holds only decimal digits and spaces; the optional whitespace after the label is not
	 * captured.
	 */
	private final Pattern CHECK_DIGITS_PATTERN = Pattern.compile(".*(LMK check:|Check:)\\s?([0-9 ]+).*", Pattern.DOTALL);
	private static final int CHECK_DIGITS_GROUP = 2;
	
	
	private String lmkCheckValue;


	GetMasterKeyCheckValueCommand(IConsoleSendAndRecv console, long timeout)
	{
		super(console);
	}

	
	GetMasterKeyCheckValueCommand(IConsoleSendAndRecv console)
	{
		super(console);
	}


	@Override
	protected UserRequestStatus processCommand() throws HsmConsoleException, IOException
	{
		String resp = console.newSendAndRecv("V", 2000, ENTER_LMK_PATTERN, CHECK_DIGITS_PATTERN);
		
		if (ENTER_LMK_PATTERN.matcher(resp).matches())
		{
			resp = console.sendAndRecv("0", 2000, CHECK_DIGITS_PATTERN);
		}
		
		Matcher m = CHECK_DIGITS_PATTERN.matcher(resp);
		
		// The match result is ignored; a non-matching response makes group throw
		// IllegalStateException.
		m.matches();
		
		this.lmkCheckValue = m.group(CHECK_DIGITS_GROUP);
		
		return UserRequestStatus.OK;
	}


	public String getLmkCheckValue()
	{
		return lmkCheckValue;
	}


}
