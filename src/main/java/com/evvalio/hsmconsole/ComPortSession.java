package com.evvalio.hsmconsole;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import org.apache.log4j.Logger;

public class ComPortSession {

	private static final Logger log = Logger.getLogger(ComPortSession.class);

	private static final long INIT_WAIT_TIMEOUT = 2000;
	private static final long INTER_FRAGMENT_MAX_GAP = 100;

	private final SerialPort comPort;
	private final InputStream in;
	private final OutputStream out;
	private final IncomingData incomingData;

	// Main method for testing the class outside the console.
	public static void main(String[] args) throws Exception {
		byte[] buf = new byte[1000];

		// Get the port number.
		System.out.print("Enter COM port number: ");
		int btsRead = System.in.read(buf);
		String answer = new String(buf, 0, btsRead).trim();
		String portName = "COM" + answer;

		// Get the port parameters.
		System.out.print("Enter baud: ");
		btsRead = System.in.read(buf);
		answer = new String(buf, 0, btsRead).trim();
		int baud = Integer.parseInt(answer);
		int dataBits = 8;
		int stopBits = SerialPort.STOPBITS_1;
		int parity = SerialPort.PARITY_NONE;

		CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(portName);
		// The port is opened under the owner name "COM1" whatever number was entered. 0 ms is the
		// time to wait if another owner already holds the port.
		SerialPort comPort = (SerialPort) cpi.open("COM1", 0);
		comPort.setSerialPortParams(baud, dataBits, stopBits, parity);
		comPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

		ComPortSession cps = new ComPortSession(comPort);

		// Cancel to get to a known state.
		System.out.println(cps.cancel());

		// Show auth status.
		String status = cps.newSendAndRecv("V");
		System.out.print(status);

		// Send a CLI command.
		byte[] buff = new byte[1000];
		// An input line starting with "!" cancels the current command before sending the rest of
		// the line. Any other line is sent as-is to the running command.
		while (true) {
			int bytesRead = System.in.read(buff);
			String cmd = new String(buff, 0, bytesRead);

			String resp;
			if (cmd.startsWith("!")) {
				// Special case to cancel existing command and send a new one.
				cmd = cmd.substring(1);
				resp = cps.newSendAndRecv(cmd);
			} else {
				resp = cps.sendAndRecv(cmd);
			}
			System.out.print(resp);
		}
	}

	private static enum State {
		NO_DATA_READ, SOME_DATA_READ, DATA_READ_COMPLETE, INTERRUPTED, TIMED_OUT
	};

	/**
	 * Constructs a new Console Process allowing to send commands to the console
	 * and read responses.
	 * 
	 * @param comPort
	 *            the COM Port to use.
	 * @throws IOException
	 * @throws TooManyListenersException
	 *             if more than one attempt is made to use the same com port.
	 */
	public ComPortSession(SerialPort comPort) throws IOException,
			TooManyListenersException {

		this.comPort = comPort;
		this.out = comPort.getOutputStream();
		this.in = comPort.getInputStream();
		this.incomingData = new IncomingData();

		// Only one listener can be registered per port, so a second session on the same port fails
		// with TooManyListenersException.
		comPort.addEventListener(new ComPortListener());
		comPort.notifyOnDataAvailable(true);
	}

	/**
	 * If close() is never called, the port is released at garbage collection.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	/**
	 * Closes the provided com port.
	 */
	public void close() {
		comPort.notifyOnDataAvailable(false);
		comPort.removeEventListener();
		this.comPort.close();
	}

	/**
	 * Cancels any current command that may be running and sends a new command.
	 * Reads the new command's response until a timeout of
	 * {@value #INIT_WAIT_TIMEOUT}ms is met.
	 * 
	 * @param text
	 *            the command text.
	 * @return the command response.
	 * @throws IOException
	 */
	public String newSendAndRecv(String text) throws IOException {
		cancel();
		return sendAndRecv(text);
	}

	/**
	 * Reads any data that may be outstanding after an existing command has been
	 * issued.
	 * 
	 * @param timeout
	 *            the maximum wait time in ms for the first data fragment.
	 * @return the command response, empty if no data was received before the
	 *         timeout was met.
	 * @throws IOException
	 */
	public String receiveMore(long timeout) throws IOException {
		byte[] data = readData(timeout);
		return data == null ? null : new String(data);
	}

	/**
	 * Cancels any running commands and attempts to return back to the top-level
	 * prompt.
	 * 
	 * @return the data received, empty if none arrived within
	 *         {@value #INIT_WAIT_TIMEOUT}ms.
	 * @throws IOException
	 */
	public String cancel() throws IOException {
		// 0x03 is sent as a command, followed by a carriage return, to abort whatever command is
		// running. The echo and prompt that follow are returned.
		return sendAndRecv(new String(new byte[] { 0x03 }));
	}

	/**
	 * Sends the provided command and reads the response.
	 * 
	 * @param text
	 *            the command text.
	 * @return the command response, empty if no data was received before
	 *         {@value #INIT_WAIT_TIMEOUT}ms were exceeded.
	 * @throws IOException
	 */
	public String sendAndRecv(String text) throws IOException {
		// Commands are terminated with a carriage return.
		if (!text.endsWith("\r")) {
			text += "\r";
		}

		// Send the data.
		sendData(text);

		byte[] incoming = readData(INIT_WAIT_TIMEOUT);
		return incoming == null ? null : new String(incoming);
	}

