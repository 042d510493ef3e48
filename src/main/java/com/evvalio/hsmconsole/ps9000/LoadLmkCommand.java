/*
 * Drives the HSM console dialogue that loads an LMK component set from smart cards, pairing each
 * console prompt with a Swing dialog. processCommand sends "LK" and repeats it until the HSM stops
 * refusing for lack of secure mode. It then selects id 0, answers the comments prompt and an
 * optional erase prompt, and collects a card PIN for each component until the HSM reports check
 * digits. After the last component it sends "N", shows the returned details for acceptance, and
 * answers Y or N. Every helper that throws UserCancelledException unwinds to a single catch that
 * returns USER_CANCELLED.
 */
package com.evvalio.hsmconsole.ps9000;

import com.evvalio.hsmconsole.HsmConsoleException;
import com.evvalio.hsmconsole.UserRequestStatus;

import java.awt.BorderLayout;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

class LoadLmkCommand extends PS9000ConsoleCommand
{
	private static final Logger log = Logger.getLogger(LoadLmkCommand.class);
	
	/**
	 * Every pattern here is used with matches() and DOTALL, so the leading and trailing ".*" let
	 * the prompt text sit anywhere in a multi-line response.
	 */
	private final Pattern NOT_IN_SECURE_MODE_PATTERN =
			Pattern.compile(
			   ".*Command only allowed from secure.*",
			   Pattern.DOTALL);

	private final Pattern ENTER_COMMENTS_PATTERN =
			Pattern.compile(
			   ".*Enter comments:.*",
			   Pattern.DOTALL);	
	
	private final Pattern ENTER_CARD_ENTER_PIN_PATTERN =
			Pattern.compile(
			   ".*Insert card and enter PIN:.*",
			   Pattern.DOTALL);	
	
	private final Pattern ERASE_LMK_PATTERN =
			Pattern.compile(
			   ".*LMK in selected location must be erased before proceeding\\..*Erase LMK\\? \\[Y/N\\]:.*",
			   Pattern.DOTALL);	
	
	private final Pattern NO_CARD_PATTERN =
			Pattern.compile(
			   ".*Card not formatted or card inserted incorrectly.*Try again\\? \\[Y/N\\]:.*",
			   Pattern.DOTALL);	

	private final Pattern WRONG_PIN_PATTERN =
			Pattern.compile(
			   ".*; re-enter:.*",
			   Pattern.DOTALL);	
	
	/**
	 * Group 1 captures the hex check value. For "Check: 1A2B" followed later by "Load more
	 * components? [Y/N]:" it yields "1A2B". Because of "*" the group can also be empty.
	 */
	private final Pattern LMK_LOADED_PATTERN =
			Pattern.compile(
			   ".*Check: ([A-Fa-f0-9]*).*Load more components\\? \\[Y/N\\]:.*",
			   Pattern.DOTALL);		
	
	/**
	 * Group 1 runs from "Check:" up to, but not including, "Confirm Details"; that text is what
	 * confirmDetails shows the user.
	 */
	private final Pattern SUCCESS_PATTERN =
			Pattern.compile(
			   ".*(Check: [A-Fa-f0-9]*.*)Confirm Details\\? \\[Y/N\\].*",
			   Pattern.DOTALL);		
	
	/**
	 * The group's greedy ".*" takes everything after "Invalid key -" to the end of the response,
	 * and the trailing ".*" then matches empty.
	 */
	private final Pattern INVALID_KEY_PATTERN =
			Pattern.compile(
			   ".*(Invalid key \\-.*).*",
			   Pattern.DOTALL);
	
	private final Pattern FINAL_MESSAGE_PATTERN =
			Pattern.compile(
			   ".*Use the LO command to load LMKs into key change storage\\..*",
			   Pattern.DOTALL);	
	
	
	private final JFrame ui;
	/**
	 * Built once in the constructor and reused for every PIN submission.
	 */
	private final JDialog pleaseWaitDialog;

	LoadLmkCommand(JFrame ui, IConsoleSendAndRecv console)
	{
		super(console);

		this.ui = ui;
		
		JPanel p = new JPanel();
		p.add(new JLabel("Please wait while LMK component set is loaded..."));
		
		// The dialog is non-modal (false), so setVisible(true) returns at once and the blocking
		// console call can run while it shows.
		pleaseWaitDialog = new JDialog(ui, "Please Wait...", false);
		pleaseWaitDialog.setSize(350, 150);
		pleaseWaitDialog.getContentPane().setLayout(new BorderLayout());
		pleaseWaitDialog.getContentPane().add(p, BorderLayout.CENTER);
		pleaseWaitDialog.setLocationRelativeTo(ui);
	}

