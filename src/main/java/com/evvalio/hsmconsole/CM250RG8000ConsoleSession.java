package com.evvalio.hsmconsole;

import java.io.EOFException;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.TooManyListenersException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.comm.SerialPort;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Encapsulates the console session for the CM250 and RG8000 HSMs.
 */
class CM250RG8000ConsoleSession extends HsmConsoleSession {
	private static final Logger log = Logger
			.getLogger(CM250RG8000ConsoleSession.class);

	private final boolean rg8000Hsm;

	protected CM250RG8000ConsoleSession(SerialPort comPort, boolean rg8000Hsm)
			throws TooManyListenersException, IOException {
		super(comPort);

		this.rg8000Hsm = rg8000Hsm;
	}

	public void enterAuthorisedState(HsmConsoleUserInteraction user)
			throws HsmConsoleException {
		// Start a new command by aborting any current command.
		startNewCommand();

		try {
			// Attempt to get as many permissions as we need. This way we
			// only have to ask for permissions once
			String permissions = "generate component genprint import export pin audit admin diag misc command";
			out.writeBytes("a " + permissions + "\r");
			out.flush();

			// A state machine processes every word received.
			synchronized (hsmResponse) {
				int state = AUTHORISED_OFFICER_1;
				while (state != AUTHORISED_COMPLETE && state != AUTHORISED_FAILED) {
					String data = getData();

					StreamTokenizer st = new StreamTokenizer(new StringReader(
							data));
					st.ordinaryChars('0', '9');
					st.wordChars('0', '9');
					st.wordChars(' ', ' ');
					st.wordChars('*', '*');

					int token;
					do {
						token = st.nextToken();

						if (token == StreamTokenizer.TT_WORD) {
							String word = st.sval;
							if (word.equals("FIRST OFFICER")) {
								state = AUTHORISED_OFFICER_1;
							} else if (word.equals("SECOND OFFICER")) {
								state = AUTHORISED_OFFICER_2;
							} else if (word.equals("INSERT CARD AND ENTER PIN")
									|| word.equals("RE-ENTER")) {
								boolean isFirstOfficer = state == AUTHORISED_OFFICER_1;
								boolean pinEnteredOk = getPin(word, user,
										isFirstOfficer);
								if (!pinEnteredOk) {
									state = AUTHORISED_FAILED;
								}
							} else if (word.equals("PIN REJECTED BY CARD")) {
								user
										.errorMessage("That PIN was rejected by the card.");
							} else if (word
									.equals("THE FOLLOWING ACTIVITIES ARE AUTHORISED")) {
								// Any other messages before this one are
								// ignored.
								state = AUTHORISED_COMPLETE;
							} else if (word.equals("AUTHORISED")) {
								state = AUTHORISED_COMPLETE;
							} else if ((word.indexOf("NOT AUTHORISED") >= 0)
									|| (word
											.indexOf("NO ACTIVITIES WERE AUTHORISED.") >= 0)) {
								throw new HsmConsoleException(word);
							}
						}
					} while (token != StreamTokenizer.TT_EOF);
				}
			}
		} catch (IOException x) {
			throw new HsmConsoleException(x.getMessage());
		}
	}

	public void cancelAuthorisedState() throws HsmConsoleException {
		// Start a new command by aborting any current command.
		startNewCommand();

		synchronized (hsmResponse) {
			try {
				out.writeBytes("c generate\r");
				out.flush();
				getData();
				out.writeBytes("c component\r");
				out.flush();
				getData();
				out.writeBytes("c genprint\r");
				out.flush();
				getData();
				out.writeBytes("c import\r");
				out.flush();
				getData();
				out.writeBytes("c export\r");
				out.flush();
				getData();
				out.writeBytes("c pin\r");
				out.flush();
				getData();
				out.writeBytes("c audit\r");
				out.flush();
				getData();
				out.writeBytes("c admin\r");
				out.flush();
				getData();
				out.writeBytes("c diag\r");
				out.flush();
				getData();
				out.writeBytes("c misc\r");
				out.flush();
				getData();
				out.writeBytes("c command\r");
				out.flush();
				getData();
			} catch (IOException x) {
				log.warn(x);
				throw new HsmConsoleException(x.getMessage());
			}
		}
	}

