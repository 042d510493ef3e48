/*
 * Stand-in for the Java Communications API (javax.comm), whose jar no registry serves. The port
 * work is handed on to jSerialComm; a port name that is not a path names a device under /dev.
 */
package javax.comm;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Collections;

public class CommPortIdentifier {
   private final String path;

   private CommPortIdentifier(String path) {
      this.path = path;
   }

   /**
    * The serial ports that jSerialComm finds on this machine.
    */
   public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
      List<CommPortIdentifier> ports = new ArrayList<CommPortIdentifier>();
      for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts())
         ports.add(new CommPortIdentifier(port.getSystemPortPath()));
      return Collections.enumeration(ports);
   }

   public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
      // Unlike javax.comm, no port list is searched: "ttyS0" becomes "/dev/ttyS0", and any path
      // that exists is accepted.
      String path = name.indexOf('/') >= 0 ? name : "/dev/" + name;
      if (!new File(path).exists())
         throw new NoSuchPortException("No such port: " + name);
      return new CommPortIdentifier(path);
   }

   /**
    * Opens the port; the owner name and the wait for another owner are not used.
    */
   public SerialPort open(String owner, int timeout) throws PortInUseException {
      com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(path);
      port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
            | com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
      if (!port.openPort())
         throw new PortInUseException("Port " + path + " could not be opened");
      return new SerialPort(port);
   }
}
