package com.evvalio.hsmconsole;

/**
 * A ZMKComponent consists of 3 strings. The clear ZMK, the key encrypted by the LMK and
 * the key check value (KCV).
 */
public class ZMKComponent{

    private final String clearZMK;
    private final String encryptedZMK;
    private final String keyCheckValue;


    /**
     * New ZMK component from the string Parameters.
     * @param clearZMK - clear string of text
     * @param encryptedZMK
     * @param keyCheckValue
     */
    public ZMKComponent(String clearZMK, String encryptedZMK, String keyCheckValue) {
        this.clearZMK = clearZMK;
        this.encryptedZMK = encryptedZMK;
        this.keyCheckValue = keyCheckValue;
    }

    public String getClearZMK() {
        return clearZMK;
    }

    public String getEncryptedZMK() {
        return encryptedZMK;
    }

    /**
     * Returns the key check value.
     */
    public String getkeyCV() {
        return keyCheckValue;
    }
}