	private static final Pattern LMK_CHECK_PATTERN = Pattern
			.compile(".*(?i)check: (?-i)([0-9A-Fa-f\\s]+).*");

	public String getMasterKeyCheckValue(long timeout) throws HsmConsoleException {
		startNewCommand();
		String mkcv = null;
		try {
			out.writeBytes("V\r");
			out.flush();
			String resp = getData(timeout).trim();
			resp = resp.replaceAll("[\\r\\n]", " ");
			Matcher m = LMK_CHECK_PATTERN.matcher(resp);
			if (m.matches()) {
				mkcv = m.group(1);
				mkcv = mkcv.replaceAll("\\s", "");
			}
		} catch (IOException x) {
			log.warn(x);
			throw new HsmConsoleException(x.getMessage());
		}
		return mkcv;
	}

	public UserRequestStatus generateExportLMK(HsmConsoleUserInteraction user)
			throws HsmConsoleException {
		// Start a new command by cancelling any current command.
		startNewCommand();
		HsmResponseInterpreter interpreter = new HsmResponseInterpreter(this);

		// Ensure that the HSM is in the correct state for using the LMK
		// functions.
		boolean userCancelled = user.waitForStatusChange(
				getHsmStateForLMKFunctions(), getSetHSMOfflineMessage());

		if (userCancelled) {
			return UserRequestStatus.USER_CANCELLED;
		}

		boolean okToContinue = true;

		// START LMK GENERATION
		if (okToContinue) {
			resetBuffer();

			try {
				// GK
				out.writeBytes("GK\r");
				out.flush();
				interpreter.refreshData(" ;?[]/19");
				String txt = interpreter.skipTo(new String[] { "ERASE LMKS? [Y/N]",
						"LMK COMPONENT SET [1-9]" });
				if (txt.equals("ERASE LMKS? [Y/N]")) {
					if (user.userQuery(interpreter.getCurrentWord())) {
						out.writeBytes("Y\r");
						out.flush();
						interpreter.refreshData(" ;?[]/19");
						interpreter
								.skipTo(new String[] { "LMK COMPONENT SET [1-9]" });
					} else {
						cancelConsoleAction("User cancelled");
					}
				}

				// Step 1 - Pick a component set number 1-9
				int compSet = 0;
				while (okToContinue && (compSet < 1 || compSet > 9)) {
					String componentSet = user.getData(
							"LMK component set [1-9]", false);
					if (componentSet == null) {
						// user has cancelled so exit
						out.writeBytes("\u0003\r");
						out.flush();
						getData();
						okToContinue = false;
					} else {
						try {
							compSet = Integer.parseInt(componentSet);
						} catch (NumberFormatException x) {
							// invalid component set so don't do anything
							continue;
						}
					}
				}

				if (okToContinue) {
					out.writeBytes(compSet + "\r");
					out.flush();
					interpreter.refreshData(" ,");
					interpreter
							.skipTo(new String[] { "ENTER SECRET VALUE A" });

					// Step 2 - Enter the first secret value
					boolean repeat = true;
					String nextValue = null;
					while (repeat) {
						String value = null;
						while (value == null || value.length() != 16) {
							value = user.getData(
									"Enter secret value A (16 hexadecimal chars)",
									true, true);
							if (value == null)
								cancelConsoleAction("Generate and export master key terminated by user");
						}
						out.writeBytes(value + "\r");
						out.flush();
						interpreter.refreshData(" ;");
						nextValue = interpreter.skipTo(new String[] {
								"ENTER SECRET VALUE B",
								"DATA INVALID; PLEASE RE-ENTER" });
						repeat = nextValue.equals("DATA INVALID; PLEASE RE-ENTER");
					}
				}
				if (okToContinue) {
					// Step 3 - Enter the second secret value
					boolean repeat = true;
					String nextValue = null;
					while (repeat) {
						String value = null;
						while (value == null || value.length() != 16) {
							value = user.getData(
									"Enter secret value B (16 hexadecimal chars)",
									true, true);
							if (value == null)
								cancelConsoleAction("Generate and export master key terminated by user");
						}
						out.writeBytes(value + "\r");
						out.flush();
						interpreter.refreshData(" ;");
						nextValue = interpreter.skipTo(new String[] {
								"ENTER VALUE C",
								"DATA INVALID; PLEASE RE-ENTER" });
						repeat = nextValue.equals("DATA INVALID; PLEASE RE-ENTER");
					}
				}
				if (okToContinue) {
					boolean repeat = true;
					String nextValue = null;
					while (repeat) {
						String value = null;
						while (value == null || value.length() != 8) {
							value = user.getData(
									"Enter secret value C (8 decimal chars)",
									true, true);
							if (value == null)
								cancelConsoleAction("Generate and export master key terminated by user");
						}
						out.writeBytes(value + "\r");
						out.flush();
						interpreter.refreshData(" ;");
						nextValue = interpreter.skipTo(new String[] {
								"INSERT BLANK CARD AND ENTER PIN",
								"DATA INVALID; PLEASE RE-ENTER" });
						repeat = nextValue.equals("DATA INVALID; PLEASE RE-ENTER");
					}
				}
				if (okToContinue) { // Loop around to make more than one copy
					boolean makeAnotherCopy = true;
					while (makeAnotherCopy) {
						// Step 4 - Prompt for a smart card, if none entered,
						// then force the get card process again.
						boolean retry = false;
						String cardPin;
						do {
							// Get a smart card and pin from the user
							cardPin = user.getData(
									"Insert blank card and enter PIN", true,
									true, new RestrictedEntryDocument(
											"0123456789"));
							if (cardPin == null) {
								cancelConsoleAction("Generate and export master key terminated by user");
							} else {
								retry = cardPin.length() != 4;
							}
						} while (retry);

						// Step 5 - Enter the pin into HSM, if there has been a
						// card error, give another
						// chance to retry in case the card was not inserted
						// correctly.
						boolean repeatEnterCard = true;
						String response = null;
						while (repeatEnterCard) {
							out.writeBytes(cardPin + "\r");
							out.flush();

							interpreter.refreshData(" ?[/]:;.*-");
							response = interpreter.skipToStartsWith("*",
									"WARNING", "OVERWRITE LMK SET? [Y/N]",
									"WRITING KEYS");
							// Without the PIN's echo the reply already holds what follows it.
							repeatEnterCard = response.startsWith("*");

							if (response.startsWith("*")) {
								try {
									String rsp = interpreter
											.skipTo(new String[] {
													"INSERT BLANK CARD AND ENTER PIN:",
													"PIN REJECTED BY CARD; RE-ENTER:" });

									if (rsp.equals("INSERT BLANK CARD AND ENTER PIN:")) {
										if (user
												.userQuery("Your card may not be correctly inserted.  Do you wish to try again?")) {
											// Do nothing - another smart card
											// and PIN will be obtained.
										} else {
											cancelConsoleAction("No card inserted");
										}
									} else {
										if (rsp
												.equals("PIN REJECTED BY CARD; RE-ENTER:")) {
											cancelConsoleAction("Incorrect PIN");
										}
									}
								} catch (EOFException x) {
									// We have reached the end of the response
									// meaning that
									// the card was accepted.
									repeatEnterCard = false;
								}
							}
						}

						boolean readReply = response.startsWith("*");
						while (true) {
							if (readReply) {
								interpreter.refreshData(" ?[/]:;.");
								response = interpreter.skipToStartsWith("WARNING",
										"OVERWRITE LMK SET? [Y/N]", "WRITING KEYS",
										"PIN REJECTED BY CARD; RE-ENTER:");
							}
							readReply = true;

							if (response
									.equals("PIN REJECTED BY CARD; RE-ENTER:")) {
								cancelConsoleAction("Incorrect PIN");
							}

							if (response.startsWith("WARNING")
									|| response
											.startsWith("OVERWRITE LMK SET? [Y/N]")) {
								if (user.userQuery(response)) {
									out.writeBytes("Y\r");
									out.flush();
								} else {
									out.writeBytes("N\r");
									getData();
									out.flush();
									okToContinue = false;
									break;
								}
							}

							if (response.startsWith("WRITING")) {
								break;
							}
						}

						if (okToContinue) {
							user.waitForMessage("Writing Keys...");
							interpreter.refreshData(" ?[/]:.");
							interpreter.skipToStartsWith("CHECKING");

							user.waitForMessage("Checking Keys...");
							interpreter.refreshData(" ?[/]:.0123456789");

							user.closeWaitForMessage();

							String checkDigitsStr = interpreter
									.skipToWithin("CHECK:");
							user.informationMessage(checkDigitsStr);

							interpreter
									.skipTo(new String[] { "MAKE ANOTHER COPY? [Y/N]:" });

							if (user.userQuery("Make another copy?")) {
								out.writeBytes("Y\r");
								makeAnotherCopy = true;
							} else {
								out.writeBytes("N\r");
								makeAnotherCopy = false;
							}
							out.flush();
							interpreter.refreshData(" :");
						} else {
							makeAnotherCopy = false;
						}
					} // end while
				} // end if okToContinue
			} // END LMK GENERATION TRY
			catch (EOFException x) {
				log.warn(
						"HSM response could not be interpreted",
						x);
				user.closeWaitForMessage();
				throw new HsmConsoleException(x.getMessage());
			} catch (IOException x) {
				log.warn(
						"I/O Exception whilst communicating with HSM", x);
				user.closeWaitForMessage();
				throw new HsmConsoleException(x.getMessage());
			}
		} // END LMK GENERATION IF OK TO CONTINUE

		return okToContinue ? UserRequestStatus.OK : UserRequestStatus.FAILED;
	}

