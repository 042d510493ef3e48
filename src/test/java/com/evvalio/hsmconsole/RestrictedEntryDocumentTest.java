/*
 * Checks that RestrictedEntryDocument accepts text made only of its allowed characters, up to an
 * optional maximum length, and drops as a whole any insertion that breaks either rule.
 */
package com.evvalio.hsmconsole;

import static org.junit.Assert.assertEquals;

import javax.swing.JTextField;

import org.junit.Test;

public class RestrictedEntryDocumentTest {

   @Test
   public void textFieldTakesOnlyAllowedCharacters() {
      JTextField field = new JTextField(new RestrictedEntryDocument("0123456789"), "", 4);
      field.replaceSelection("1234");
      assertEquals("1234", field.getText());
   }

   @Test
   public void insertionWithOneCharacterNotAllowedIsDroppedWhole() throws Exception {
      RestrictedEntryDocument doc = new RestrictedEntryDocument("0123456789");
      doc.insertString(0, "12", null);
      // "3a4" holds one letter, so none of it is inserted, not even 3 and 4.
      doc.insertString(2, "3a4", null);
      assertEquals("12", doc.getText(0, doc.getLength()));
   }

   @Test
   public void insertionPastMaxLenIsDroppedWhole() throws Exception {
      RestrictedEntryDocument doc = new RestrictedEntryDocument("0123456789", 4);
      doc.insertString(0, "123", null);
      // 123 plus 45 would make 5 characters against the limit of 4, so both are dropped; a single
      // 4 then fits exactly.
      doc.insertString(3, "45", null);
      assertEquals("123", doc.getText(0, doc.getLength()));
      doc.insertString(3, "4", null);
      assertEquals("1234", doc.getText(0, doc.getLength()));
   }
}
