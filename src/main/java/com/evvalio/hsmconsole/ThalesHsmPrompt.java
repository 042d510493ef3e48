package com.evvalio.hsmconsole;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for parsing the HSM prompt, which derives the HSM state and the current CA 
 */
public class ThalesHsmPrompt {
    //Extracts fields from Thales HSM prompt, whether ONLINE or OFFLINE; 
    //or secure state when loading LMK; and whether authorised (with current CA).
    private static final Pattern PROMPT_PATTERN = Pattern.compile(".*\\n(ONLINE|OFFLINE|SECURE)(-AUTH(\\[([0-9]*)\\])?)?>", Pattern.DOTALL);
    
    private final boolean promptFound; //did pattern match?
    private final boolean online;      //are we online?
    private final boolean authorised;  //are we authorised?
    private final boolean secure;      //are we ready for LMK functions?
    private final String authCode;     //what number CA are we?

    public ThalesHsmPrompt(String hsmResponse) {
        // The text is upper-cased first, so any case of the state word matches; DOTALL lets ".*"
        // take all earlier lines, and the prompt must be the very end of the text after a newline.
        Matcher m = PROMPT_PATTERN.matcher(hsmResponse.toUpperCase()); //mainly for SECURE
        promptFound = m.matches();
        if (promptFound) {
            String onlineStr = m.group(1);
            online = onlineStr.equals("ONLINE");
            secure = onlineStr.equals("SECURE");
            String authStr = m.group(2);
            authorised = authStr != null;
            // The officer number is only present in a form such as "ONLINE-AUTH[1]>"; a bare
            // "-AUTH>" sets authorised with a null code.
            authCode = m.group(4);
        } else {
            online = secure = authorised = false;
            authCode = null;
        }
    }

    /**
     * 
     * @return <code>True</code> if the prompt was found and interpreted successfully.
     * (For instance, the response has not yet arrived followed by the prompt)
     * Returns <code>False</code> if the value of the other fields should not be relied upon.
     */
    public boolean isPromptFound() {
        return promptFound;
    }
    
    /**
     * 
     * @return <code>True</code> if the Thales HSM is online
     */
    public boolean isOnline() {
        return online;
    }

    public boolean isAuthorised() {
        return authorised;
    }

    /**
     * 
     * @return <code>True</code> if secure state entered (for loading the LMK)
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * 
     * @return If logged in, returns the Authorising Officer number (null otherwise).
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * 
     * @return Integer containing bitwise encoding of Thales HSM status.
     */
    public int getHsmStatus() {
        // Bits: 1 means offline (so set for SECURE as well), 2 authorised, 4 secure; for example
        // "OFFLINE-AUTH>" gives 3 and "SECURE>" gives 5.
        int hsmStatus = 0;
        if (authorised) {
            hsmStatus |= HSMStatusEvent.AUTHORISED;
        }
        if (secure) {
            hsmStatus |= HSMStatusEvent.SECURE;
        }
        if (!online) {
            hsmStatus |= HSMStatusEvent.OFFLINE;
        }
        return hsmStatus;
    }
}
