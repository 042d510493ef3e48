/*
 * Holds the HSM prompt patterns and Swing dialogs for loading an LMK component set from a smart
 * card, but processCommand throws HsmConsoleException unconditionally for this HSM type. The
 * helper methods show dialogs on the ui frame. Prompts that the user must pass through (secure
 * mode, bad card, wrong PIN, PIN entry) throw UserCancelledException on refusal. Yes/no questions
 * return a boolean that is true only for Yes. The please-wait dialog is built once in the
 * constructor.
 */
package com.evvalio.hsmconsole.ps9000;

import com.evvalio.hsmconsole.HsmConsoleException;
import com.evvalio.hsmconsole.UserRequestStatus;

import java.awt.BorderLayout;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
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

class GenerateLmkCommand extends PS9000ConsoleCommand
{
	private static final Logger log = Logger.getLogger(GenerateLmkCommand.class);
	private final Pattern NOT_IN_SECURE_MODE_PATTERN = Pattern.compile(".*Command only allowed from secure.*", Pattern.DOTALL);
	private final Pattern ENTER_COMMENTS_PATTERN = Pattern.compile(".*Enter comments:.*", Pattern.DOTALL);
	private final Pattern ENTER_CARD_ENTER_PIN_PATTERN = Pattern.compile(".*Insert card and enter PIN:.*", Pattern.DOTALL);
	private final Pattern ERASE_LMK_PATTERN = Pattern.compile(".*LMK in selected location must be erased before proceeding\\..*Erase LMK\\? \\[Y/N\\]:.*", Pattern.DOTALL);
	private final Pattern NO_CARD_PATTERN = Pattern.compile(".*Card not formatted or card inserted incorrectly.*Try again\\? \\[Y/N\\]:.*", Pattern.DOTALL);
	/**
	 * Matches any prompt containing "; re-enter:", so it is not limited to PIN errors.
	 */
	private final Pattern WRONG_PIN_PATTERN = Pattern.compile(".*; re-enter:.*", Pattern.DOTALL);
	/**
	 * Group 1 captures the hex check value shown after a component is loaded.
	 */
	private final Pattern LMK_LOADED_PATTERN = Pattern.compile(".*Check: ([A-Fa-f0-9]*).*Load more components\\? \\[Y/N\\]:.*", Pattern.DOTALL);
	/**
	 * Group 1 captures everything from "Check:" up to the confirmation question, which is the text
	 * that confirmDetails displays.
	 */
	private final Pattern SUCCESS_PATTERN = Pattern.compile(".*(Check: [A-Fa-f0-9]*.*)Confirm Details\\? \\[Y/N\\].*", Pattern.DOTALL);
	/**
	 * Group 1 captures the HSM's error text from "Invalid key -" onwards, the kind of text
	 * invalidData displays.
	 */
	private final Pattern INVALID_KEY_PATTERN = Pattern.compile(".*(Invalid key \\-.*).*", Pattern.DOTALL);
	private final Pattern FINAL_MESSAGE_PATTERN = Pattern.compile(".*Use the LO command to load LMKs into key change storage\\..*", Pattern.DOTALL);
	private final JFrame ui;
	/**
	 * Created non-modal (the false argument), so showing it would not block the thread that goes
	 * on talking to the HSM.
	 */
	private final JDialog pleaseWaitDialog;
	
	
	/**
	 * Builds the please-wait dialog centred on the frame but does not show it.
	 */
	GenerateLmkCommand(JFrame ui, IConsoleSendAndRecv console)
	{
		super(console);
		this.ui = ui;
		
		JPanel labelPanel = new JPanel();
		
		labelPanel.add(new JLabel("Please wait while LMK component set is loaded..."));
		
		pleaseWaitDialog = new JDialog(ui, "Please Wait...", false);
		
		pleaseWaitDialog.setSize(350, 150);
		pleaseWaitDialog.getContentPane().setLayout(new BorderLayout());
		pleaseWaitDialog.getContentPane().add(labelPanel, BorderLayout.CENTER);
		pleaseWaitDialog.setLocationRelativeTo(ui);
	}
	
	
	@Override
	protected UserRequestStatus processCommand() throws HsmConsoleException, IOException
	{
		throw new HsmConsoleException("Not supported for PS9000 HSMs");
	}


	private void enterSecureMode() throws UserCancelledException
	{
		String msg = "To perform this operation the HSM must be in the Secure state.\n";
		msg += "The two physical keys on the front panel of the HSM must be turned as follows:\n\n";
		msg += "Turn the Left key clockwise as far as it will go.\n";
		msg += "Turn the Right key anticlockwise as far as it will go.\n\n";
		msg += "When you have done this, click OK...";
		int option = JOptionPane.showConfirmDialog(ui, msg, "Secure Mode Required", JOptionPane.OK_CANCEL_OPTION);
		
		// Only the Cancel button raises the exception; OK, or closing the window, returns
		// normally.
		if (option == JOptionPane.CANCEL_OPTION)
		{
			throw new UserCancelledException();
		}
	}


	private String enterCardEnterPIN() throws UserCancelledException
	{
		// A password field is used so the PIN is masked; getText still returns it as a plain
		// String, empty if nothing was typed.
		JTextField pinTextField = new JPasswordField();
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(new JLabel("Insert smart card containing the LMK component set."));
		panel.add(new JLabel(" "));
		panel.add(new JLabel("Enter card PIN:"));
		panel.add(pinTextField);

		int option = JOptionPane.showConfirmDialog(ui, panel, "Insert card and enter PIN", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

		if (option == JOptionPane.CANCEL_OPTION)
		{
			throw new UserCancelledException();
		}
		
		return pinTextField.getText();
	}


	private boolean askLoadMoreComponents(String checkDigits)
	{
		String msg = "The component has been loaded.\n";
		msg += "Check value: " + checkDigits + "\n\n";
		msg += "Do you wish to load any more components?";
		// No, Cancel and closing the window all yield false.
		int option = JOptionPane.showConfirmDialog(ui, msg, "Secure Mode Required", JOptionPane.YES_NO_CANCEL_OPTION);
		return option == JOptionPane.YES_OPTION;
	}
	
	
	private boolean confirmDetails(String details)
	{
		String msg = "The LMKs have been loaded.\n\n";
		msg += "Confirm:\n";
		msg += details + "\n\n";
		msg += "Accept the LMKs?";
		// Anything other than Yes, including Cancel or closing, counts as not accepting.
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
		// Unlike enterSecureMode, No and closing the window also cancel here; only Yes continues.
		if (option != JOptionPane.YES_OPTION)
		{
			throw new UserCancelledException();
		}
	}


	private void wrongPin() throws UserCancelledException
	{
		String msg = "That PIN was wrong.\n\nTry again?";
		int option = JOptionPane.showConfirmDialog(ui, msg, "Wrong PIN", JOptionPane.YES_NO_CANCEL_OPTION);
		if (option != JOptionPane.YES_OPTION)
		{
			throw new UserCancelledException();
		}
	}


	private String makeComments()
	{
		// Produces day, abbreviated month name in the default locale, four-digit year and 24-hour
		// time, separated by dots and a space.
		DateFormat dateFormat = new SimpleDateFormat("dd.MMM.yyyy HH:mm:ss");
		String dateStr = dateFormat.format(new Date());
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
	 * Checked exception used by the dialog helpers to signal that the user abandoned the
	 * operation.
	 */
	private class UserCancelledException extends Exception
	{
		
	}

}
