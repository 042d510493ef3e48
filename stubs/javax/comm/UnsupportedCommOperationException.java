/*
 * Stand-in for the Java Communications API (javax.comm), whose jar no registry serves.
 */
package javax.comm;

@SuppressWarnings("serial")
public class UnsupportedCommOperationException extends Exception {
   public UnsupportedCommOperationException(String message) {
      super(message);
   }
}
