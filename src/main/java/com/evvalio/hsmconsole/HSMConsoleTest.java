/*
 * Opens COM1 with fixed serial settings, sends one carriage return to the HSM console, waits a
 * second, then logs whatever text is buffered. A listener only logs that data arrived, while the
 * actual reading is done by polling after the wait.
 */
package com.evvalio.hsmconsole;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import org.apache.log4j.Logger;

/**
* Useful for checking that the serial port connection is working properly.
*/
public class HSMConsoleTest {

	private static Logger log = Logger.getLogger(HSMConsoleTest.class);

	public static void main(String[] args) {
		try {
			// The returned enumeration is unused; only the COM1 lookup by name on the next line is
			// kept.
			CommPortIdentifier.getPortIdentifiers();
			CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier("COM1");
			// The second argument is the open timeout in milliseconds.
			SerialPort port = (SerialPort) cpi.open("HSMTest", 0);
			// 38400 baud, 7 data bits, 1 stop bit, odd parity; the HSM console must use the same
			// settings or the text comes back garbled.
			port.setSerialPortParams(38400, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_ODD);
			port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			// Logs the event only and does not read, so it does not compete with the polling loop
			// for bytes.
			port.addEventListener(new SerialPortEventListener() {
				@Override
				public void serialEvent(SerialPortEvent event) {
					if (SerialPortEvent.DATA_AVAILABLE == event.getEventType()) {
						log.info("Data available");
					}
				}
			});
			port.notifyOnDataAvailable(true);
			DataOutputStream out = new DataOutputStream(port.getOutputStream());
			DataInputStream in = new DataInputStream(port.getInputStream());

			out.writeBytes("\r");
			out.flush();
			// Gives the reply time to arrive before it is read.
			Thread.sleep(1000);
			
			// Runs at least once; it stops as soon as no bytes are buffered.
			do {
				// The buffer is sized to what is buffered now; with 0 bytes the read returns 0,
				// the check passes and an empty line is logged.
				int numBytes = in.available();
				byte[] hsmData = new byte[numBytes];
				int bytesRead = in.read(hsmData);
				// A short read or -1 at end of stream both fail here.
				if (bytesRead != numBytes) {
					throw new IOException("Too few bytes were read.");
				}
				// Decodes with the platform default charset; trim drops the echoed carriage return
				// and surrounding whitespace.
				String hsmStr = new String(hsmData).trim();
				log.info(hsmStr);
			} while (in.available() > 0);
		} catch (NoSuchPortException x) {
			// Each failure is only logged by its message, after which main returns.
			log.error(x.getMessage());
		} catch (PortInUseException x) {
			log.error(x.getMessage());
		} catch (UnsupportedCommOperationException x) {
			log.error(x.getMessage());
		} catch (IOException x) {
			log.error(x.getMessage());
		} catch (TooManyListenersException x) {
			log.error(x.getMessage());
		} catch (InterruptedException x) {
			log.error(x.getMessage());
		}
	}
}