	/**
	 * Sends the provided data.
	 * 
	 * @param data
	 *            the data.
	 * @throws IOException
	 */
	private void sendData(String data) throws IOException {
		// Send the data.
		out.write(data.getBytes());
	}

	/**
	 * Reads data from the com port.
	 * 
	 * @return the data that was read, empty if none arrived.
	 */
	private byte[] readData(long timeout) {
		State state = State.NO_DATA_READ;
		ByteArrayOutputStream retVal = new ByteArrayOutputStream();

		// Read loop: the first fragment may take up to the caller's timeout to arrive. After that,
		// a gap of INTER_FRAGMENT_MAX_GAP ms (100) with no new data ends the response. A reply in
		// three bursts 50 ms apart therefore completes about 100 ms after the last burst.
		while (state == State.NO_DATA_READ || state == State.SOME_DATA_READ) {
			// State machine to control processing...
			long waitTime;
			switch (state) {
			case NO_DATA_READ:
				waitTime = timeout;
				break;

			case SOME_DATA_READ:
				waitTime = INTER_FRAGMENT_MAX_GAP;
				break;

			default:
				waitTime = 0;
			}

			// Data arrives via the listener, so wait on the collected data
			// rather than the input stream.
			boolean gotSomeData = false;
			try {
				byte[] newData = incomingData.readData(waitTime);
				if (newData != null) {
					gotSomeData = true;
					retVal.write(newData, 0, newData.length);
				}
			} catch (InterruptedException x) {
				log.debug("Wait interrupted");
				state = State.INTERRUPTED;
			}

			switch (state) {
			case NO_DATA_READ:
				// A silent port ends in TIMED_OUT, and the method still returns an empty array
				// rather than null. The null checks in the callers therefore never apply to this
				// path.
				state = (gotSomeData) ? State.SOME_DATA_READ : State.TIMED_OUT;
				break;

			case SOME_DATA_READ:
				if (!gotSomeData) {
					// if no data arrived before timeout, then finish reading.
					state = State.DATA_READ_COMPLETE;
				}
				break;
			}
		}

		// Any stop other than a gap after received data is reported, but the bytes collected so
		// far are still returned.
		if (state != State.DATA_READ_COMPLETE) {
			System.out.println("Error reading from COM Port: " + state);
		}

		return retVal.toByteArray();
	}

	/**
	 * Reads data from the com port when it becomes available.
	 */
	private class ComPortListener implements SerialPortEventListener {

		public void serialEvent(SerialPortEvent event) {
			if (event.getEventType() != SerialPortEvent.DATA_AVAILABLE) {
				// ignore all other events.
				return;
			}

			// This locks the listener object, not incomingData. Writes into the buffer are guarded
			// separately by IncomingData's own monitor.
			synchronized (this) {
				try {
					// The listener reads only what available() reports, so a single event may
					// deliver just part of a response. readData joins the fragments back together.
					int numBytes = in.available();
					if (numBytes > 0) {
						byte[] bytes = new byte[numBytes];
						int bytesRead = in.read(bytes);
						if (bytesRead > 0) {
							incomingData.writeData(bytes, 0, bytesRead);
						}
					}
				} catch (IOException x) {
					log.warn("Failed to read incoming serial port data", x);
				}
			}
		}
	}

	/**
	 * Class to hold data arriving from com port.
	 */
	private class IncomingData {

		private final ByteArrayOutputStream data;
		private boolean gotSomeData = false;

		private IncomingData() {
			this.data = new ByteArrayOutputStream();
		}

		/**
		 * Only one buffer is shared by all readers, so each call drains everything gathered so far
		 * and resets it. If data is already waiting, the call returns at once without waiting. A
		 * null return means nothing arrived within the timeout, and a timeout of 0 waits until
		 * data is written.
		 */
		synchronized byte[] readData(long timeout) throws InterruptedException {
			if (!gotSomeData) {
				// Wait for data.
				wait(timeout);
			}
			byte[] retVal = gotSomeData ? data.toByteArray() : null;

			// Reset the collected data.
			data.reset();
			gotSomeData = false;
			return retVal;
		}

		synchronized void writeData(byte[] bytes, int offset, int length) {
			// If length > 0, then wake up all threads which are waiting to read
			// data.
			if (bytes.length > 0) {
				data.write(bytes, offset, length);
				gotSomeData = true;
				// Waking the readers here lets a reader blocked in wait(timeout) return as soon as
				// the first bytes arrive.
				notifyAll();
			}
		}
	}

	private static final SimpleDateFormat df = new SimpleDateFormat(
			"HH:mm:ss.SSS");

	/**
	 * Control bytes below 0x20, such as CR and LF, are shown as '~' so that each log entry stays
	 * on one line.
	 */
	private void log(String title, byte[] bytes, int offset, int length) {
		StringBuffer bfr = new StringBuffer();
		bfr.append(df.format(new Date()));
		bfr.append(" " + title + ":");

		for (byte b : bytes) {
			bfr.append((b < 0x20) ? '~' : (char) b);
		}
		System.out.println(bfr.toString());
	}
}
