/*
 * An IOException for data that ends before the byte count a header or a limit promised.
 */
package eap.tar;

import java.io.IOException;

public class TruncatedException extends IOException {

   public TruncatedException() {
      super();
   }
   public TruncatedException(String s) {
      super(s);
   }
}