	@Override
	protected UserRequestStatus processCommand() throws HsmConsoleException, IOException
	{
		try
		{
			// We loop here until we get something other than the standard "Not in secure mode" response.
			String resp;
			
			boolean inSecureMode;
			do
			{
				resp = console.newSendAndRecv("LK", 2000L, ENTER_LMK_PATTERN, NOT_IN_SECURE_MODE_PATTERN);
				// Only the refusal text counts as not in secure mode. Any other response,
				// including one matching neither pattern, leaves the loop. After the user clicks
				// OK, "LK" is sent again.
				inSecureMode = !NOT_IN_SECURE_MODE_PATTERN.matcher(resp).matches();
				if (!inSecureMode)
					enterSecureMode();
				
			}
			while (!inSecureMode);
			
			// Select LMK id 0, then answer the comments prompt with the local date/time.
			console.sendAndRecv("0", 2000L, ENTER_COMMENTS_PATTERN);
			
			String comments = makeComments();
			
			// After the comments the HSM either asks to erase an existing LMK or goes straight to
			// the card prompt, so both are expected.
			resp = console.sendAndRecv(comments, 2000L, ERASE_LMK_PATTERN, ENTER_CARD_ENTER_PIN_PATTERN);
			
			// Answering Y erases the LMK already in the slot, which the HSM requires before
			// loading.
			if (ERASE_LMK_PATTERN.matcher(resp).matches())
				console.sendAndRecv("Y", 2000L, ENTER_CARD_ENTER_PIN_PATTERN);
		
			boolean loadMoreComponents;
			do
			{
				
				String checkDigits = null;
				
				// Repeats until a response matches LMK_LOADED_PATTERN. A response matching none of
				// the three patterns sends nothing back and asks the user for the PIN again.
				while (checkDigits == null)
				{
					String pin = enterCardEnterPIN();
					try
					{
						// The finally block hides the wait dialog even when the console call
						// throws.
						pleaseWaitDialog.setVisible(true);
						// This call passes 30000L where the other steps pass 2000L.
						resp = console.sendAndRecv(pin, 30000L, LMK_LOADED_PATTERN, NO_CARD_PATTERN, WRONG_PIN_PATTERN);
					}
					finally
					{
						pleaseWaitDialog.setVisible(false);
					}
					
					Matcher m = LMK_LOADED_PATTERN.matcher(resp);
					
					if (m.matches())
					{
						checkDigits = m.group(1);
						// The continue goes to the loop test, which now fails because checkDigits
						// is non-null, even when the captured group is empty.
						continue;
					}
					
					if (NO_CARD_PATTERN.matcher(resp).matches())
					{
						badCard();
						// Answering Y to "Try again?" returns the HSM to the card and PIN prompt.
						console.sendAndRecv("Y", 2000L, ENTER_CARD_ENTER_PIN_PATTERN);
						continue;
					}
					
					// The HSM is already asking to "re-enter", so nothing is sent here. If the
					// user agrees, the loop asks for a new PIN.
					if (WRONG_PIN_PATTERN.matcher(resp).matches())
					{
						wrongPin();
					}					
					
				}
				
				// Both No and Cancel return false, which ends component loading.
				loadMoreComponents = askLoadMoreComponents(checkDigits);
				
				if (loadMoreComponents)
					console.sendAndRecv("Y", 2000L, ENTER_CARD_ENTER_PIN_PATTERN);
			}
			while (loadMoreComponents);
			
			// This "N" answers "Load more components?". The HSM then shows either the details to
			// confirm or an invalid-key error.
			resp = console.sendAndRecv("N", 2000L, SUCCESS_PATTERN, INVALID_KEY_PATTERN);
			
			Matcher m = SUCCESS_PATTERN.matcher(resp);
			
			if (m.matches())
			{
				String details = m.group(1);
				boolean ok = confirmDetails(details);
				if (ok)
				{
					// Y accepts the LMKs, and the call waits for the closing message about the LO
					// command.
					console.sendAndRecv("Y", 2000L, FINAL_MESSAGE_PATTERN);
					displaySuccessMessage();
				}
				else
				{
					// Rejecting returns the HSM to the LMK id prompt. cancel() is then called and
					// the user is warned that no LMKs are loaded.
					console.sendAndRecv("N", 2000L, ENTER_LMK_PATTERN);
					console.cancel();
					warnLmksErased();
					return UserRequestStatus.USER_CANCELLED;
				}
					
			}
			else
			{
				m = INVALID_KEY_PATTERN.matcher(resp);
				// matches() must run before group(1) can be read. Its boolean result is not
				// checked.
				m.matches();
				String errMsg = m.group(1);
				invalidData(errMsg);
			}
		}
		catch (UserCancelledException x)
		{
			log.debug("User cancelled");
			return UserRequestStatus.USER_CANCELLED;
		}
		
		return UserRequestStatus.OK;
	}

