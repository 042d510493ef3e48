/*
 * Holds an encrypted ZMK with its key check value and key ID, all set once in the constructor with
 * no setters, and serves them through the HsmKey getters with the key type fixed as "ZMK".
 */
package com.evvalio.hsmconsole;

/**
 * Represents an encrypted ZMK together with its key check value and key ID.
 */
public class EncryptedZMK implements HsmKey {

    private String keyID;
    private String encryptedZMK;
    private String keyCheckValue;

    public EncryptedZMK(String id, String encryptedZMK, String keyCheckValue) {
        keyID = id;
        this.encryptedZMK = encryptedZMK;
        this.keyCheckValue = keyCheckValue;
    }

    public String getZMK() {
        return encryptedZMK;
    }

    public String getKeyCV() {
        return keyCheckValue;
    }

    /**
     * Leaves out the key ID and prints the encrypted key and check value on two lines.
     */
    public String toString() {
        return new StringBuilder()
        		.append("Encrypted ZMK: ").append(encryptedZMK).append("\n")
        		.append("Key check value: ").append(keyCheckValue)
        		.toString();
    }

	public String getKeyID() {
		return keyID;
	}

	public String getKeyType() {
		return "ZMK";
	}
}
