package com.evvalio.hsmconsole;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.evvalio.securecrypto.HsmType;

/**
 * Test helper: the HSM stand-in started under socat on its own link, and sessions on it.
 */
class StandIn {
   private static int count;

   final String link;
   private final Process process;

   StandIn(String dialect, String... settings) throws Exception {
      link = "/tmp/hsm-standin-test-" + (++count);
      // A link left from an earlier run would end the wait below before socat has made the new
      // one.
      new File(link).delete();
      // The script and the log are found relative to the working directory, so tests must run from
      // the project root.
      List<String> command = new ArrayList<String>(Arrays.asList("bash", "stubs/hsm-standin.sh", dialect, link));
      command.addAll(Arrays.asList(settings));
      process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/standin.log")).start();
      // This waits at most 100 × 50 ms = 5 s. If the link never appears, nothing fails here and
      // openPort is the first to fail.
      for (int i = 0; i < 100 && !new File(link).exists(); i++)
         Thread.sleep(50);
      // Gives the stand-in's JVM time to start reading.
      Thread.sleep(1500);
   }

   SerialPort openPort() throws Exception {
      SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier(link).open("test", 0);
      port.setSerialPortParams(38400, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_ODD);
      return port;
   }

   IHsmConsoleSession session(HsmType type) throws Exception {
      return HsmConsoleSession.getInstance(type, openPort(), null);
   }

   void stop() throws InterruptedException {
      process.destroy();
      process.waitFor();
   }

   /** The hex data encrypted under the hex key with DESede, as the stand-in does. */
   static String encrypt(String hexKey, String hexData) throws Exception {
      byte[] key = unhex(hexKey);
      byte[] tripleKey = new byte[24];
      // The key repeats to 24 bytes: a 16-byte key K1K2 becomes K1K2K1, and an 8-byte key K1K1K1,
      // which is single DES.
      for (int i = 0; i < 24; i++)
         tripleKey[i] = key[i % key.length];
      // With no padding the data must be whole 8-byte blocks, else doFinal throws.
      Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tripleKey, "DESede"));
      StringBuilder hex = new StringBuilder();
      for (byte b : cipher.doFinal(unhex(hexData)))
         hex.append(String.format("%02X", b & 0xff));
      return hex.toString();
   }

   /** Key check value of a hex key: zeros encrypted under it, 16 hex digits. */
   static String kcv(String hexKey) throws Exception {
      // This is one zero block, and all 16 hex digits are kept.
      return encrypt(hexKey, "0000000000000000");
   }

   /** An LMK's check: its key check value with A-F as 0-5. */
   static String lmkCheck(String hexKey) throws Exception {
      StringBuilder check = new StringBuilder();
      for (char c : kcv(hexKey).toCharArray())
         check.append(c >= 'A' ? (char) (c - 'A' + '0') : c);
      return check.toString();
   }

   static String xor(String a, String b) {
      byte[] x = unhex(a);
      byte[] y = unhex(b);
      StringBuilder hex = new StringBuilder();
      // The result has a's length, so b must be at least as long.
      for (int i = 0; i < x.length; i++)
         hex.append(String.format("%02X", (x[i] ^ y[i]) & 0xff));
      return hex.toString();
   }

   private static byte[] unhex(String hex) {
      // There are no checks: an odd trailing digit is dropped, and a non-hex pair throws
      // NumberFormatException.
      byte[] data = new byte[hex.length() / 2];
      for (int i = 0; i < data.length; i++)
         data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      return data;
   }
}