	/**
	 * Loads the HSM with its master key.
	 * 
	 * @throws HsmConsoleException
	 */
	public void loadLMK(HsmConsoleUserInteraction user)
			throws HsmConsoleException {
		// Start a new command by cancelling any current command.
		startNewCommand();

		// Ensure that the HSM is in the correct state for using the LMK
		// functions.
		boolean userCancelled = user.waitForStatusChange(
				getHsmStateForLMKFunctions(), getSetHSMOfflineMessage());

		if (userCancelled)
			cancelConsoleAction("User cancelled.");

		boolean moreComponents = true;
			// Interpreter to deal with this command.
			HsmResponseInterpreter interpreter = new HsmResponseInterpreter(
					this);

			try {
				out.writeBytes("\u0003\r");
				try {
					Thread.sleep(1000);
				} catch (Exception x) {
				}
				getData();

				out.writeBytes("LK\r");
				out.flush();

				interpreter.refreshData(" ;?[]/19");
				String txt = interpreter.skipTo(new String[] {
						"INSERT CARD AND ENTER PIN", "ERASE LMKS? [Y/N]" });

				// Double check that it is ok to skip this if we are to erase.
				if (txt.equals("ERASE LMKS? [Y/N]")) {
					if (user
							.userQuery("LMKs must be erased before proceeding.  Erase LMKs?")) {
						out.writeBytes("Y\r");
						out.flush();
						interpreter.refreshData(" ;?[]/19");
						interpreter
								.skipTo(new String[] { "INSERT CARD AND ENTER PIN" });
					} else {
						cancelConsoleAction("Load Master Key cancelled by user to prevent erasing existing LMK from HSM.");
					}
				}

				// Keep loading components until the user decides not to continue.
				while (moreComponents) {
				// Do the smart card dance.
				boolean repeat = true;
				String response;
				while (repeat) {
					// Step 1 - Prompt for a smart card, if none entered, then
					// force the get card process again.
					// This loop is here in case a card fails part way through
					// e.g. if the wrong card is inserted.
					boolean retry = false;
					String cardPin;
					do {
						// Get a smart card and pin from the user
						cardPin = user.getData(
								"Insert card and enter PIN", true, false,
								new RestrictedEntryDocument("0123456789", 4));
						if (cardPin == null) {
							cancelConsoleAction("Load Master Key terminated by user");
						} else {
							retry = cardPin.length() != 4;
						}
					} while (retry);

					// Enter the pin into HSM.
					out.writeBytes(cardPin + "\r");
					out.flush();

					interpreter.refreshData(" ;?[]/0123456789");

					txt = interpreter
							.skipTo(
									false,
									new String[] { "****",
											"INVALID PIN; RE-ENTER",
											"PIN REJECTED BY CARD; RE-ENTER",
											"LMK CHECK",
											"INSERT CARD AND ENTER PIN" });
					if (txt == null) {
						user
								.waitForMessage("Please wait while key is loaded...");
						interpreter.refreshData(" ;?[]/0123456789");
						user.closeWaitForMessage();
						txt = interpreter.skipTo(new String[] {
								"INVALID PIN; RE-ENTER", "LMK CHECK",
								"INSERT CARD AND ENTER PIN",
								"PIN REJECTED BY CARD; RE-ENTER" });
					}

					// See what the user needs to do next.
					response = txt;
					repeat = !response.equals("LMK CHECK");
				}

				// Get the check digits.
				interpreter.skipToNextWord();
				String checkDigits = interpreter.getCurrentWord();
				user.informationMessage("LMK Check value: " + checkDigits);

				interpreter.skipTo(new String[] { "LOAD MORE COMPONENTS? [Y/N]" });
				if (user.userQuery("Load more Components?")) {
					out.writeBytes("Y\r");
					moreComponents = true;
				} else {
					out.writeBytes("N\r");
					moreComponents = false;
				}
				out.flush();
				getData();
				}
			} catch (IOException x) {
				log.warn("Failed to load LMK", x);
				user.closeWaitForMessage();
				throw new HsmConsoleException(x.getMessage());
			}

		JOptionPane.showMessageDialog(null, "LMKs loaded successfully.",
				"Success", JOptionPane.INFORMATION_MESSAGE);

	}

