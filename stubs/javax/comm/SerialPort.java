/*
 * Stand-in for the Java Communications API (javax.comm), whose jar no registry serves. The port
 * work is handed on to jSerialComm; a daemon thread delivers DATA_AVAILABLE each time new bytes
 * arrive, counting what was read through getInputStream to tell new bytes from unread ones.
 */
package javax.comm;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Unlike javax.comm, where SerialPort is abstract, this class is concrete and is built by
 * CommPortIdentifier.open.
 */
public class SerialPort {
   public static final int DATABITS_7 = 7;
   public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
   public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;
   public static final int PARITY_ODD = com.fazecast.jSerialComm.SerialPort.ODD_PARITY;
   public static final int FLOWCONTROL_NONE = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;

   private final com.fazecast.jSerialComm.SerialPort port;
   private final AtomicLong bytesRead = new AtomicLong();
   private final InputStream in;
   private volatile SerialPortEventListener listener;
   private volatile boolean notifyOnData;
   private volatile Thread eventThread;

   SerialPort(com.fazecast.jSerialComm.SerialPort port) {
      this.port = port;
      in = new FilterInputStream(port.getInputStream()) {
         public int read() throws IOException {
            int b = super.read();
            if (b >= 0)
               bytesRead.incrementAndGet();
            return b;
         }

         public int read(byte[] buffer, int offset, int length) throws IOException {
            int count = super.read(buffer, offset, length);
            if (count > 0)
               bytesRead.addAndGet(count);
            return count;
         }
      };
   }

   public InputStream getInputStream() {
      return in;
   }

   public OutputStream getOutputStream() {
      return port.getOutputStream();
   }

   public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
         throws UnsupportedCommOperationException {
      if (!port.setComPortParameters(baud, dataBits, stopBits, parity))
         throw new UnsupportedCommOperationException("Port refused " + baud + " " + dataBits + " " + stopBits + " " + parity);
   }

   /**
    * A mode the port already has is left as it is: reconfiguring a 7-bit pseudo-terminal fails.
    */
   public void setFlowControlMode(int flowControl) throws UnsupportedCommOperationException {
      if (port.getFlowControlSettings() != flowControl && !port.setFlowControl(flowControl))
         throw new UnsupportedCommOperationException("Port refused flow control " + flowControl);
   }

   public synchronized void addEventListener(SerialPortEventListener newListener) throws TooManyListenersException {
      if (listener != null)
         throw new TooManyListenersException();
      listener = newListener;
      eventThread = new Thread(new Runnable() {
         public void run() {
            deliverEvents();
         }
      }, "SerialPortEvents " + port.getSystemPortPath());
      eventThread.setDaemon(true);
      eventThread.start();
   }

   public synchronized void removeEventListener() {
      listener = null;
      eventThread = null;
   }

   public void notifyOnDataAvailable(boolean enable) {
      notifyOnData = enable;
   }

   public void close() {
      removeEventListener();
      port.closePort();
   }

   /**
    * Fires an event whenever more bytes have arrived than at the last event. What was read is
    * counted before what waits, so a read in between never counts twice.
    */
   private void deliverEvents() {
      Thread self = Thread.currentThread();
      long notified = 0;
      while (eventThread == self) {
         long arrived = bytesRead.get();
         arrived += Math.max(port.bytesAvailable(), 0);
         SerialPortEventListener current = listener;
         if (arrived > notified && notifyOnData && current != null) {
            notified = arrived;
            current.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
         }
         try {
            Thread.sleep(10);
         } catch (InterruptedException x) {
            return;
         }
      }
   }
}
