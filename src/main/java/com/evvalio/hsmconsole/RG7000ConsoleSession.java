package com.evvalio.hsmconsole;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Implements the command set for Thales model RG7000 in console mode
 */
class RG7000ConsoleSession extends HsmConsoleSession {

    private final static Logger log = Logger.getLogger(RG7000ConsoleSession.class);

    /**
     *
     * @param comPort port to communicate with HSM
     * @throws java.util.TooManyListenersException
     * @throws java.io.IOException
     */
    protected RG7000ConsoleSession(SerialPort comPort)
            throws TooManyListenersException, IOException {
        super(comPort);
    }

    /**
     * Log in
     * @param user Component providing interaction with user
     * @throws HsmConsoleException
     */
    @Override
    public void enterAuthorisedState(HsmConsoleUserInteraction user)
            throws HsmConsoleException {
        //send a to request authorised state
        try {
            out.writeBytes("a\r");
            out.flush();
            // The state machine runs from AUTHORISED_OFFICER_1 under the lock on hsmResponse, so no
            // other reader takes the console lines meanwhile; AUTHORISED_COMPLETE or
            // AUTHORISED_FAILED ends the loop.
            synchronized (hsmResponse) {
                int state = AUTHORISED_OFFICER_1,
                        token;
                while (state < AUTHORISED_COMPLETE) {
                    String data = getData();
                    StreamTokenizer st = new StreamTokenizer(new StringReader(data));
                    // Digits are made word characters, along with space and '*', so a prompt such
                    // as "FIRST OFFICER" or a PIN line comes back as one TT_WORD token rather than
                    // numbers and separate words.
                    st.ordinaryChars('0', '9');
                    st.wordChars('0', '9');
                    st.wordChars(' ', ' ');
                    st.wordChars('*', '*');
                    token = st.nextToken();
                    //alphabetic; skip over it
                    if (token == StreamTokenizer.TT_WORD) {
                        // The first word token is skipped, and the loop stops at the next word; a
                        // line of one word is taken as it is.
                        String onlyWord = st.sval;
                        do {
                            token = st.nextToken();
                        } //continue to second alphabetic
                        while (token != StreamTokenizer.TT_WORD && token != StreamTokenizer.TT_EOF);
                        if (token == StreamTokenizer.TT_EOF)
                            st.sval = onlyWord;

                        if (st.sval.equals("FIRST OFFICER") || st.sval.equals("SECOND OFFICER")) {
                            if (st.sval.equals("SECOND OFFICER")) {
                                state = AUTHORISED_OFFICER_2;
                            }
                            //read next numeric in PIN
                            do {
                                if ((token = st.nextToken()) == StreamTokenizer.TT_EOF)
                                    cancelConsoleAction("Invalid response: " + data);
                            } while (token != StreamTokenizer.TT_WORD);
                            // The third argument is true only while still on the first officer, so
                            // getPin can tell the two officers apart.
                            if (!getPin(st.sval, user, AUTHORISED_OFFICER_1 == state)) {
                                state = AUTHORISED_FAILED;
                            }
                        } else {
                            // A bare card prompt keeps the current officer state, so the same
                            // officer may be asked again on the next pass.
                            if (st.sval.equals("INSERT CARD AND ENTER PIN")) {
                                if (!getPin(st.sval, user, AUTHORISED_OFFICER_1 == state)) {
                                    state = AUTHORISED_FAILED;
                                }
                            } else {
                                if (st.sval.equals("AUTHORISED")) {
                                    state = AUTHORISED_COMPLETE;
                                } else {
                                    if (st.sval.equals("NOT AUTHORISED")) {
                                        throw new HsmConsoleException("Not authorised");
                                    } else {
                                        // Any prompt not recognised here is handed to
                                        // cancelConsoleAction with the HSM text.
                                        cancelConsoleAction(st.sval);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException ioX) {
            throw new HsmConsoleException(ioX.getMessage());
        }
    }
    //cancel the authorised state

    /**
     * Log out
     * @throws HsmConsoleException
     */
    @Override
    public void cancelAuthorisedState()
            throws HsmConsoleException {
        try {
            out.writeBytes("c\r");
            out.flush();
            // Reads and discards the HSM reply so it is not left for the next command to pick up.
            getData();
        } catch (IOException x) {
            throw new HsmConsoleException(x.getMessage());
        }
    }
    //Issue the V command

    /**
     * Gets the check value of the LMK
     * @return check value as a string
     * @throws HsmConsoleException
     */
    @Override
    public String getMasterKeyCheckValue(long timeout)
            throws HsmConsoleException {
        String mkcv = null;
        try {
            out.writeBytes("V\r");
            out.flush();
            // The first line is the echo of "V", so a second read is needed to reach the check
            // value.
            getData(timeout); //ignore the echo
            String resp = getData(timeout).trim(); //look for the CHECK:
            int cvIdx = resp.indexOf("CHECK: ");
            if (cvIdx != -1) {
                //CHECK: should be end of resp yet enter anyway
                mkcv = resp.substring(cvIdx + 7);
            }
        } catch (IOException ioX) {
            throw new HsmConsoleException(ioX.getMessage());
        }
        return mkcv;
    }

    /**
     * Starts the sequence of instructions to generate and export a new LMK onto smartcards.
     * @param user Handles user interaction via displayed messages and displays what is returned
     * from the HSM.
     * @return The state of the request
     * @throws HsmConsoleException
     */
    public UserRequestStatus generateExportLMK(HsmConsoleUserInteraction user)
            throws HsmConsoleException {
        boolean userCancelled = false;
        // LMK generation needs the HSM in the state from getHsmStateForLMKFunctions; when online,
        // the operator is asked to change it first and may cancel.
        if (isOnline()) {
            userCancelled = user.waitForStatusChange(getHsmStateForLMKFunctions(), getSetHSMOfflineMessage());
        }
        if (userCancelled) {
            return UserRequestStatus.USER_CANCELLED;
        }
        try {
            int token;
            out.writeBytes("GK\r");
            out.flush();
            String generateKeyResponse = getData();

            StreamTokenizer st = new StreamTokenizer(new StringReader(generateKeyResponse));
            st.ordinaryChars('0', '9');
            st.wordChars('0', '9');
            st.wordChars(' ', ' ');
            // Punctuation in the HSM question, such as ';', '?', brackets and '/', is made part of
            // the word so the whole prompt reaches the user as one string.
            st.wordChars(';', ';');
            st.wordChars('?', '?');
            st.wordChars('[', ']');
            st.wordChars('/', '/');
            token = st.nextToken();
            while (token != StreamTokenizer.TT_WORD) {
                token = st.nextToken();
            }
            if (st.sval.equals("GK")) {
                token = st.nextToken();
                // This test runs before the question is shown, so an HSM that refuses the command
                // raises an exception and the operator sees no question.
                if (st.sval.equals("FUNCTION UNDEFINED OR NOT ALLOWED")) {
                    throw new HsmConsoleException(st.sval);
                }
                //confirm the HSM's query with the user
                if (user.userQuery(st.sval)) {
                    out.writeBytes("Y\r");
                    out.flush();
                } else {
                    out.writeBytes("N\r");
                    out.flush();
                    getData();
                    return UserRequestStatus.FAILED;

                }
                String lmkQuery = getData();
                st = new StreamTokenizer(new StringReader(lmkQuery));
                st.ordinaryChars('0', '9');
                st.wordChars('0', '9');
                st.wordChars(' ', ' ');
                token = st.nextToken();
                // The HSM may echo the "Y" just sent ahead of its next message.
                if (st.sval.equals("Y")) { // skip the echoed answer
                    token = st.nextToken();
                }
                user.waitForMessage(st.sval);
                // the operator should set a toggle switch to gen key
                do {
                    lmkQuery = getData();
                    user.waitForMessage(lmkQuery);
                } while (!lmkQuery.equals("SET BYPASS SWITCH TO THE LEFT;"));
                lmkQuery = getData(); //CHOOSE  1-9:
                st = new StreamTokenizer(new StringReader(lmkQuery));
                st.ordinaryChars('0', '9');
                st.wordChars('0', '9');
                st.wordChars(' ', ' ');
                st.wordChars(':', ':');

                do {
                    token = st.nextToken();
                } while (st.sval == null);

                int compSet = 0;
                // Numbers outside 1 to 9 ask again, while text that does not parse ends the whole
                // operation with FAILED.
                while (compSet < 1 || compSet > 9) {
                    String componentSet = user.getData("LMK component set [1-9]", false);
                    try {
                        compSet = Integer.parseInt(componentSet);
                    } catch (Throwable r) {
                        cancelConsoleAction("Invalid entry, Generate and export master key terminated");
                        return UserRequestStatus.FAILED;
                    }
                }
                out.writeBytes(compSet + "\r");
                out.flush();
                String secretValueA = null,
                        secretValueB = null,
                        secretValueC = null;
                lmkQuery = getData();
                // Only the length is checked here (16, 16 and 8 characters); any check on the
                // characters is left to the entry dialog and the HSM.
                while (secretValueA == null || secretValueA.length() != 16) {
                    secretValueA = user.getData("Enter secret value A (16 hexadecimal chars)", true, true);
                    if (secretValueA == null) {
                        cancelConsoleAction("Generate and export master key terminated by user");
                    }
                }
                out.writeBytes(secretValueA + "\r");
                out.flush();
                lmkQuery = getData();
                while (secretValueB == null || secretValueB.length() != 16) {
                    secretValueB = user.getData("Enter secret value B (16 hexadecimal chars)", true, true);
                    if (secretValueB == null) {
                        cancelConsoleAction("Generate and export master key terminated by user");
                    }
                }
                out.writeBytes(secretValueB + "\r");
                out.flush();
                lmkQuery = getData();
                while (secretValueC == null || secretValueC.length() != 8) {
                    secretValueC = user.getData("Enter secret value C (8 decimal chars)", true, true);
                    if (secretValueC == null) {
                        cancelConsoleAction("Generate and export master key terminated by user");
                    }
                }
                out.writeBytes(secretValueC + "\r");
                out.flush();
                lmkQuery = getData();
                //get the first card from the user
                boolean makeAnotherCopy = false;
                boolean retry = false;
                String cardPin;
                while (true) {
                    cardPin = user.getData("Insert blank card and enter PIN", true, true);
                    // cancelConsoleAction is expected to leave this method; otherwise retry keeps
                    // its last value and a null PIN would be written.
                    if (cardPin == null) {
                        cancelConsoleAction("Generate and export master key terminated by user");
                    } else {
                        // Only a 4-character PIN is sent; any other length asks for the card and
                        // PIN again.
                        retry = cardPin.length() != 4;
                    }
                    if (!retry) {
                        out.writeBytes(cardPin + "\r");
                        out.flush();
                        lmkQuery = getData();
                        String warning = null;
                        if (lmkQuery.contains("WARNING")) {
                            warning = lmkQuery.substring(lmkQuery.indexOf("WARNING"));
                        }
                        boolean writeData = true;
                        // A blank card gives no warning and goes straight on to writing keys; of
                        // the warnings, only the exact overwrite prompt leads on to writing keys.
                        if (warning != null && warning.equals("WARNING - CARD CONTAINS LMK SET; OVERWRITE? [Y/N]:")) {
                            if (user.userQuery("WARNING - CARD CONTAINS LMK SET; OVERWRITE?")) {
                                out.writeBytes("Y\r");
                                out.flush();
                                lmkQuery = getData();
                            } else {
                                out.writeBytes("N\r");
                                out.flush();
                                getData();
                                return UserRequestStatus.FAILED;
                            }
                        } else if (warning != null) {
                            writeData = false;
                        }
                        int pos;
                        if (writeData) {
                            do {
                                pos = lmkQuery.indexOf("ING KEYS");
                                if (pos != -1) {
                                    // Backs up 5 characters, or to the start, so a word ending
                                    // in "ING KEYS" is shown whole.
                                    lmkQuery = lmkQuery.substring(Math.max(pos - 5, 0));
                                }
                                user.waitForMessage(lmkQuery);
                                lmkQuery = getData();
                            } while (!lmkQuery.contains("COMPLETE"));
                            pos = lmkQuery.indexOf("CHECK:");
                            // Shows "CHECK:" and the 20 characters after it, 26 in all; the reply
                            // must be at least that long past the label.
                            user.informationMessage(lmkQuery.substring(pos, pos + 26));
                            //we have the lmk hash let see if the user wants to make another copy
                            if (user.userQuery("Make another copy?")) {
                                makeAnotherCopy = true;
                                // "Y" keeps the loop going to write the same component set onto
                                // another card.
                                out.writeBytes("Y\r");// make another copy from the same compoent set
                            } else {
                                makeAnotherCopy = false;
                                out.writeBytes("N\r");
                            }
                            out.flush();
                            lmkQuery = getData();   // read to the end of the operation
                        }
                        if (!makeAnotherCopy) {
                            break;
                        }
                    }
                }
            } else {
                throw new HsmConsoleException("Invalid response from HSM (expected echo of GK): " + st.sval);
            }
        } catch (IOException ioX) {
            throw new HsmConsoleException(ioX.getMessage());
        }
        return UserRequestStatus.OK;
    }

    /**
     * Issues the LK command
     */
    @Override
    public void loadLMK(HsmConsoleUserInteraction user)
            throws HsmConsoleException {
        if (isOnline()) {
            if (user.waitForStatusChange(getHsmStateForLMKFunctions(), getSetHSMOfflineMessage())) {
                cancelConsoleAction("Operation cancelled");
            }
        }
        try {
            int token;
            //Send <BREAK> into the echo loop,
            out.writeByte(0x03);
            out.flush();
            getData(1000L);
            out.writeBytes("LK\r");
            out.flush();
            String loadKeyResponse = getData();

            StreamTokenizer st = new StreamTokenizer(new StringReader(loadKeyResponse));
            st.ordinaryChars('0', '9');
            st.wordChars('0', '9');
            st.wordChars(' ', ' ');
            st.wordChars(';', ';');
            st.wordChars('?', '?');
            st.wordChars('[', ']');
            st.wordChars('/', '/');
            token = st.nextToken();
            while (token != StreamTokenizer.TT_WORD) {
                token = st.nextToken();
            }
            if (!st.sval.equals("LK")) {
                throw new HsmConsoleException("Invalid response from HSM (expected echo of LK): " + st.sval);
            }
            token = st.nextToken();
            if (st.sval.equals("FUNCTION UNDEFINED OR NOT ALLOWED")) {
                throw new HsmConsoleException(st.sval);
            }
            //confirm the HSM's query with the user
            if (!user.userQuery(st.sval)) {
                cancelConsoleAction("Operation cancelled");
            }
            out.writeBytes("Y\r");
            out.flush();
            String lmkQuery = getData();
            st = new StreamTokenizer(new StringReader(lmkQuery));
            st.ordinaryChars('0', '9');
            st.wordChars('0', '9');
            st.wordChars(' ', ' ');
            token = st.nextToken();
            if (st.sval.equals("Y")) { // skip the echoed answer
                token = st.nextToken();
            }
            user.waitForMessage(st.sval);
            // the operator should set a toggle switch
            String setBypassStr = "SET BYPASS SWITCH TO THE LEFT;";
            do {
                lmkQuery = getData();
                // When the bypass prompt comes in the same burst as the next line, the message is
                // held back here and the text after the prompt is handled below.
                if (!lmkQuery.contains(setBypassStr) || lmkQuery.endsWith(setBypassStr)) {
                    user.waitForMessage(lmkQuery);
                }
            } while (!lmkQuery.contains(setBypassStr));

            // Thales appears to skip straight to this command
            // in some versions of firmware and return the lines all in a burst
            // skip to the select components option
            if (lmkQuery.endsWith(setBypassStr)) {
                // next line should be the first option - e.g.
                // 1: LOAD LMK FROM COMPONENTS
                lmkQuery = getData();
            } else {
                // more commonly though, the two lines 
                // (SET BYPASS SWITCH TO THE LEFT; and ...1: LOAD LMK FROM COMPONENTS) 
                // appear in a single burst
                // so find the end of the first line and search for the first option
                lmkQuery = lmkQuery.substring(lmkQuery.indexOf(setBypassStr) + setBypassStr.length());
            }

            st = new StreamTokenizer(new StringReader(lmkQuery));
            // After resetSyntax, every printable character from space to '~' forms a word, so a
            // whole menu line such as "1: LOAD LMK FROM COMPONENTS" becomes one token.
            st.resetSyntax();
            st.wordChars(' ', '~');
            do {
                token = st.nextToken();
            } while (st.sval == null);

            // The line must end with the option text, which may follow its number; anything else
            // skips the component loading but still reports success at the end.
            if (st.sval.endsWith("LOAD LMK FROM COMPONENTS")) {
                boolean loadMoreComponents;
                String pin;
                // we are issuing componet options
                // TODO should check to see if there are any other options (such as from tr31)
                // TODO consider adding some timing info ?
                String loadResponse;
                do {
                    user.informationMessage("Insert LMK smart card.");
                    // A carriage return tells the HSM the card is in; the reply is either a
                    // missing-device error or a PIN prompt.
                    out.writeBytes("\r");
                    out.flush();
                    lmkQuery = getData();
                    // lmkQuery is either DEVICE NOT PRESENT or
                    // "ENTER PIN"

                    if (lmkQuery.contains("DEVICE NOT PRESENT")) {
                        log.debug("The smart card was not inserted");
                        throw new HsmConsoleException("The smart card was not inserted");
                    }
                    if (!lmkQuery.contains("ENTER PIN")) {
                        log.warn("The HSM responded with an error: " + lmkQuery);
                        throw new HsmConsoleException("The HSM responded with an error: " + lmkQuery);
                    }

                    pin = user.getData("Enter pin:", true);
                    boolean recheckPin = true;
                    // The PIN is asked for again on "PIN REJECTED" or "INVALID PIN"; any other
                    // reply takes the loop on to the check value.
                    while (recheckPin) {
                        if (pin == null) // what to do if the user cancelled
                        {
                            cancelConsoleAction("Operation cancelled");
                        }
                        out.writeBytes(pin + "\r");
                        out.flush();
                        loadResponse = getData();
                        if (loadResponse.contains("PIN REJECTED")) {
                            pin = user.getData("That was the wrong pin.  Enter pin again:", true);
                        } else {
                            if (loadResponse.contains("INVALID PIN")) {
                                pin = user.getData("That pin was invalid.  Enter pin again:", true);
                            } else {
                                recheckPin = false;
                            }
                        }
                    }
                    loadResponse = getData();
                    st = new StreamTokenizer(new StringReader(loadResponse));
                    st.ordinaryChars('0', '9');
                    st.wordChars('0', '9');
                    st.wordChars(' ', ' ');
                    st.wordChars(':', ':');
                    do {
                        token = st.nextToken();
                    } while (st.sval != null && st.sval.indexOf("CHECK:") == -1);

                    if (st.sval == null) {
                        log.warn("Invalid response from HSM: " + loadResponse);
                        throw new HsmConsoleException("Invalid response from HSM");
                    }
                    // Offset 6 keeps the space after "CHECK:", so the message reads "LMK Check
                    // value <value>".
                    String check = st.sval.substring(st.sval.indexOf("CHECK: ") + 6);
                    user.informationMessage("LMK Check value" + check);
                    if (user.userQuery("Load more Components?")) {
                        loadMoreComponents = true;
                        out.writeBytes("Y\r");// more compoents follow
                    } else {
                        loadMoreComponents = false;
                        out.writeBytes("N\r");// no more copmoents follow
                    }
                    out.flush();
                    lmkQuery = getData();
                } while (loadMoreComponents);
            }
        } catch (IOException x) {
            throw new HsmConsoleException(x.getMessage());
        }
        // This dialog opens whenever no exception was raised, including when the component menu
        // did not match.
        JOptionPane.showMessageDialog(null, "LMKs loaded successfully.", "Success", JOptionPane.INFORMATION_MESSAGE);
    }

    public void loadOldLMK(HsmConsoleUserInteraction user) throws HsmConsoleException {
        throw new HsmConsoleException("Load Old LMK is not currently implemented for this HSM");
    }

    public void eraseOldLMK(HsmConsoleUserInteraction user) throws HsmConsoleException {
        throw new HsmConsoleException("Erase Old LMK is not currently implemented for this HSM");
    }

    //Position of the sequence of characters that indicate the authorised state of the console
    @Override
    protected int getAuthStateIndex(String hsmStr) {
        // Returns -1 when the console text has no "-AUTH>" marker.
        return hsmStr.lastIndexOf("-AUTH>");
    }

    /**
     * Returns the state required for LMK load/generate operations
     */
    @Override
    protected int getHsmStateForLMKFunctions() {
        // Bit 0 of the status from ThalesHsmPrompt.getHsmStatus is 1 when offline, so LMK
        // functions need the HSM offline, unauthorised and not in secure state.
        return HSMStatusEvent.OFFLINE;
    }

    @Override
    protected String getSetHSMOfflineMessage() {
        return "Set the HSM offline:" + lineSeparator + lineSeparator + " Insert the key in the rear panel," + lineSeparator + " rotate it clockwise a quarter turn " + lineSeparator + " and allow to spring back";
    }
}
