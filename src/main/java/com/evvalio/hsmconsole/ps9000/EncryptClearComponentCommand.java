/*
 * Encrypts one clear key component under the LMK by walking the HSM's "EC" prompts in order:
 * optional LMK id (answered 0), key type, key scheme and the component itself. The caller fixes
 * all inputs at construction. After processCommand returns OK, the getters expose the encrypted
 * component and key check value parsed from the final reply; they return null before that. A
 * rejected key type, scheme or component ends the dialogue with an HsmConsoleException naming what
 * was refused.
 */
package com.evvalio.hsmconsole.ps9000;

import com.evvalio.hsmconsole.HsmConsoleException;
import com.evvalio.hsmconsole.UserRequestStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

class EncryptClearComponentCommand extends PS9000ConsoleCommand
{
    private final static Logger log = Logger.getLogger(EncryptClearComponentCommand.class);

    static enum ClearComponentLength
    {
        SINGLE,
        DOUBLE,
        TRIPLE
    }

    /**
     * Filled once in the static block below; processCommand looks up the scheme character here, so
     * every enum value needs an entry.
     */
    private final static Map<ClearComponentLength, String> KEY_SCHEME_CHARS =
        new HashMap<ClearComponentLength, String>(3);

    static
    {
        KEY_SCHEME_CHARS.put(ClearComponentLength.SINGLE, "Z");
        KEY_SCHEME_CHARS.put(ClearComponentLength.DOUBLE, "U");
        KEY_SCHEME_CHARS.put(ClearComponentLength.TRIPLE, "T");
    }

    private final Pattern ENTER_KEY_TYPE_PATTERN =
        Pattern.compile(".*Enter key type:.*", Pattern.DOTALL);
    private final Pattern INVALID_KEY_TYPE_PATTERN =
        Pattern.compile(".*(Invalid key type|Data invalid); re-enter:.*", Pattern.DOTALL);
    private final Pattern ENTER_KEY_SCHEME_PATTERN =
        Pattern.compile(".*Enter key scheme:.*", Pattern.DOTALL);
    private final Pattern INVALID_KEY_SCHEME_PATTERN =
        Pattern.compile(".*Invalid key scheme( for key length)?; please re-enter:.*",
            Pattern.DOTALL);
    private final Pattern ENTER_COMPONENT_PATTERN =
        Pattern.compile(".*Enter component:.*", Pattern.DOTALL);
    private final Pattern INVALID_COMPONENT_PATTERN =
        Pattern.compile(".*Data invalid; re-enter:.*", Pattern.DOTALL);
    /**
     * Group 1 accepts hex digits, spaces and the scheme letters Z, U and T, at least 16
     * characters; group 2 is the check value, at least 6 hex digits or spaces.
     */
    private final Pattern RESULT_PATTERN =
        Pattern.compile(".*Encrypted component: ([ZUTA-Fa-f0-9 ]{16,})\\s*Key check value: ([A-Fa-f0-9 ]{6,}).*",
            Pattern.DOTALL);
    private final static int ENCRYPTED_KEY_GROUP = 1;
    private final static int CHECK_VALUE_GROUP = 2;

    private final String clearComponent;
    private final String keyType;
    private final ClearComponentLength keyLength;
    private String encryptedKey;
    private String checkValue;


    EncryptClearComponentCommand(final IConsoleSendAndRecv console, final String clearComponent, final String keyType,
        final ClearComponentLength keyLength)
    {
        super(console);
        this.clearComponent = clearComponent;
        this.keyType = keyType;
        this.keyLength = keyLength;
    }

    @Override
    protected UserRequestStatus processCommand() throws HsmConsoleException, IOException
    {
        String resp = console.newSendAndRecv("EC", 2000, ENTER_LMK_PATTERN, ENTER_KEY_TYPE_PATTERN);

        if (ENTER_LMK_PATTERN.matcher(resp).matches())
        {
            // If prompted for an LMK id, a '0' is sent to proceed.
            resp = console.sendAndRecv("0", 4000, ENTER_KEY_TYPE_PATTERN);
        }

        // Each input step offers both the rejection and the next prompt as replies, so the code
        // can tell which one arrived and stop on the rejection.
        resp = console.sendAndRecv(keyType, 4000, INVALID_KEY_TYPE_PATTERN, ENTER_KEY_SCHEME_PATTERN);
        if (INVALID_KEY_TYPE_PATTERN.matcher(resp).matches())
        {
            throw new HsmConsoleException("Invalid key type: " + keyType);
        }

        final String keyScheme = KEY_SCHEME_CHARS.get(keyLength);
        resp = console.sendAndRecv(keyScheme, 4000, INVALID_KEY_SCHEME_PATTERN, ENTER_COMPONENT_PATTERN);
        if (INVALID_KEY_SCHEME_PATTERN.matcher(resp).matches())
        {
            throw new HsmConsoleException("Invalid key scheme: " + keyScheme);
        }

        // The rejection is tested first and thrown on before the result is parsed.
        resp =
            console.sendAndRecv(clearComponent, 4000, RESULT_PATTERN, INVALID_COMPONENT_PATTERN);
        if (INVALID_COMPONENT_PATTERN.matcher(resp).matches())
        {
            throw new HsmConsoleException("Invalid clear key component");
        }
        Matcher m = RESULT_PATTERN.matcher(resp);
        // matches() must run before group() is read, since Matcher.group throws
        // IllegalStateException without a successful match.
        m.matches();
        encryptedKey = m.group(ENCRYPTED_KEY_GROUP);
        checkValue = m.group(CHECK_VALUE_GROUP);

        return UserRequestStatus.OK;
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
