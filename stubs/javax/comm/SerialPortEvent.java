/*
 * Stand-in for the Java Communications API (javax.comm), whose jar no registry serves.
 */
package javax.comm;

import java.util.EventObject;

@SuppressWarnings("serial")
public class SerialPortEvent extends EventObject {
   public static final int DATA_AVAILABLE = 1;

   private final int eventType;

   /**
    * Unlike javax.comm, this event carries only its type, with no old or new value.
    */
   public SerialPortEvent(SerialPort source, int eventType) {
      super(source);
      this.eventType = eventType;
   }

   public int getEventType() {
      return eventType;
   }
}
