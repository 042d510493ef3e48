/*
 * Forms a ZMK on the HSM from encrypted components supplied at construction, using the "D"
 * command. The dialogue tolerates optional prompts: a smartcard question is answered N, and a
 * component-count prompt is answered with the array length after it is checked against the range
 * the HSM prints. The HSM then asks for components by number, each answered from the array, until
 * a reply carries the encrypted ZMK and check value. These are wrapped with the caller's id in an
 * EncryptedZMK for getEncryptedZmk, which returns null until processCommand succeeds.
 */
package com.evvalio.hsmconsole.ps9000;

import com.evvalio.hsmconsole.EncryptedZMK;
import com.evvalio.hsmconsole.HsmConsoleException;
import com.evvalio.hsmconsole.UserRequestStatus;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

class FormZmkFromEncryptedComponentsCommand extends PS9000ConsoleCommand
{
    private final static Logger log = Logger.getLogger(FormZmkFromEncryptedComponentsCommand.class);
    private final Pattern INPUT_FROM_SMARTCARDS_PATTERN =
        Pattern.compile(".*Input components from smartcards\\? \\[Y/N\\]:.*", Pattern.DOTALL);
    /**
     * Groups 1 and 2 are the lowest and highest component counts the HSM accepts; "[2-9]" gives 2
     * and 9.
     */
    private final Pattern NUMBER_OF_COMPONENTS_PATTERN =
        Pattern.compile(".*Enter number of components \\[([0-9]+)\\-([0-9]+)\\]:.*",
            Pattern.DOTALL);
    private final static int MIN_COMPONENTS_GROUP = 1;
    private final static int MAX_COMPONENTS_GROUP = 2;
    /**
     * Group 1 is the 1-based number of the component wanted.
     */
    private final Pattern ENTER_COMPONENT_PATTERN =
        Pattern.compile(".*Enter encrypted component ([0-9]+):.*", Pattern.DOTALL);
    private final static int COMPONENT_NUMBER_GROUP = 1;
    private final Pattern INVALID_COMPONENT_PATTERN =
        Pattern.compile(".*Data invalid; please re-enter:.*",
            Pattern.DOTALL);
    private final Pattern PARITY_ERROR_PATTERN =
        Pattern.compile(".*Component parity error; re-enter component:.*",
            Pattern.DOTALL);
    private final Pattern IDENTICAL_COMPONENTS_PATTERN =
        Pattern.compile(".*WARNING: Components are identical.*",
            Pattern.DOTALL);
    /**
     * Group 1 is the encrypted ZMK, at least 32 hex digits or spaces; group 2 is the check value,
     * at least 16.
     */
    private final Pattern SUCCESS_PATTERN =
        Pattern.compile(".*Encrypted ZMK: ([A-Fa-f0-9 ]{32,})\\s*Key check value: ([A-Fa-f0-9 ]{16,}).*",
            Pattern.DOTALL);
    private final static int ENCRYPTED_ZMK_GROUP = 1;
    private final static int ZMK_CHECK_VALUE_GROUP = 2;
    /**
     * Stored only to label the resulting EncryptedZMK; it is not sent to the HSM.
     */
    private final String id;
    private final String[] encryptedZmkComponents;
    private EncryptedZMK encryptedZmk;


    FormZmkFromEncryptedComponentsCommand(final IConsoleSendAndRecv console, final String id, final String[] encryptedZmkComponents)
    {
        super(console);
        this.id = id;
        this.encryptedZmkComponents = encryptedZmkComponents;
    }

