/*
 * Drives the HSM console dialogue that loads an old LMK component set from smart cards, prompting
 * the user through Swing dialogs at each step. processCommand sends "LO", repeats it until secure
 * mode is reached, and selects id 0. If the HSM answers that the activity is not authorised, it
 * stops with FAILED. Otherwise it sends a timestamped comment and collects card PINs per component
 * until check digits appear. It then sends "N" and asks the user to accept the reported LMK id and
 * scheme. Two private exceptions carry cancellation and the authorisation failure to catch blocks
 * that map them to a returned status.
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

class LoadOldLmkCommand extends PS9000ConsoleCommand
{
	private static final Logger log = Logger.getLogger(LoadOldLmkCommand.class);
	
	private final Pattern NOT_IN_SECURE_MODE_PATTERN =
			Pattern.compile(
			   ".*Command only allowed from secure.*",
			   Pattern.DOTALL);

	/**
	 * Matched against the reply to the LMK id selection, where it signals the HSM is not in the
	 * authorised state.
	 */
	private final Pattern NOT_IN_AUTH_STATE_PATTERN =
			Pattern.compile(
			   ".*Activity not authorised\\..*",
			   Pattern.DOTALL);
	
	private final Pattern ENTER_COMMENTS_PATTERN =
			Pattern.compile(
			   ".*Enter comments:.*",
			   Pattern.DOTALL);	
	
	private final Pattern ENTER_CARD_ENTER_PIN_PATTERN =
			Pattern.compile(
			   ".*Insert card and enter PIN:.*",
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
	 * Group 1 captures the hex check value. The value may be empty because "*" allows zero digits.
	 */
	private final Pattern LMK_LOADED_PATTERN =
			Pattern.compile(
			   ".*Check: ([A-Fa-f0-9]*).*Load more components\\? \\[Y/N\\]:.*",
			   Pattern.DOTALL);		
	
	/**
	 * Group 1 spans from "LMK id:" through the key scheme line up to "Confirm Details", and is
	 * shown to the user for acceptance.
	 */
	private final Pattern SUCCESS_PATTERN =
			Pattern.compile(
			   ".*(LMK id:.*LMK key scheme:.*)Confirm Details\\? \\[Y/N\\]:.*",
			   Pattern.DOTALL);		
	
	/**
	 * The group runs from "Invalid key -" to the end of the response, because its greedy ".*"
	 * leaves the trailing ".*" nothing to match.
	 */
	private final Pattern INVALID_KEY_PATTERN =
			Pattern.compile(
			   ".*(Invalid key \\-.*).*",
			   Pattern.DOTALL);
	
	
	private final JFrame ui;
	private final JDialog pleaseWaitDialog;

	LoadOldLmkCommand(JFrame ui, IConsoleSendAndRecv console)
	{
		super(console);

		this.ui = ui;
		
		JPanel p = new JPanel();
		p.add(new JLabel("Please wait while LMK component set is loaded..."));
		
		// Non-modal, so showing it does not block the console call that follows.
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
			String resp;
			
			// We loop here until we get something other than the standard "Not in secure mode" response.
			boolean inSecureMode;
			do
			{
				resp = console.newSendAndRecv("LO", 2000L, ENTER_LMK_PATTERN, NOT_IN_SECURE_MODE_PATTERN);
				// Any response other than the secure-mode refusal ends the loop, even one matching
				// neither pattern.
				inSecureMode = !NOT_IN_SECURE_MODE_PATTERN.matcher(resp).matches();
				if (!inSecureMode)
					enterSecureMode();
				
			}
			while (!inSecureMode);
			
			// Select LMK id 0, then answer the comments prompt with the local date/time.
			resp = console.sendAndRecv("0", 2000L, ENTER_COMMENTS_PATTERN, NOT_IN_AUTH_STATE_PATTERN);
			
			// The throw skips the rest of the flow. Its catch shows an error and returns FAILED.
			if (NOT_IN_AUTH_STATE_PATTERN.matcher(resp).matches())
				throw new NotInAuthStateException();
			
			String comments = makeComments();
			
			// Here the comments are followed directly by the card prompt, with no erase step.
			console.sendAndRecv(comments, 2000L, ENTER_CARD_ENTER_PIN_PATTERN);
			
			boolean loadMoreComponents;
			do
			{
				String checkDigits = null;
				
				// Loops until the HSM reports check digits. A bad card sends Y to retry, and a
				// wrong PIN sends nothing because the HSM already asks to re-enter.
				while (checkDigits == null)
				{
					String pin = enterCardEnterPIN();
					try
					{
						// Shown only for the long call and hidden in finally, even if the call
						// throws.
						pleaseWaitDialog.setVisible(true);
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
						continue;
					}
					
					if (NO_CARD_PATTERN.matcher(resp).matches())
					{
						// Returns only if the user chose Yes; otherwise the load is cancelled.
						badCard();
						console.sendAndRecv("Y", 2000L, ENTER_CARD_ENTER_PIN_PATTERN);
						continue;
					}
					
					if (WRONG_PIN_PATTERN.matcher(resp).matches())
					{
						wrongPin();
					}					
					
				}
				
				// Only Yes continues. No and Cancel move on to the final "N".
				loadMoreComponents = askLoadMoreComponents(checkDigits);
				
				if (loadMoreComponents)
					console.sendAndRecv("Y", 2000L, ENTER_CARD_ENTER_PIN_PATTERN);
			}
			while (loadMoreComponents);
			
			// "N" declines further components. The HSM replies with either the details or an
			// invalid-key error.
			resp = console.sendAndRecv("N", 2000L, SUCCESS_PATTERN, INVALID_KEY_PATTERN);
			
			Matcher m = SUCCESS_PATTERN.matcher(resp);
			
			if (m.matches())
			{
				String details = m.group(1);
				boolean ok = confirmDetails(details);
				if (ok)
				{
					// This call passes no expected pattern, unlike the other sendAndRecv calls
					// here.
					console.sendAndRecv("Y");
					displaySuccessMessage();
				}
				else
				{
					// Rejection waits for the LMK id prompt, then calls cancel() and returns
					// USER_CANCELLED without a further dialog.
					console.sendAndRecv("N", 2000L, ENTER_LMK_PATTERN);
					console.cancel();
					return UserRequestStatus.USER_CANCELLED;
				}
			}
			else
			{
				m = INVALID_KEY_PATTERN.matcher(resp);
				// Must run so that group(1) is available. Its result is not checked.
				m.matches();
				String errMsg = m.group(1);
				invalidData(errMsg);
			}
		}
		catch (NotInAuthStateException x)
		{
			displayNotInAuthState();
			return UserRequestStatus.FAILED;
		}
		catch (UserCancelledException x)
		{
			log.debug("User cancelled");
			return UserRequestStatus.USER_CANCELLED;
		}
		
		return UserRequestStatus.OK;
	}

	/**
	 * Throws only on CANCEL_OPTION, so any other answer makes the caller resend "LO".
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
	 * Any answer other than OK throws UserCancelledException; otherwise the typed PIN is returned.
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
	
	private boolean askLoadMoreComponents(String checkDigits)
	{
		String msg = "The component has been loaded.\n";
		msg += "Check value: " + checkDigits + "\n\n";
		msg += "Do you wish to load any more components?";

		int option = JOptionPane.showConfirmDialog(ui, msg, "Secure Mode Required", JOptionPane.YES_NO_CANCEL_OPTION);
	
		return option == JOptionPane.YES_OPTION;
	}	
	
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
	 * Local date and time, using the default-locale month abbreviation and a 24-hour clock, after
	 * a fixed prefix.
	 */
	private String makeComments()
	{
		DateFormat df = new SimpleDateFormat("dd.MMM.yyyy HH:mm:ss");
		
		String dateStr = df.format(new Date());
		
		return "Old LMKs loaded: " + dateStr;
	}
	
	private void displayNotInAuthState()
	{
		JOptionPane.showMessageDialog(ui, "The HSM is not in the authorised state.", "Authorised State required", JOptionPane.ERROR_MESSAGE);	
	}
	
	private void displaySuccessMessage()
	{
		JOptionPane.showMessageDialog(ui, "LMKs loaded successfully.", "Success", JOptionPane.INFORMATION_MESSAGE);	
	}
	
	private class UserCancelledException extends Exception {}	
	/**
	 * Thrown only when the authorisation refusal is seen, and caught at the end of processCommand.
	 */
	private class NotInAuthStateException extends Exception {}
	
}
