/*
 * Deletes the old LMK held in key change storage through the HSM's "DO" command, with Swing
 * dialogs guiding the operator. processCommand repeats the command while the HSM refuses it for
 * not being in the secure state, asking the operator each time to turn the front-panel keys. It
 * then sends LMK id 0 and either reports that nothing is stored or shows the stored entry for
 * confirmation before sending Y. Dialog refusals throw the private UserCancelledException, which
 * processCommand turns into USER_CANCELLED, while console errors propagate to the caller.
 */
package com.evvalio.hsmconsole.ps9000;

import com.evvalio.hsmconsole.HsmConsoleException;
import com.evvalio.hsmconsole.UserRequestStatus;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

class EraseOldLmkCommand extends PS9000ConsoleCommand
{
    private final static Logger log = Logger.getLogger(EraseOldLmkCommand.class);
    private final Pattern NOT_IN_SECURE_MODE_PATTERN =
        Pattern.compile(".*Command only allowed from secure.*", Pattern.DOTALL);
    /**
     * Group 1 captures the storage entry text up to the confirmation prompt, and that text is
     * shown to the operator.
     */
    private final Pattern LMK_PRESENT_PATTERN =
        Pattern.compile(".*(Key change storage table entry:.*)Confirm LMK deletion \\[Y/N\\]:.*",
            Pattern.DOTALL);
    private final Pattern NO_LMK_PRESENT_PATTERN =
        Pattern.compile(".*No LMK loaded in key change storage at id ([0-9]+).*",
            Pattern.DOTALL);
    private final Pattern SUCCESS_PATTERN =
        Pattern.compile(".*LMK deleted from key change storage.*", Pattern.DOTALL);
    private final JFrame ui;

    EraseOldLmkCommand(final JFrame ui, final IConsoleSendAndRecv console)
    {
        super(console);
        this.ui = ui;
    }

    @Override
    protected UserRequestStatus processCommand() throws HsmConsoleException, IOException
    {
        UserRequestStatus status;

        try
        {
            boolean inSecureMode;
            String resp;
            // Each pass re-sends DO; the loop ends only when the reply is not the secure-mode
            // refusal, or when the operator's Cancel throws out of it.
            do
            {
                resp = console.newSendAndRecv("DO", 2000, ENTER_LMK_PATTERN, NOT_IN_SECURE_MODE_PATTERN);

                inSecureMode = !NOT_IN_SECURE_MODE_PATTERN.matcher(resp).matches();

                if (!inSecureMode)
                {
                    // Ask the user to put the HSM in secure mode, then retry.
                    enterSecureMode();
                }
            }
            while (!inSecureMode);

            // Enter LMK id 0.
            resp = console.sendAndRecv("0", 2000, LMK_PRESENT_PATTERN, NO_LMK_PRESENT_PATTERN);

            if (NO_LMK_PRESENT_PATTERN.matcher(resp).matches())
            {
                // No old LMKs are loaded.
                displayNoLmk();
            }
            else
            {
                Matcher m = LMK_PRESENT_PATTERN.matcher(resp);
                m.matches();
                // Display this in the 'ARE YOU SURE?' message.
                final String details = m.group(1);

                // A refusal here throws before Y is sent, so the command ends as cancelled with no
                // deletion request sent.
                confirmDetails(details);

                // Send 'Y' to go ahead and erase the old LMK(s).
                resp = console.sendAndRecv("Y", 2000, SUCCESS_PATTERN);

                // If we reach here, the delete succeeded.
                displaySuccessMessage();
            }

            status = UserRequestStatus.OK;
        }
        catch (final UserCancelledException x)
        {
            log.debug("User cancelled");
            status = UserRequestStatus.USER_CANCELLED;
        }

        return status;
    }

    private void enterSecureMode() throws UserCancelledException
    {
        String msg = "To perform this operation the HSM must be in the Secure state.\n";
        msg += "The two physical keys on the front panel of the HSM must be turned as follows:\n\n";
        msg += "Turn the Left key clockwise as far as it will go.\n";
        msg += "Turn the Right key anticlockwise as far as it will go.\n\n";
        msg += "When you have done this, click OK...";
        final int option = JOptionPane.showConfirmDialog(ui, msg, "Secure Mode Required", JOptionPane.OK_CANCEL_OPTION);
        // Only the Cancel button counts as a refusal; OK or any other result lets the loop re-send
        // DO.
        if (option == JOptionPane.CANCEL_OPTION)
        {
            throw new UserCancelledException();
        }
    }

    private void confirmDetails(final String details) throws UserCancelledException
    {
        String msg = "The old LMK will be deleted.\n\n";
        msg += "Confirm:\n";
        msg += (details + "\n\n");
        msg += "Accept the LMKs?";
        final int option =
            JOptionPane.showConfirmDialog(ui, msg, "Confirm Delete LMKs", JOptionPane.YES_NO_CANCEL_OPTION);
        // Any answer but Yes, including No and Cancel, is treated as a cancellation.
        if (option != JOptionPane.YES_OPTION)
        {
            throw new UserCancelledException();
        }
    }

    private void displayNoLmk()
    {
        JOptionPane.showMessageDialog(ui, "No Old LMKs are loaded.", "No Old LMKs Present", JOptionPane.ERROR_MESSAGE);
    }

    private void displaySuccessMessage()
    {
        JOptionPane.showMessageDialog(ui, "Old LMKs deleted successfully.", "Success", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Checked exception used only to carry an operator refusal from the dialog helpers up to
     * processCommand's catch.
     */
    private class UserCancelledException extends Exception
    {
    }
}