	/**
	 * Only CANCEL_OPTION throws. On any other answer the caller's loop sends "LK" again.
	 */
	private void enterSecureMode() throws UserCancelledException
	{
		String msg = "To perform this operation the HSM must be in the Secure state.\n";
		msg += "The two physical keys on the front panel of the HSM must be turned as follows:\n\n";
		msg += "Turn the Left key clockwise as far as it will go.\n";
		msg += "Turn the Right key anticlockwise as far as it will go.\n\n";
		msg += "When you have done this, click OK...";
		
		int option = JOptionPane.showConfirmDialog(ui, msg, "Secure Mode Required", JOptionPane.OK_CANCEL_OPTION);
	
		if (option == JOptionPane.CANCEL_OPTION)
			throw new UserCancelledException();
	}

	/**
	 * The PIN is returned as typed. Any answer other than OK throws UserCancelledException.
	 */
	private String enterCardEnterPIN() throws UserCancelledException
	{
		final JTextField pinTextField = new JPasswordField();

		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(new JLabel("Insert smart card containing the LMK component set."));
		panel.add(new JLabel(" "));
		panel.add(new JLabel("Enter card PIN:"));
		panel.add(pinTextField);
		
		final int option = JOptionPane.showConfirmDialog(ui, panel, "Insert card and enter PIN", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
	
		if (option != JOptionPane.OK_OPTION)
			throw new UserCancelledException();
		
		return pinTextField.getText();
	}
	
	/**
	 * Returns true only for Yes. The caller then sends Y to ask the HSM for another component.
	 */
	private boolean askLoadMoreComponents(String checkDigits)
	{
		String msg = "The component has been loaded.\n";
		msg += "Check value: " + checkDigits + "\n\n";
		msg += "Do you wish to load any more components?";

		int option = JOptionPane.showConfirmDialog(ui, msg, "Secure Mode Required", JOptionPane.YES_NO_CANCEL_OPTION);
	
		return option == JOptionPane.YES_OPTION;
	}	
	
	/**
	 * Only Yes counts as acceptance. No, Cancel and closing the dialog all lead to rejecting the
	 * LMKs.
	 */
	private boolean confirmDetails(String details)
	{
		String msg = "The LMKs have been loaded.\n\n";
		msg += "Confirm:\n";
		msg += details +"\n\n";
		msg += "Accept the LMKs?";

		int option = JOptionPane.showConfirmDialog(ui, msg, "Confirm Accept LMKs", JOptionPane.YES_NO_CANCEL_OPTION);
	
		return option == JOptionPane.YES_OPTION;
	}		
	
	private void invalidData(String details)
	{
		String msg = "The LMKs could not be loaded.\n\n";
		msg += "Error message from HSM:\n";
		msg += details;

		JOptionPane.showMessageDialog(ui, msg, "Loading LMKs Failed", JOptionPane.ERROR_MESSAGE);
	}	
	
	/**
	 * Any answer other than Yes cancels the whole load.
	 */
	private void badCard() throws UserCancelledException
	{
		String msg = "Card is not inserted or is not a valid card.\n\nTry again?";

		int option = JOptionPane.showConfirmDialog(ui, msg, "Bad/Missing Card", JOptionPane.YES_NO_CANCEL_OPTION);
	
		if (option != JOptionPane.YES_OPTION)
			throw new UserCancelledException();
	}
	private void wrongPin() throws UserCancelledException
	{
		String msg = "That PIN was wrong.\n\nTry again?";

		int option = JOptionPane.showConfirmDialog(ui, msg, "Wrong PIN", JOptionPane.YES_NO_CANCEL_OPTION);
	
		if (option != JOptionPane.YES_OPTION)
			throw new UserCancelledException();
	}

	/**
	 * Formats the current time as day, abbreviated month name in the default locale, four-digit
	 * year and 24-hour time, joined by dots. The result is appended to a fixed prefix.
	 */
	private String makeComments()
	{
		DateFormat df = new SimpleDateFormat("dd.MMM.yyyy HH:mm:ss");
		
		String dateStr = df.format(new Date());
		
		return "LMKs loaded on " + dateStr;
	}
	
	private void warnLmksErased()
	{
		String msg = "The HSM has no LMKs loaded..\n";		

		JOptionPane.showMessageDialog(ui, msg, "Loading LMKs Cancelled", JOptionPane.ERROR_MESSAGE);		
	}
	
	private void displaySuccessMessage()
	{
		JOptionPane.showMessageDialog(ui, "LMKs loaded successfully.", "Success", JOptionPane.INFORMATION_MESSAGE);	
	}
	
	/**
	 * A checked exception used only to unwind from nested dialogs to processCommand's catch.
	 */
	private class UserCancelledException extends Exception {}	

	
}
