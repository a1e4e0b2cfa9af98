/*
 * Exposes at most length bytes of an underlying stream and counts them in nread, so a tar entry
 * can be read as its own stream. Running out of underlying data before the limit raises
 * TruncatedException instead of a normal end of stream. close does not close the underlying
 * stream; it skips the unread rest, so the next reader starts right after the limit.
 */
package eap.tar;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {

   InputStream in;
   
   long length;
   long nread;

   long mark;
   long mark_read_limit; 
   public LimitedInputStream(InputStream in, long length) {
      this.in = in;
      this.length = length;
      nread = 0;
   }

   public long getBytesRead() {
      return nread;
   }

   public long getLength() {
      return length;
   }

   /**
    * Reports the bytes left within the limit, not what the underlying stream holds, and truncates
    * the count to int.
    */
   public int available() {
      return (int) (length - nread);
   }

   public void close() throws IOException {
      long n;
      while ((n = length - nread)  > 0) {
         if (skip(n) < 1)
            throw new TruncatedException();
      }
   }   

   public int read() throws IOException {
      if (nread >= length)
         return -1;
      
      int c = in.read();
      if (c == -1)
         throw new TruncatedException();

      nread++;
      return c;
   }

   public int read(byte[] b, int off, int len) throws IOException {
      long n = length - nread;
      if (n == 0)
         return -1;
      
      // Requests are clamped to the remaining limit: with length 10, nread 8 and len 1024, at most
      // 2 bytes are read.
      if (len > n)
         len = (int) n;
      
      n = in.read(b, off, len);
      if (n == -1)
         throw new TruncatedException();
      
      nread += n;
      return (int) n;
   }

   public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
   }
   
   public long skip(long n) throws IOException {
      long max = (length - nread);
      if (max == 0)
         return -1;
      
      if (n > max)
         n = max;
      
      n = in.skip(n);
      nread += n;
      return n;
   }

   public boolean markSupported() {
      return in.markSupported();
   }
   
   public void mark(int read_limit) {
      mark = nread;
      mark_read_limit = read_limit;
      in.mark(read_limit);
   }

   public void reset() throws IOException {
      if (!in.markSupported())
         throw new IOException("Marks not supported");
      if (nread - mark > mark_read_limit)
         throw new IOException("Past read limit for last mark");
      
      in.reset();
      nread = mark;
   }
   
}
