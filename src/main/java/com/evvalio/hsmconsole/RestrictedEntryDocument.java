package com.evvalio.hsmconsole;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A PlainDocument with a filter on valid characters.
 * Can be used to limit the characters that can be entered into a text control.
 */
public class RestrictedEntryDocument extends PlainDocument {

    /**
     * Marker for maxLen; any other negative value would block every insert.
     */
    private final static int NO_LIMIT = -1;
    private final String allowedChars;
    private final int maxLen;

    /**
     * 
     * @param allowedChars String containing the allowed characters.
     * @param maxLen Maximum length of field - NO_LIMIT (-1) means no maximum
     */
    public RestrictedEntryDocument(String allowedChars, int maxLen) {
        super();
        this.allowedChars = allowedChars;
        this.maxLen = maxLen;
    }

    /**
     * 
     * @param allowedChars String containing the allowed characters.
     */
    public RestrictedEntryDocument(String allowedChars) {
        this(allowedChars, NO_LIMIT);
    }

    /**
     * The insert is taken whole or dropped whole: one bad character or a result longer than maxLen
     * drops the entire string, with no error.
     */
    @Override
    /**
     * Intercepts new strings being added, to ensure they consist of valid characters.
     */
    public void insertString(int offset, String strToInsert, AttributeSet attributeSet)
            throws BadLocationException {
        boolean lengthOk = true;
        if (maxLen != NO_LIMIT) {
            lengthOk = this.getLength() + strToInsert.length() <= maxLen;
        }
        boolean charactersOk = true;
        if (lengthOk) {
            for (char c : strToInsert.toCharArray()) {
                // Each character must appear in allowedChars; an empty string passes.
                charactersOk &= allowedChars.indexOf(c) != -1;
            }
        }
        if (lengthOk && charactersOk) {
            super.insertString(offset, strToInsert, attributeSet);
        }
    }
}
