/*
 * Runs an interactive console dialogue with the HSM to produce a key component. It sends "GC",
 * answers an optional LMK prompt with "0", then sends the segment count, the key type and the key
 * scheme, with segment count and scheme derived from keyLength. The clear component, encrypted
 * component and check value are then taken from the final response. The three getters return null
 * until processCommand has completed.
 */
package com.evvalio.hsmconsole.ps9000;

import com.evvalio.hsmconsole.HsmConsoleException;
import com.evvalio.hsmconsole.UserRequestStatus;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

class GenerateKeyComponentCommand extends PS9000ConsoleCommand
{
	private static final Logger log = Logger.getLogger(GenerateKeyComponentCommand.class);
	private final Pattern ENTER_KEY_LENGTH_PATTERN = Pattern.compile(".*Enter key length \\[1,2,3\\]:.*", Pattern.DOTALL);
	private final Pattern ENTER_KEY_TYPE_PATTERN = Pattern.compile(".*Enter key type:.*", Pattern.DOTALL);
	private final Pattern INVALID_KEY_TYPE_PATTERN = Pattern.compile(".*(Invalid key type|Data invalid); re-enter:.*", Pattern.DOTALL);
	private final Pattern ENTER_KEY_SCHEME_PATTERN = Pattern.compile(".*Enter key scheme:.*", Pattern.DOTALL);
	private final Pattern INVALID_KEY_SCHEME_PATTERN = Pattern.compile(".*Invalid key scheme( for key length)?; please re-enter:.*", Pattern.DOTALL);
	/**
	 * Group 1 is the clear component, at least 16 hex digits or spaces. Group 2 is the encrypted
	 * component, which may also contain the scheme letters Z, U or T. Group 3 is the check value,
	 * at least 6 hex digits or spaces.
	 */
	private final Pattern RESULT_PATTERN = Pattern.compile(".*Clear component: ([A-Fa-f0-9 ]{16,})\\s*Encrypted component: ([ZUTA-Fa-f0-9 ]{16,})\\s*Key check value: ([A-Fa-f0-9 ]{6,}).*", Pattern.DOTALL);
	private static final int CLEAR_KEY_GROUP = 1;
	private static final int ENCRYPTED_KEY_GROUP = 2;
	private static final int CHECK_VALUE_GROUP = 3;
	private final String keyType;
	private final int keyLength;
	
	private String clearKey;
	private String encryptedKey;
	private String checkValue;
	
	
	
	GenerateKeyComponentCommand(IConsoleSendAndRecv console, String keyType, int keyLength)
	{
		super(console);
		this.keyType = keyType;
		this.keyLength = keyLength;
	}
	
	
	@Override
	protected UserRequestStatus processCommand() throws HsmConsoleException, IOException
	{
		String keySegments;
		String keyScheme;
		
		// Only 64, 128 and 192 are accepted; for example, 128 becomes segment count "2" and scheme
		// "U", and any other value throws before anything is sent to the HSM.
		switch (keyLength)
		{
			case 64:
				keySegments = "1";
				keyScheme = "Z";
				break;
			
			case 128:
				keySegments = "2";
				keyScheme = "U";
				break;
			
			case 192:
				keySegments = "3";
				keyScheme = "T";
				break;
			
			default:
				throw new HsmConsoleException("Unsupported key length: " + keyLength + " bytes.");
		}
		
		// ENTER_LMK_PATTERN comes from the superclass; the reply is either the LMK selection
		// prompt or the key length prompt, and only the first needs an extra answer.
		String resp = console.newSendAndRecv("GC", 2000, ENTER_LMK_PATTERN, ENTER_KEY_LENGTH_PATTERN);
		
		// The HSM may first ask which LMK to use
		if (ENTER_LMK_PATTERN.matcher(resp).matches())
		{
			resp = console.sendAndRecv("0", 4000, ENTER_KEY_LENGTH_PATTERN);
		}
		
		// Whatever reply is received here is not inspected; the next step relies on it being the
		// key type prompt.
		resp = console.sendAndRecv(keySegments, 4000, ENTER_KEY_TYPE_PATTERN);
		
		// The HSM either rejects the type or asks for the scheme, so both outcomes are listed as
		// acceptable prompts.
		resp = console.sendAndRecv(keyType, 4000, INVALID_KEY_TYPE_PATTERN, ENTER_KEY_SCHEME_PATTERN);
		
		if (INVALID_KEY_TYPE_PATTERN.matcher(resp).matches())
		{
			throw new HsmConsoleException("Invalid key type: " + keyType);
		}
		
		resp = console.sendAndRecv(keyScheme, 4000, INVALID_KEY_SCHEME_PATTERN, RESULT_PATTERN);
		if (INVALID_KEY_SCHEME_PATTERN.matcher(resp).matches())
		{
			throw new HsmConsoleException("Invalid key scheme: " + keyScheme);
		}
		
		Matcher m = RESULT_PATTERN.matcher(resp);
		
		// The boolean result is not checked; if the response does not match, the group calls below
		// throw IllegalStateException.
		m.matches();
		
		clearKey = m.group(CLEAR_KEY_GROUP);
		encryptedKey = m.group(ENCRYPTED_KEY_GROUP);
		checkValue = m.group(CHECK_VALUE_GROUP);
		
		return UserRequestStatus.OK;
	}
	
	
	public String getClearKey()
	{
		return clearKey;
	}
	
	
	public String getEncryptedKey()
	{
		return encryptedKey;
	}
	
	
	public String getCheckValue()
	{
		return checkValue;
	}
	
	
}