    @Override
    protected UserRequestStatus processCommand() throws HsmConsoleException, IOException
    {
        // Any of the three prompts may come first, so all are accepted, and the later steps test
        // which one arrived.
        String resp = console.newSendAndRecv("D", 4000, INPUT_FROM_SMARTCARDS_PATTERN, NUMBER_OF_COMPONENTS_PATTERN,
            ENTER_COMPONENT_PATTERN);

        Matcher m = INPUT_FROM_SMARTCARDS_PATTERN.matcher(resp);
        if (m.matches())
        {
            // Send 'N' to tell the HSM we're not sending in from smartcards.
            resp = console.sendAndRecv("N", 4000, NUMBER_OF_COMPONENTS_PATTERN, ENTER_COMPONENT_PATTERN);
        }
        
        m = NUMBER_OF_COMPONENTS_PATTERN.matcher(resp);
        if (m.matches())
        {
            // The HSM wants to know how many components are in the ZMK.  Check if we've got the number needed.
            final String minNumStr = m.group(MIN_COMPONENTS_GROUP);
            final String maxNumStr = m.group(MAX_COMPONENTS_GROUP);
            final int minNum = Integer.parseInt(minNumStr);
            final int maxNum = Integer.parseInt(maxNumStr);

            // With a range of 2-9, a one-element array fails here and a ten-element array fails
            // the next check.
            if (encryptedZmkComponents.length < minNum)
            {
                throw new HsmConsoleException("The HSM needs to encrypt a minimum of " + minNum + " components, but we only have " +
                    encryptedZmkComponents.length + " components.");
            }

            if (encryptedZmkComponents.length > maxNum)
            {
                throw new HsmConsoleException("The HSM can encrypt a maximum of " + maxNum + " components, but we have " +
                    encryptedZmkComponents.length + " components.");
            }

            // Send in the number of components in the ZMK.
            resp = console.sendAndRecv(Integer.toString(encryptedZmkComponents.length), 4000, ENTER_COMPONENT_PATTERN);
        }

        // The HSM will keep prompting for components until it gets the success message.
        while (!SUCCESS_PATTERN.matcher(resp).matches())
        {
            m = ENTER_COMPONENT_PATTERN.matcher(resp);

            if (m.matches())
            {
                final String componentNumStr = m.group(COMPONENT_NUMBER_GROUP);
                final int componentNum = Integer.parseInt(componentNumStr);
                // Converts the HSM's 1-based number to an array index: a request for component 2
                // sends encryptedZmkComponents[1], and 0 or a number past the array's length is
                // rejected.
                final int componentIdx = componentNum - 1;
                
                if (componentIdx < 0 || componentIdx >= encryptedZmkComponents.length)
                {
                    throw new HsmConsoleException("The HSM has requested component " + componentNumStr + " but we don't have such a component to encrypt.");
                }

                final String componentStr = encryptedZmkComponents[componentIdx];

                // Send in the requested component.
                resp = console.sendAndRecv(componentStr, 4000, ENTER_COMPONENT_PATTERN, INVALID_COMPONENT_PATTERN,
                        PARITY_ERROR_PATTERN, IDENTICAL_COMPONENTS_PATTERN, SUCCESS_PATTERN);

                // Each of the three HSM rejections aborts the command and no component is re-sent;
                // any other reply, such as the next prompt or the success text, goes back to the
                // loop test.
                final String componentDesc = "Encrypted ZMK Component " + componentNum;
                if (INVALID_COMPONENT_PATTERN.matcher(resp).matches())
                {
                    throw new HsmConsoleException(componentDesc + " is invalid: " + componentStr);
                }
                else if (PARITY_ERROR_PATTERN.matcher(resp).matches())
                {
                    throw new HsmConsoleException(componentDesc + " has a parity error.  This usually means the component is badly encrypted.  Component: " +
                        componentStr);
                }
                else if (IDENTICAL_COMPONENTS_PATTERN.matcher(resp).matches())
                {
                    throw new HsmConsoleException(componentDesc + " is identical to one of the previous components: " +
                        componentStr);
                }
            }
        }
        // If we got to here, encrypted ZMK was successfully formed.  We'll grab the encrypted ZMK and its check value from resp.
        m = SUCCESS_PATTERN.matcher(resp);
        // matches() must run before the groups are read, since Matcher.group throws
        // IllegalStateException without a successful match.
        m.matches();
        final String encryptedZmkStr = m.group(ENCRYPTED_ZMK_GROUP);
        final String zmkCheckValueStr = m.group(ZMK_CHECK_VALUE_GROUP);

        encryptedZmk = new EncryptedZMK(id, encryptedZmkStr, zmkCheckValueStr);

        return UserRequestStatus.OK;
    }

    public EncryptedZMK getEncryptedZmk()
    {
        return encryptedZmk;
    }
}
