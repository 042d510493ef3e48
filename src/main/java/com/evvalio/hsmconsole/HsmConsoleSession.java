/*
 * Drives an HSM's text console over a serial port: it types command keystrokes and parses the
 * echoed screen text into key components and status flags. The serial event thread (serialEvent)
 * collects bytes until a prompt appears. It strips the prompt to set the online, secure and
 * authorised flags, stores the remaining text in the single-slot hsmResponse buffer and wakes any
 * waiters. Command methods send keystrokes and call getData, which blocks on that buffer and
 * empties it. Multi-step commands hold the hsmResponse lock across all their exchanges and read
 * one response per numbered state, which works because wait releases the lock. Subclasses chosen
 * by getInstance supply model-specific parts such as the authorised prompt, authorisation and LMK
 * loading.
 */
package com.evvalio.hsmconsole;

import com.evvalio.hsmconsole.ps9000.PS9000ConsoleSession;
import com.evvalio.securecrypto.HsmType;
import com.evvalio.securecrypto.RefinedKeyUsage;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

public abstract class HsmConsoleSession implements SerialPortEventListener,
      IHsmConsoleSession {
   private static final Logger log = Logger
         .getLogger(HsmConsoleSession.class);

   /**
    * Word positions in the reply to the f command, counted from 0 for the command echo;
    * generateKeyComponent's parseState moves through them one word at a time.
    */
   private static final int ZMK_COMP_CHECK_COMMAND = 0;
   private static final int ZMK_CLEAR_DESCRIPTION = 1;
   private static final int ZMK_CLEAR_VALUE = 2;
   private static final int ZMK_ENC_DESCRIPTION = 3;
   private static final int ZMK_ENC_VALUE = 4;
   private static final int ZMK_KCV_DESCRIPTION = 5;
   private static final int ZMK_KCV_VALUE = 6;
   /**
    * States for formZMKfromEncryptedComponents, whose loop runs from ZMK_FROM_SC_QUERY to
    * ZMK_GET_RESULT by increment, so these four values must stay consecutive.
    */
   private static final int ZMK_FROM_SC_QUERY = 10;
   private static final int ZMK_NUMBER_COMPS_QUERY = 11;
   private static final int ZMK_ENTER_COMP = 12;
   private static final int ZMK_GET_RESULT = 13;
   protected static final int AUTHORISED_OFFICER_1 = 20;
   protected static final int AUTHORISED_OFFICER_1_PIN = 21;
   protected static final int AUTHORISED_OFFICER_2 = 22;
   protected static final int AUTHORISED_OFFICER_2_PIN = 23;
   protected static final int AUTHORISED_COMPLETE = 24;
   protected static final int AUTHORISED_FAILED = 25;
   /**
    * States for encryptClearKeyComponent; the loop ends once the state reaches
    * CLEAR_ZMK_GET_RESULT, so a normal exchange reads two responses.
    */
   private static final int CLEAR_ZMK_GET_COMMAND = 30;
   private static final int CLEAR_ZMK_GET_COMPONENT = 31;
   private static final int CLEAR_ZMK_GET_RESULT = 32;
   /**
    * Sentinel that ends the generateKeyComponent loop as soon as a fixed label does not match.
    */
   private static final int INVALID_STATE = 999;
   
   protected final SerialPort port;
   protected final ConsoleInputStream in;
   protected final ConsoleOutputStream out;
   
   protected final List<HsmStatusChangeListener> statusListenerList;
   protected final List<HsmUnsolicitedMessageListener> messageListenerList;
   protected final String lineSeparator;
   /**
    * Single-slot mailbox and monitor: serialEvent overwrites it with the latest stripped response
    * and notifies, and getData waits on it and empties it, so a response not collected before the
    * next one arrives is replaced.
    */
   protected final StringBuffer hsmResponse;
   
   /**
    * Written by the serial event thread from the prompt it sees and read by any caller; volatile
    * so readers see the latest value.
    */
   protected volatile boolean online;
   protected volatile boolean authorised;
   protected volatile boolean secure;
   
   /**
    * Chooses the concrete session by HSM type; RG8000 and CM250 share one class, told apart by the
    * boolean, and only the PS9000 session receives parent. An unrecognised type throws
    * IllegalArgumentException. Construction talks to the port and can block for up to a second.
    */
   public static IHsmConsoleSession getInstance(HsmType hsmType, SerialPort comPort, JFrame parent) throws IOException, TooManyListenersException {
      IHsmConsoleSession session; 
      if (hsmType.equals(HsmType.RG7000_HSM_TYPE))
         session = new RG7000ConsoleSession(comPort); 
      else if (hsmType.equals(HsmType.RG8000_HSM_TYPE))
         session = new CM250RG8000ConsoleSession(comPort, true); 
      else if (hsmType.equals(HsmType.CM250_HSM_TYPE))
         session = new CM250RG8000ConsoleSession(comPort, false); 
      else if (hsmType.equals(HsmType.PS9000_HSM_TYPE))
         session = new PS9000ConsoleSession(comPort, parent); 
      else
         throw new IllegalArgumentException("Invalid HSM Type: " + hsmType);
      return session;
   }

   /**
    * The buffer and streams must exist before addEventListener, because serialEvent can run as
    * soon as data notification is switched on.
    */
   protected HsmConsoleSession(SerialPort comPort) throws TooManyListenersException, IOException {

      statusListenerList = new ArrayList<HsmStatusChangeListener>(); 
      messageListenerList = new ArrayList<HsmUnsolicitedMessageListener>();
      lineSeparator = System.getProperty("line.separator");
      hsmResponse = new StringBuffer(256);
      
      this.port = comPort;
      out = new ConsoleOutputStream(port.getOutputStream());
      in = new ConsoleInputStream(port.getInputStream());
      port.addEventListener(this);
      port.notifyOnDataAvailable(true);
 
      // Kick it into life
      out.writeBytes("\r"); out.flush();
      // Sends a carriage return and then byte 3 to bring up a prompt, and waits at most 1000 ms so
      // any output is consumed before the first command; an empty reply is tolerated.
      out.writeByte(3); out.flush();
      getData(1000);
   }
   
   /**
    * Turns off notification and removes this listener before closing the port; finalize also calls
    * this.
    */
   public void close() {
      port.notifyOnDataAvailable(false);
      port.removeEventListener();
      port.close();
   }
   
	/**
	 * Only a 16-byte ZMK is accepted; anything else throws before any byte is sent.
	 */
	public ZMKComponent generateKeyComponent(RefinedKeyUsage rku, int keySize)
			throws IOException, HsmConsoleException {
		if (rku != RefinedKeyUsage.ZMK) {
			log.warn("Only ZMK key type is supported, but rku=" + rku); 
			throw new HsmConsoleException("Only ZMK key type is supported");
		}
		if (keySize != 16) {
			log.warn("Only key size of 16 bytes is supported, but keySize="	+ keySize); 
			throw new HsmConsoleException("Only key size of 16 bytes is supported");
		}

		out.writeBytes("f\r");
		out.flush();

    // The lock is held for the whole exchange, and getData's wait releases it so serialEvent can
    // deliver the reply.
    synchronized (hsmResponse) {
       String data = getData();
       // Read the response back from the HSM
       StreamTokenizer st = new StreamTokenizer(new StringReader(data));
       // Digits become word characters instead of numbers, and space joins words, so "CLEAR ZMK
       // COMPONENT: 0123 4567" tokenizes as the word "CLEAR ZMK COMPONENT", the ordinary ':' and
       // the word "0123 4567". Newlines still split words, and trailing spaces stay in a word,
       // hence the trim calls.
       st.ordinaryChars('0', '9');
       st.wordChars('0', '9');
       st.wordChars(' ', ' ');
       
       // Starts at -1 so the first word lands on ZMK_COMP_CHECK_COMMAND (0); non-word tokens such
       // as ':' do not advance it.
       int parseState = -1;
       String clearKey = null;
       String encKey = null;
       String keyCV = null;
       int token;
       // Stops at end of input or on the first label mismatch. In both cases a component is still
       // returned, with null for any value not reached, and words after the seventh are ignored.
       do {
          token = st.nextToken();
          if (token == StreamTokenizer.TT_WORD) {
             parseState++;
             switch (parseState) {
                case ZMK_COMP_CHECK_COMMAND :
                   if (!st.sval.equals("F"))
                      parseState = INVALID_STATE;
                   break;
                case ZMK_CLEAR_DESCRIPTION :
                   if (!st.sval.equals("CLEAR ZMK COMPONENT"))
                      parseState = INVALID_STATE;
                   break;
                case ZMK_CLEAR_VALUE :
                   clearKey = st.sval.trim();
                   break;
                case ZMK_ENC_DESCRIPTION :
                   if (!st.sval.equals("ENCRYPTED ZMK COMPONENT"))
                      parseState = INVALID_STATE;
                   break;
                case ZMK_ENC_VALUE :
                   encKey = st.sval.trim();
                   break;
                case ZMK_KCV_DESCRIPTION :
                   if (!st.sval.equals("KEY CHECK VALUE"))
                      parseState = INVALID_STATE;
                   break;
                case ZMK_KCV_VALUE :
                   keyCV = st.sval.trim();
                   break;
             }
          }
       } while (token != StreamTokenizer.TT_EOF && parseState != INVALID_STATE);
       return new ZMKComponent(clearKey, encKey, keyCV);
    }
 }
   

   
    /**
     * Sends d, declines smartcard input with n, gives the component count, feeds each component in
     * order, then reads the resulting encrypted ZMK and check value; an unexpected prompt throws
     * HsmConsoleException.
     */
    public EncryptedZMK formZMKfromEncryptedComponents(String id, String[] components)
          throws IOException, HsmConsoleException {
       String encryptedZMK = null;
       String keyCV = null;

       out.writeBytes("d\r");
       out.flush();
       
       int zmkComponentsEntered = 0;
       synchronized (hsmResponse) {
          // One response is read per state. ZMK_ENTER_COMP decrements state so it repeats until
          // every component is sent. A reply whose first token is not a word does nothing for that
          // state and raises no error.
          for (int state = ZMK_FROM_SC_QUERY; state <= ZMK_GET_RESULT; state++) {
            String data = getData();
            // Read the response back from the HSM
            StreamTokenizer st = new StreamTokenizer(new StringReader(data));
            st.ordinaryChars('0', '9');
            st.wordChars('0', '9');
            st.wordChars(' ', ' ');
            int token = st.nextToken();
            if (token == StreamTokenizer.TT_WORD) {
               switch (state) {
                  case ZMK_FROM_SC_QUERY:
                     // D is the echo of the command, and the next word must be the smartcard
                     // question.
                     if (st.sval.equals("D")) {
                        do {
                           if ((token = st.nextToken()) == StreamTokenizer.TT_EOF)
                              throw new HsmConsoleException("Invalid response: " + data);
                        } while (token != StreamTokenizer.TT_WORD);
                        if (st.sval.equals("INPUT COMPONENTS FROM SMARTCARDS")){
                           out.writeBytes("n\r");
                           out.flush();
                        } else {
                           throw new HsmConsoleException("Invalid response: " + st.sval);
                        }
                     } else {
                        throw new HsmConsoleException("No command echo");
                     }
                     break;
                  case ZMK_NUMBER_COMPS_QUERY:
                     if (st.sval.equals("N")) {
                        do {
                           if ((token = st.nextToken()) == StreamTokenizer.TT_EOF)
                              throw new HsmConsoleException("Invalid response: " + data);
                        } while (token != StreamTokenizer.TT_WORD);
                        // The trailing space belongs to the word because spaces are word
                        // characters here; the count is sent as decimal text.
                        if (st.sval.equals("ENTER NUMBER OF COMPONENTS ")){
                           out.writeBytes(components.length + "\r");
                           out.flush();
                        } else {
                           throw new HsmConsoleException("Invalid response: " + st.sval);
                        }
                     } else {
                        throw new HsmConsoleException("No command echo");
                     }
                     break;
                  // The first word is discarded before the prompt check. With three components
                  // this state runs three times, expecting prompts ending in 1, 2 and 3; with an
                  // empty array nothing is sent and the reply is ignored.
                  case ZMK_ENTER_COMP :
                     token = st.nextToken();
                     if (zmkComponentsEntered < components.length){
                        if (st.sval.equals("ENTER ENCRYPTED COMPONENT "
                              + (zmkComponentsEntered + 1))) {
                           out.writeBytes(components[zmkComponentsEntered++]
                                 + "\r");
                           out.flush();
                           if (zmkComponentsEntered < components.length)
                              state--;
                        } else {
                           throw new HsmConsoleException("Invalid response: "
                                 + st.sval);
                        }
                     }
                     break;
                  // Expects the label, the encrypted key, the check-value label and the check
                  // value as the next four words, in that order.
                  case ZMK_GET_RESULT :
                     token = st.nextToken();
                     if (st.sval.equals("ENCRYPTED ZMK")){
                        do {
                           if ((token = st.nextToken()) == StreamTokenizer.TT_EOF)
                              throw new HsmConsoleException("Invalid response: " + data);
                        } while (token != StreamTokenizer.TT_WORD);
                        encryptedZMK = st.sval.trim();
                        do {
                           if ((token = st.nextToken()) == StreamTokenizer.TT_EOF)
                              throw new HsmConsoleException("Invalid response: " + data);
                        } while (token != StreamTokenizer.TT_WORD);
                        
                        if (st.sval.equals("KEY CHECK VALUE")){
                           do {
                              if ((token = st.nextToken()) == StreamTokenizer.TT_EOF)
                                 throw new HsmConsoleException("Invalid response: " + data);
                           } while (token != StreamTokenizer.TT_WORD);
                           
                           keyCV = st.sval.trim();
                        } else {
                           throw new HsmConsoleException("Invalid response: " + st.sval);
                        }
                     } else {
                        throw new HsmConsoleException("Invalid response: " + st.sval);
                     }
                     break;
               }
            }
         }
      } 
      return new EncryptedZMK(id, encryptedZMK, keyCV);
    }
    
   public abstract void enterAuthorisedState(HsmConsoleUserInteraction user) throws HsmConsoleException;
    
    public abstract void cancelAuthorisedState() throws HsmConsoleException;
    
    public abstract String getMasterKeyCheckValue(long timeout) throws HsmConsoleException;
   
    /**
     * Drops any pending response so the next getData waits for fresh output.
     */
    public void resetBuffer() {
      synchronized (hsmResponse) {
         if (hsmResponse.length() != 0)
            hsmResponse.setLength(0);
      }
   }
    
   /**
    * Encrypts the given clear text component for this key type
    * @param clearComponent - the clear text component to encrypt
    * @param rku the refined-key-usage of the key being encrypted
    * @return A ZMKComponent without a clear value, the encrypted key component and
    * its associated key check value
    * @throws  HsmConsoleException if an error
    */		
   public  ZMKComponent encryptClearKeyComponent(String clearComponent, RefinedKeyUsage rku) throws HsmConsoleException {
		if (rku != RefinedKeyUsage.ZMK)
			throw new HsmConsoleException("Not supported for key type: " + rku);
		ZMKComponent zmk = null;
		// A null or empty clear component returns null without contacting the HSM.
		if (clearComponent != null && !clearComponent.equals("")) {
			try {
				out.writeBytes("z\r");
				out.flush();
				/*
				 * This is a multi-stage procedure that first gets the command
				 * response and enters the clear component. Then it reads the
				 * encrypted component and its key check value from the HSM response.
				 */
				String description = null;
				String encryptedComponent = null;
				String keyCheckValue = null;
				StreamTokenizer st = null;
				String data = null;
				int token;
				int state = CLEAR_ZMK_GET_COMMAND;
				synchronized (hsmResponse) {
					while (state < CLEAR_ZMK_GET_RESULT) {
						data = getData();
						// Read the response back from the HSM
						st = new StreamTokenizer(new StringReader(data));
						st.ordinaryChars('0', '9');
						st.wordChars('0', '9');
						st.wordChars(' ', ' ');
						// Leaves st on the first word, which the switch reads as the command echo
						// or the result label.
						token = st.nextToken(); // Skip to the first word
						while (token != StreamTokenizer.TT_WORD)
							token = st.nextToken();
						// Abort on a component parity error
						if (data != null && data.indexOf("COMPONENT PARITY ERROR") > 0) {
							cancelConsoleAction("Component Parity Error");
						}
						// The full result may arrive in a single response
						if (data != null && data.indexOf("KEY CHECK VALUE:") > 0) {
							StringTokenizer stz = new StringTokenizer(data, "\n");
							stz.nextToken();
							String line = stz.nextToken();
							encryptedComponent = line.substring(line.indexOf(":")+1).trim();
							line = stz.nextToken();
							keyCheckValue = line.substring(line.indexOf(":")+1).trim();
							zmk = new ZMKComponent(null, encryptedComponent, keyCheckValue);
							return zmk;
						}
						switch (state) {
						// Checks for the Z echo and the ENTER ZMK COMPONENT prompt, then types the
						// clear component; each mismatch sends byte 3 and throws through
						// cancelConsoleAction.
						case CLEAR_ZMK_GET_COMMAND:
							description = st.sval;
							if (!description.equals("Z"))
								cancelConsoleAction("Invalid command response: " + description);
							do {
								if ((token = st.nextToken()) == StreamTokenizer.TT_EOF)
									cancelConsoleAction("Invalid response: " + data);
							} while (token != StreamTokenizer.TT_WORD);
							description = st.sval;
							if (!description.equals("ENTER ZMK COMPONENT"))
								cancelConsoleAction("Invalid response: " + description);
							out.writeBytes(clearComponent + "\r");
							out.flush();							
							break;
						case CLEAR_ZMK_GET_COMPONENT:
							description = st.sval;
							if (!description.equals("ENCRYPTED ZMK COMPONENT")) {
							}
							// Reads the encrypted value, requires the KEY CHECK VALUE label, then
							// reads the check value, each time skipping non-word tokens such as
							// ':'.
							do {
								if ((token = st.nextToken()) == StreamTokenizer.TT_EOF)
									cancelConsoleAction("Invalid response: " + data);
							} while (token != StreamTokenizer.TT_WORD);
							encryptedComponent = st.sval.trim();
							do {
								if ((token = st.nextToken()) == StreamTokenizer.TT_EOF)
									cancelConsoleAction("Invalid response: " + data);
							} while (token != StreamTokenizer.TT_WORD);
							if (!st.sval.equals("KEY CHECK VALUE"))
								cancelConsoleAction(st.sval);
							do {
								if ((token = st.nextToken()) == StreamTokenizer.TT_EOF)
									cancelConsoleAction("Invalid response: " + data);
							} while (token != StreamTokenizer.TT_WORD);
							keyCheckValue = st.sval.trim();
							zmk = new ZMKComponent(null, encryptedComponent,keyCheckValue);
							break;
						} // end top switch
						state++;	// next message state
					}	// end while
				} // end synchronized
				return zmk;
			} catch (IOException ioX) {
				ioX.printStackTrace();
				throw new HsmConsoleException(ioX.getMessage());
			}
		} else 
			return zmk;
	}

   public abstract void loadLMK(HsmConsoleUserInteraction user) throws HsmConsoleException;
    
   /**
    * Passes 0 to the abstract overload; what 0 means is left to the subclass.
    */
   public String getMasterKeyCheckValue() throws HsmConsoleException {
      return getMasterKeyCheckValue(0);
   }
 
    public void addHSMStatusListener(HsmStatusChangeListener statusChangeListener) {
       synchronized (statusListenerList) {
          statusListenerList.add(statusChangeListener);
       }
    }
    
    public void removeHSMStatusListener(HsmStatusChangeListener statusChangeListener) {
       synchronized (statusListenerList) {
          statusListenerList.remove(statusChangeListener);
       }
    }
    
    public void addHsmMessageListener(HsmUnsolicitedMessageListener msgListener) {
       synchronized (messageListenerList) {
          messageListenerList.add(msgListener);
       }
    }
    
    public void removeHsmMessageListener(HsmUnsolicitedMessageListener msgListener) {
       synchronized (messageListenerList) {
          messageListenerList.remove(msgListener);
       }
    }
    
    /**
     * Runs on the serial port's event thread. It polls every 50 ms, appending all available bytes,
     * until an ONLINE> or OFFLINE> prompt or the subclass's authorised prompt appears, or the
     * counter passes 10, which takes 12 polls or at least 600 ms.
     */
    public void serialEvent(SerialPortEvent event) {
       if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE) { 
          try {
             StringBuilder dataSoFar = new StringBuilder();
             int counter = 0;
             int authStateIndex = -1;
             boolean endConsoleText = false;
             while (!endConsoleText) {
                try {
                   Thread.sleep(50);
                } catch (InterruptedException x) { }
                // Data available
                int numBytes = in.available();
                if (numBytes > 0) {
                   byte[] hsmData = new byte[numBytes];
                   int bytesRead = in.read(hsmData);
                   if (bytesRead > 0) {
                      String newChars = new String(hsmData, 0, bytesRead);
                      dataSoFar.append(newChars);
                    }
                }
                String consoleText = dataSoFar.toString();
                // getAuthStateIndex must return -1 when no authorised prompt is present; any index
                // of 0 or more marks the session authorised and ends reading.
                authStateIndex = getAuthStateIndex(consoleText);
                endConsoleText = consoleText.lastIndexOf("ONLINE>") > -1
                      || consoleText.lastIndexOf("OFFLINE>") > -1
                      || authStateIndex > -1 || counter++ > 10;
             }
             synchronized (hsmResponse) {
                // Status is sampled before the flags change, so a status event fires only on a
                // real change.
                int wasHsmStatus = getHsmStatus();
                int pos = -1;
                // Uppercased so the prompt search and callers' label comparisons work on
                // upper-case text.
                String hsmStr = dataSoFar.toString().toUpperCase();
                // Now remove junk from message
                authorised = authStateIndex >= 0;
                // For the authorised prompt, everything from that index on is replaced by '>'
                // before trimming.
                if (authorised)
                   hsmStr = hsmStr.substring(0, authStateIndex) + ">";
                // Remove any crap around the edges first
                hsmStr = hsmStr.trim();
                // Remove the prompt from the message and set the state from it
                if ((pos = hsmStr.lastIndexOf("ONLINE>")) != -1) {
                   // Only the last prompt is cut, together with everything after it. ONLINE> is
                   // tried first, then OFFLINE>, then SECURE>, which sets online and secure. Text
                   // with no prompt leaves the flags unchanged. For example, "K\nKEY CHECK VALUE:
                   // 12\nONLINE>" keeps the text before ONLINE> and sets online and not secure.
                   hsmStr = hsmStr.substring(0, pos);
                   online = true;
                   secure = false;
                } else if ((pos = hsmStr.lastIndexOf("OFFLINE>")) != -1) {
                   hsmStr = hsmStr.substring(0, pos);
                   online = false;
                   secure = false;
                } else if ((pos = hsmStr.lastIndexOf("SECURE>")) != -1) {
                   hsmStr = hsmStr.substring(0, pos);
                   online = true;
                   secure = true;
                } 
                // Fire the event if required
                if (hsmStr.length() > 0) {
                   hsmResponse.setLength(0);
                   hsmResponse.append(hsmStr);
                   hsmResponse.notifyAll();
                   fireHSMMessageEvent();
                }
                // Status listeners are called on this thread while hsmResponse is still locked.
                int hsmStatus = getHsmStatus();
                if (hsmStatus != wasHsmStatus)
                   fireHSMStatusEvent(new HSMStatusEvent(hsmStatus));
             }

          } catch (IOException x) {
             // Read errors are only logged, and waiters in getData are not woken.
             log.warn("Exception while processing serial event: " + x);
          }
       }
    }

    /**
     * Bit flags from HSMStatusEvent: 0 means online, not secure and not authorised, while an
     * offline but authorised HSM gives AUTHORISED | OFFLINE.
     */
    public int getHsmStatus() {
       int hsmStatus = 0;
       if (authorised)
          hsmStatus |= HSMStatusEvent.AUTHORISED;
       if (secure)
          hsmStatus |= HSMStatusEvent.SECURE;
       if (!online)
          hsmStatus |= HSMStatusEvent.OFFLINE;
       return hsmStatus;
    }
    
    public boolean isOnline() {
       return online;
    }
    
    public boolean isAuthorised() {
       return authorised;
    }
        
    public boolean isSecure() {
       return secure;
    }
    
    /**
     * Closes the port if the session is garbage-collected without close().
     */
    protected void finalize() throws Throwable {
       super.finalize();
       close();
    }
    
    protected String getData() {
      return getData(0);
    }
    
    /**
     * Waits only when nothing is pending, and a timeout of 0 or less waits without limit. After a
     * timeout or interrupt it returns whatever is there, possibly an empty string, and always
     * leaves the buffer empty.
     */
    protected String getData(long timeout) {
       String data;
       synchronized (hsmResponse) {
          if (hsmResponse.length() == 0)
             try {
                if (timeout > 0)
                   hsmResponse.wait(timeout);
                else
                   hsmResponse.wait();
             } catch (InterruptedException x) { }
          data = hsmResponse.toString();
          hsmResponse.setLength(0);
       }
       return data;
    }
	
	/**
	 * Asks the user only for the two known prompts, masked, with a RestrictedEntryDocument built
	 * from the ten digits, and returns true after sending the PIN. For any other prompt or an
	 * empty answer it sends byte 3, waits without limit for the reply and returns false.
	 */
	protected boolean getPin(String hsmPrompt, HsmConsoleUserInteraction user, boolean firstOfficer) throws HsmConsoleException {
		/*
		 * A pin is always passed to the HSM; without one the console action
		 * is cancelled.
		 */
		boolean state = true;
		String cardPin = null;
		if (hsmPrompt.equals("INSERT CARD AND ENTER PIN") || hsmPrompt.equals("RE-ENTER")) {
			String userPrompt = (firstOfficer ? "First" : "Second") + " officer insert card and enter pin";
			cardPin = user.getData(userPrompt, true, false, new RestrictedEntryDocument("0123456789"));
      }
		try {
			if (cardPin != null && !cardPin.equals(""))	{
				out.writeBytes(cardPin + "\r");
				out.flush();
	      } else  {
	    		// Fake a failed attempt	   
		    	out.writeByte(3); out.flush();
		    	state = false;
	    		getData();
	      }
		} catch (IOException ioX) {
			throw new HsmConsoleException(ioX.getMessage());
		}
		return state;
	}
	
    /**
     * Index in the raw console text where the model's authorised prompt begins, or -1; serialEvent
     * cuts the text there.
     */
    protected abstract int getAuthStateIndex(String consoleText);
    
    protected abstract String getSetHSMOfflineMessage();
    
    protected abstract int getHsmStateForLMKFunctions();

    /**
     * Sends byte 3 and discards up to one second of reply. It throws with the message only when
     * that message is non-empty, so null or an empty string just cancels and returns.
     */
    protected void cancelConsoleAction(String exceptionMessage) throws HsmConsoleException {
       try {
          out.writeByte(3); out.flush();
          getData(1000); // Consume response 
          if (exceptionMessage != null && !exceptionMessage.equals("")) {
             throw new HsmConsoleException(exceptionMessage);
          }
       } catch (IOException x) {
          throw new HsmConsoleException(x.getMessage());
       }
    }

    /**
     * Iterates under the list lock, and the lock is reentrant, so a listener that adds or removes
     * listeners from inside the callback can make the for-each iterator throw
     * ConcurrentModificationException.
     */
    private void fireHSMStatusEvent(HSMStatusEvent event) {
       synchronized (statusListenerList) {
          for (HsmStatusChangeListener listener : statusListenerList)
             listener.statusChanged(event);
       }
    }
    
    /**
     * Tells listeners only that a response arrived; the text stays in hsmResponse for getData.
     */
    private void fireHSMMessageEvent() {
       synchronized (messageListenerList) {
          for (HsmUnsolicitedMessageListener listener : messageListenerList)
             listener.messageReceived();
       }
    }
 }
