/*
 * Parses one tar header from a stream, field by field, in either the old UNIX layout or the ustar
 * layout, which adds owner names, device numbers and a path prefix. Text fields are NUL-padded
 * ASCII and numeric fields are octal text. After the fields, read skips to the end of the 512-byte
 * block, so the stream then sits at the entry's data. A header with an empty name and a zero size
 * marks the end of the archive.
 */
package eap.tar;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class TarHeader {

   public static final int FILE_TYPE = 0;
   public static final int HARD_LINK_TYPE = 1;
   public static final int SYMBOLIC_LINK_TYPE = 2;
   public static final int CHARACTER_SPECIAL_DEV_TYPE = 3;
   public static final int BLOCK_SPECIAL_DEV_TYPE = 4;
   public static final int DIRECTORY_TYPE = 5;
   public static final int FIFO_TYPE = 6;
   
   String name;
   String mode;
   String user;
   String group;
   long size;
   long modify_time;
   long checksum;
   int type;
   String link_name;

   String format;
   boolean is_ustar;
   int dev_major;
   int dev_minor;
   String prefix;

   // Number of bytes read once we started getting the data
   // for this header - the data starts at the next block boundary.
   int bytes_so_far;
   
   public String getName() {
      // prefix is "" for old-format headers; for ustar it holds the leading part of the path, which
      // joins the name with a slash.
      return prefix.length() == 0 ? name : prefix + "/" + name;
   }

   public long getSize() {
      return size;
   }

   public String getFormat() {
      return format;
   }

   public boolean isDirectory() {
      return type == DIRECTORY_TYPE || (!is_ustar && name.endsWith("/"));
   }

   public boolean isFile() {
      return !isEOF() && type == FILE_TYPE && (is_ustar || !name.endsWith("/"));
   }

   public boolean isEOF() {
      // name is null before the first read, so this stays false until a header has been parsed.
      return name != null && name.length() == 0 && size == 0;
   }
   
   private String readString(InputStream in, int nbytes) throws IOException {
      byte bytes[] = new byte[nbytes];
      int i = 0;
      while (i < nbytes) {
         int n = in.read(bytes, i, nbytes - i);
         if (n == -1)
            throw new EOFException();
         i += n;
      }
      // The full field width is counted even though the trim below drops its NUL padding and
      // spaces, since trim removes every character at or below a space.
      bytes_so_far += nbytes;

      // trim zero-padded part
      String s = new String(bytes, "ASCII").trim();
      return s;
   }

   private long readLong(InputStream in, int nbytes) throws IOException {
      String s = readString(in, nbytes);
      if (s.length() == 0)
         return 0;
      // The field is octal text, so "00000001750" gives 1000.
      return Long.parseLong(s, 8);
   }

   private void skipPadding(InputStream in) throws IOException {

      // Skip to the end of the block
      int nblocks = bytes_so_far / TarFile.BLOCK_SIZE;
      // An old-format header consumes 263 bytes, which leaves 249 bytes of padding; a ustar header
      // consumes 500, which leaves 12.
      int desired_padding = (nblocks * TarFile.BLOCK_SIZE +
            TarFile.BLOCK_SIZE) - bytes_so_far;

      long n, skipped = 0;
      while (skipped < desired_padding) {
         n = in.skip(desired_padding - skipped);
         if (n < 1)
            throw new EOFException();
         skipped += n;
      }
   }

   public void read(InputStream in) throws IOException {

      bytes_so_far = 0;
      name = readString(in, 100);
      mode = readString(in, 8);
      user = readString(in, 8);
      group = readString(in, 8);
      size = readLong(in, 12);
      modify_time = readLong(in, 12);
      checksum = readLong(in, 8);
      // An empty type field parses as 0, so that entry counts as a regular file.
      type = (int) readLong(in, 1);
      link_name = readString(in, 100);
      String tag = readString(in, 6);
      
      // Trimming makes a magic field ending in NUL and one ending in a space both equal to ustar.
      if (tag.equals("ustar")) {
         format = "USTAR " + readString(in, 2);
         is_ustar = true;
         user = readString(in, 32);
         group = readString(in, 32);

         dev_major = (int) readLong(in, 8);
         dev_minor = (int) readLong(in, 8);
         prefix = readString(in, 155);

      } else {
         format = "UNIX";
         is_ustar = false;
         prefix = "";
      }

      skipPadding(in);
   }

}
