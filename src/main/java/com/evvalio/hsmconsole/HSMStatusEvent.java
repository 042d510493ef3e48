package com.evvalio.hsmconsole;

/**
 * Describes the status of the HSM's console, including whether it is online, authorised
 * and secure or not.  Comprises a 3-bit integer.  Offline = bit 0 (online when clear),
 * authorised = bit 1 and secure = bit 2.
 *
 */
public class HSMStatusEvent {

    /**
     * OFFLINE is inverted: a set bit 0 means offline, so isOnline tests that it is clear.
     */
    public static final int OFFLINE = 1;
    public static final int AUTHORISED = 1 << 1;
    public static final int SECURE = 1 << 2;

    private int status;

    public HSMStatusEvent(int status) {
        this.status = status;
    }

    /**
     * Returns the status of the HSM in its encoded 3-bit integer format.  Suitable
     * for logging.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Returns whether the HSM is online or not.
     */
    public boolean isOnline() {
        return (status & OFFLINE) == 0;
    }

    /**
     * Returns true if the HSM is authorised and false otherwise.
     */
    public boolean isAuthorised() {
        return (status & AUTHORISED) != 0;
    }

    /**
     * Returns whether the HSM is secure or not.
     */
    public boolean isSecure() {
        return (status & SECURE) != 0;
    }

    /**
     * Builds parts in secure, authorised, online order; for example 7 gives "Secure & Authorised &
     * Offline" and 0 gives "Online".
     */
    public static String getStatusDescription(int status) {
        String description = "";
        String separator = "";
        if ((status & SECURE) != 0) {
            description = "Secure";
            separator = " & ";
        }
        if ((status & AUTHORISED) != 0) {
            description += separator;
            description += "Authorised";
            separator = " & ";
        }
        // Always appended because an online or offline word always follows.
        description += separator;
        if ((status & OFFLINE) != 0) {
            description += "Offline";
        } else {
            description += "Online";
        }
        return description;
    }
}
