package eap.tar;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sequential reader of archive entries. The current entry's name, type and stream are valid until
 * nextEntry() is called.
 */
public interface Archive {

   /**
    * Advance the seek pointer to the next entry. The getStream() method will
    * then read the file.
    */
   public void nextEntry() throws IOException;

   public boolean hasNextEntry();
   public String getEntryName();

   public boolean isDirectory();
   public boolean isFile();

   public InputStream getStream();

}