	public void loadOldLMK(HsmConsoleUserInteraction user) throws HsmConsoleException {
		throw new HsmConsoleException(
				"Load Old LMK is not currently implemented for this HSM");
	}
	
	public void eraseOldLMK(HsmConsoleUserInteraction user) throws HsmConsoleException {
		throw new HsmConsoleException(
				"Erase Old LMK is not currently implemented for this HSM");
	}
	
	protected int getAuthStateIndex(String hsmStr) {
		int pos1 = hsmStr.lastIndexOf("-AUTH[");
		int pos2 = hsmStr.lastIndexOf("]>");
		int retIdx;

		if (pos1 >= 0 && pos2 > pos1) {
			retIdx = pos1;
		} else {
			retIdx = hsmStr.lastIndexOf("-AUTH>");
		}
		return retIdx;
	}

	protected int getHsmStateForLMKFunctions() {
		// The 'Secure' state.
		return HSMStatusEvent.SECURE;
	}

	protected String getSetHSMOfflineMessage() {
		StringBuffer buff = new StringBuffer(200);
		buff.append("Put the HSM in the 'Secure' state:").append(lineSeparator);
		buff.append(lineSeparator);
		if (rg8000Hsm) {
			buff.append("Insert both keys into the front panel.").append(
					lineSeparator);
			buff.append("Unlock both locks by turning the left hand").append(
					lineSeparator);
			buff.append("key clockwise and the right hand key").append(
					lineSeparator);
			buff.append("anti-clockwise as far as they will go.").append(
					lineSeparator);
			buff.append("Leave the keys in these positions.").append(
					lineSeparator);
		} else {
			buff.append("Insert the key into the front panel,").append(
					lineSeparator);
			buff.append("push the key inwards and turn the").append(
					lineSeparator);
			buff.append("key anti-clockwise.  Leave the key").append(
					lineSeparator);
			buff.append("in this position.").append(lineSeparator);
		}
		return buff.toString();
	}

	/**
	 * Performs all the actions necessary to start a new command. This is used
	 * to prevent any sequence problems.
	 * 
	 * @throws HsmConsoleException
	 *             if a problem arises.
	 */
	private void startNewCommand() throws HsmConsoleException {
		try {
			resetBuffer();
			out.writeBytes("\u0003\r");
			out.flush();
			getData(1000);
			resetBuffer();
		} catch (IOException x) {
			log.warn(x);
			throw new HsmConsoleException(x.getMessage());
		}
	}
}
