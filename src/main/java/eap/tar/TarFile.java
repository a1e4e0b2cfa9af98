/*
 * Reads a tar archive strictly forward from one stream and holds only the current header. The
 * constructor reads the first header. The data of each file entry is then exposed through a
 * LimitedInputStream over the shared stream. nextEntry drains that data, skips the padding up to
 * the 512-byte block boundary and reads the next header.
 */
package eap.tar;

import java.io.IOException;
import java.io.InputStream;

public class TarFile implements Archive {

   public static final int BLOCK_SIZE = 512;

   TarHeader header;

   InputStream in;

   LimitedInputStream file_stream;

   public TarFile(InputStream in) throws IOException {
      this.in = in;
      header = new TarHeader();
      nextEntry();
   }

   public void nextEntry() throws IOException {
      if (header.isEOF())
         return;

      // Close the stream to ensure pointer alignment
      if (file_stream != null) {
         file_stream.close();
         
         // Skip to the next block
         long long_size = header.getSize();
         // The size is rounded up to a whole block: a size of 1000 rounds to 1024, giving 24 bytes
         // of padding, and a size of 512 gives 0.
         long desired_padding = ((long_size + BLOCK_SIZE - 1) / BLOCK_SIZE *
                           BLOCK_SIZE) - long_size;
         long skipped = 0;
         while (skipped < desired_padding) {
            long n = in.skip(desired_padding - skipped);
            if (n < 1)
               throw new TruncatedException();
            skipped += n;
         }
         
      }

      // Set the header, with this new stream
      header.read(in);
      if (header.isFile()) {
         file_stream = new LimitedInputStream(in, header.getSize()); 
      } else
         file_stream = null;
      
   }

   public boolean hasNextEntry() {
      return !header.isEOF();
   }

   public String getEntryName() {
      return header.getName();
   }

   public boolean isDirectory() {
      return header.isDirectory();
   }
   public boolean isFile() {
      return header.isFile();
   }

   public TarHeader getTarHeader() {
      return header;
   }

   public InputStream getStream() {
      return file_stream;
   }

}
