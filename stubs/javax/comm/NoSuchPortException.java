/*
 * Stand-in for the Java Communications API (javax.comm), whose jar no registry serves.
 */
package javax.comm;

@SuppressWarnings("serial")
public class NoSuchPortException extends Exception {
   public NoSuchPortException(String message) {
      super(message);
   }
}
