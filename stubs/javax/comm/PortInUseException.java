/*
 * Stand-in for the Java Communications API (javax.comm), whose jar no registry serves.
 */
package javax.comm;

@SuppressWarnings("serial")
public class PortInUseException extends Exception {
   public PortInUseException(String message) {
      super(message);
   }
}
