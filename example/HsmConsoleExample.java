/*
 * Opens a serial port, starts an HSM console session on it and prints the LMK check value, then
 * one generated ZMK component with its encrypted form and check value. The port is opened and
 * configured first, and the session is built on it. A listener is added before any request, so
 * status changes during the requests are printed. The session is closed last.
 */
import com.evvalio.hsmconsole.HSMStatusEvent;
import com.evvalio.hsmconsole.HsmConsoleSession;
import com.evvalio.hsmconsole.HsmStatusChangeListener;
import com.evvalio.hsmconsole.IHsmConsoleSession;
import com.evvalio.hsmconsole.ZMKComponent;
import com.evvalio.securecrypto.HsmType;
import com.evvalio.securecrypto.RefinedKeyUsage;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

/**
 * The library's example: prints the LMK check value and a generated ZMK component.
 * Usage: HsmConsoleExample RG7000|RG8000|CM250|PS9000 [PORT]
 */
public class HsmConsoleExample {

   public static void main(String[] args) throws Exception {
      // The suffix is appended to the first argument, so RG7000 becomes RG7000_HSM_TYPE; any other
      // word makes valueOf throw IllegalArgumentException, and no arguments at all throws
      // ArrayIndexOutOfBoundsException.
      HsmType hsmType = HsmType.valueOf(args[0] + "_HSM_TYPE");
      String portName = args.length > 1 ? args[1] : "COM1";

      SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier(portName).open("HsmConsoleExample", 0);
      port.setSerialPortParams(38400, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_ODD);
      port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

      IHsmConsoleSession session = HsmConsoleSession.getInstance(hsmType, port, null);
      session.addHSMStatusListener(new HsmStatusChangeListener() {
         public void statusChanged(HSMStatusEvent statusEvent) {
            System.out.println("HSM status: " + HSMStatusEvent.getStatusDescription(statusEvent.getStatus()));
         }
      });

      System.out.println("LMK check value: " + session.getMasterKeyCheckValue());

      // The PS9000 takes the key size in bits, the other types in bytes.
      int keySize = hsmType == HsmType.PS9000_HSM_TYPE ? 128 : 16;
      ZMKComponent component = session.generateKeyComponent(RefinedKeyUsage.ZMK, keySize);
      System.out.println("Clear ZMK component: " + component.getClearZMK());
      System.out.println("Encrypted ZMK component: " + component.getEncryptedZMK());
      System.out.println("Key check value: " + component.getkeyCV());

      session.close();
   }
}
