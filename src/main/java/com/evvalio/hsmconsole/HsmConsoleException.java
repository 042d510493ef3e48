package com.evvalio.hsmconsole;

/**
 * Represents an exception in the HSM console.
 */
@SuppressWarnings("serial")
public class HsmConsoleException extends Exception {

    /**
     * Carries only a message; no cause is chained.
     */
    public HsmConsoleException(String message) {
        super(message);
    }
}
