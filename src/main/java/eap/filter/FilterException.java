/*
 * An IOException that also records the Filter that failed and the underlying cause, which may be
 * null.
 */
package eap.filter;

import java.io.IOException;

public class FilterException extends IOException {

   Filter filter;
   
   public FilterException(String message, Filter intended_filter, Throwable cause) {
      super(message);
      initCause(cause);
      filter = intended_filter;
   }
   
   public Filter getFilter() {
      return filter;
   }
}
