/*
 * An applet that fetches the archive named by its SOURCE parameter, relative to the page, and
 * passes it through the FilterBroker, which strips one registered ending per filter and may ask
 * for a password. If the remaining name ends in .tar, a TarFile is opened over the filtered
 * stream. Download starts a thread that walks the entries, filters each file again by its own name
 * and writes it under the directory in the text field, while updating a per-file and a
 * whole-archive progress bar. The directory text is kept in the applet context so it can be
 * offered on the next run.
 */
package eap.tar;

import eap.filter.AppletPasswordProvider;
import eap.filter.FilterBroker;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlException;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Unpacker extends JApplet implements Runnable, ActionListener,
      DocumentListener {

   /**
    * Set by open only when the filtered name ends in .tar; otherwise it stays null.
    */
   Archive archive;
   FilterBroker filters;

   AppletPasswordProvider passwords;

   JButton download_button;
   JTextField dir_field;
   JLabel messages;
   JFileChooser file_chooser;
   JButton browser_button;
   
   JProgressBar file_progress, total_progress;
   /**
    * The content length, negative when the server sends none. Only a positive length wraps
    * archive_in in a LimitedInputStream, whose available count then drives the total progress bar.
    */
   long archive_size;
   InputStream archive_in;

   public Unpacker() {
      filters = new FilterBroker();
      this.passwords = new AppletPasswordProvider(this);
      filters.setPasswordProvider(passwords);

      // Without filter.properties the broker has no filters, so every stream is used as it
      // arrives.
      try {
         filters.addDefaultFilters();
      } catch (IOException e) {
         // Just don't bother with the software
      }
   }

   public void init() {

      // Install 3 rows
      getContentPane().setLayout(new GridLayout(3, 1));

      // Text field for directory
      dir_field = new JTextField();
      String user_dir = getUserDir();
      // Falls back to user.dir when nothing is stored; if the security manager refuses that
      // property, the field stays empty.
      if( user_dir == null || user_dir.compareTo("") == 0)
      {
          try {
              dir_field.setText(System.getProperty("user.dir", ""));
          } 
          catch (AccessControlException ace) 
          {/*ignore*/}
      }
      else
      {
          dir_field.setText(user_dir);
      }
      
      // Button to download, and button to fire up a browser dialog
      download_button = new JButton("Download");
      download_button.addActionListener(this);
      browser_button = new JButton("Browser");
      browser_button.addActionListener(this);
      file_chooser = new JFileChooser();

      // Group all three on the first row
      JPanel button_panel = new JPanel();
      button_panel.setLayout(new BorderLayout());
      button_panel.add(download_button, BorderLayout.WEST);
      button_panel.add(dir_field, BorderLayout.CENTER);
      button_panel.add(browser_button, BorderLayout.EAST);
      // The listener is added after the initial text is set, so filling in the field does not
      // write that text back to the context.
      dir_field.getDocument().addDocumentListener(this);
      
      getContentPane().add(button_panel);
      getContentPane().add(messages = new JLabel());

      // Next row for progress
      JPanel progress_panel = new JPanel();
      progress_panel.setLayout(new GridLayout(2, 1));
      progress_panel.add(file_progress = new JProgressBar());
      progress_panel.add(total_progress = new JProgressBar());     
      file_progress.setBackground(Color.white);
      total_progress.setBackground(Color.white);
      file_progress.setBorderPainted(false);
      total_progress.setBorderPainted(false);
      getContentPane().add(progress_panel);
      
      String datafile = getParameter("SOURCE");
      if (datafile == null) {
         message("This applet has no data source");
         return;
      }
      
      try {
         // The archive is fetched and filtered here, during init, so any password prompt comes
         // when the applet loads and not on Download.
         open(datafile);
      } catch (IOException e) {
         message(e);
         return;
      }

      // Ready to go!
      message("Click Browser button to choose a directory in which to unpack the data and click \"Download\"");
   }

   public void message(String s) {
      if (messages != null)
         messages.setText(s);
      else
         System.out.println(s);
   }

   private void message(Throwable t) {
      message("Error: " + t);
   }

   public void open(String filename) throws IOException {
      archive = null;
      if (filename == null)
         return;

      URL url = new URL(getDocumentBase(), filename);
      URLConnection conn = url.openConnection();
      archive_size = conn.getContentLength();
      if (archive_size > 0)
         archive_in = new LimitedInputStream(conn.getInputStream(), archive_size);
      else
         archive_in = conn.getInputStream();

      // Filtering goes by the URL path: with a .gz filter registered, /d/x.tar.gz is unwrapped
      // once and leaves /d/x.tar as the last file name.
      InputStream in = filters.filter(archive_in, url.getPath());

      if (filters.getLastFileName().endsWith(".tar")) {
         archive = new TarFile(in);
      }

      // Remember any password entered while opening the archive
      passwords.savePassword();
   }

   
    public void changedUpdate(DocumentEvent ev)
    {
        this.getAppletContext();
        saveUserDir(dir_field.getText() + "a");
    }

   
    /**
     * Every keystroke in the field rewrites the stored directory.
     */
    public void insertUpdate(DocumentEvent ev)
    {
        saveUserDir(dir_field.getText());
    }

    
    public void removeUpdate(DocumentEvent ev)
    {
        saveUserDir(dir_field.getText());
    }   

    
    /**
     * The directory is stored as a serialized String in the USER_DIR stream; a missing stream or
     * any failure to read it gives null.
     */
    public String getUserDir()
    {
        AppletContext appletCtx = this.getAppletContext();
        InputStream in = appletCtx.getStream("USER_DIR");
        
        if (in == null)
           return null;
        
        try {
           ObjectInputStream oin = new ObjectInputStream(in);
           String user_dir = (String) oin.readObject();
           // Success!
           return user_dir; 
        } catch (Throwable t) {
           // Fall though and return null
        }
        
        return null;
    }
    
    /**
     * Save the user directory in the applet context, for the next time we
     * run the applet.
     */
    public void saveUserDir(String new_user_dir) {
       
       // Nothing to do?
       if (new_user_dir == null)
          return;
       
       // Serializes the string into a byte array and stores it as a stream under USER_DIR, in
       // place of the earlier value; any failure is ignored.
       try {
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          ObjectOutputStream out = new ObjectOutputStream(buffer);
          out.writeObject(new_user_dir);
          out.close();

          AppletContext context = this.getAppletContext();
          InputStream in = new ByteArrayInputStream(buffer.toByteArray());
          context.setStream("USER_DIR", in);
          
       } catch (Throwable t) {
          // Oh well, we will just have to do without the stored user dir.
          return;
       }
    }
    
    
    public void actionPerformed(ActionEvent ev) {

        if (ev.getSource() == download_button) {
            // Unpacking runs on its own thread, so the Swing event thread stays free to repaint
            // the progress bars and messages.
            Thread thread = new Thread(this);
            thread.start();
            return;
        }

        if (ev.getSource() == browser_button) {
            // Files can be selected too, but a file path put in the field is rejected later by the
            // directory check in unpack.
            file_chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            int option = file_chooser.showOpenDialog(this);
            if (option == JFileChooser.APPROVE_OPTION) {
                File user_dir = file_chooser.getSelectedFile();
                dir_field.setText(user_dir.getAbsolutePath());
            }
            return;
        }
    }

    
    public void unpack(File user_dir) throws IOException {

       if (user_dir == null)
          return;

       // Does this directory exist? If not, make it so
       if (!user_dir.exists()) {
          // The result of mkdirs is not checked; a failed creation is caught by the isDirectory
          // test below.
          user_dir.mkdirs();
       }
       
       if (!user_dir.isDirectory())
          throw new IOException(user_dir.getPath() + " is not a directory");

       while (archive.hasNextEntry()) {
          String name = archive.getEntryName(); 
          message(name);
          
          if (archive.isDirectory()) {
             File dir = resolveEntry(user_dir, name);
             dir.mkdirs();
          } else if (archive.isFile()) {
             InputStream in = archive.getStream();
             // Nothing has been read from the entry yet, so this is the whole entry size.
             long filesize = in.available();
             file_progress.setValue(0);
             
             in = filters.filter(in, name);
             // The name with the filter endings removed, so docs/a.txt.gz becomes docs/a.txt when
             // a .gz filter is registered.
             String filtered_name = filters.getLastFileName();
             message(filtered_name);
             
             File copy_file = resolveEntry(user_dir, filtered_name);
             OutputStream out = new FileOutputStream(copy_file);
             
             // Copy the data
             byte buffer[] = new byte[1024];
             int n;
             int percent_read = 0;
             
             try {
                while ((n = in.read(buffer)) > 0) {
                   out.write(buffer, 0, n);
                   // Progress counts the raw entry bytes consumed, not the decompressed output: a
                   // filesize of 2048 with 512 bytes left gives 1536*100/2048 = 75.
                   percent_read = (int) ((filesize - archive.getStream().available())
                         * 100 / filesize);
                   file_progress.setValue(percent_read);
                   if (archive_size>0){
                       // Whole-archive progress uses the raw download bytes left, so it updates
                       // only when the server gave a length.
                       int val = (int) ((archive_size - archive_in.available()) * 100 / archive_size);
                       total_progress.setValue(val);
                   }
                }
             } finally {
                // The output is closed even when reading or writing fails, before the exception
                // reaches run.
                out.close();
             }

             // Close up
             message("done copying " + filtered_name);
             in.close();

             // Another successful password??
             passwords.savePassword();
          }
          
          // Called for every entry type. For a file it drains any data the filters left unread, so
          // the next header is read at the right offset.
          archive.nextEntry();
       }
       
    }

    /**
     * Compares canonical paths, so names with .. or links that lead out of base are refused: with
     * base /u/out, ../x resolves to /u/x and throws. The separator is appended so that /u/outside
     * does not pass as inside /u/out.
     */
    private File resolveEntry(File base, String name) throws IOException {
       File target = new File(base, name);
       String base_path = base.getCanonicalPath();
       String target_path = target.getCanonicalPath();
       String prefix = base_path.endsWith(File.separator) ? base_path
             : base_path + File.separator;
       if (!target_path.equals(base_path) && !target_path.startsWith(prefix))
          throw new IOException(name + " is outside " + base.getPath());
       return target;
    }

    /**
     * Any failure, runtime errors included, is shown in the label. The total bar goes to 100 only
     * on success, and the button is not enabled again.
     */
    public void run() {
        download_button.setEnabled(false);
        File user_dir = new File(dir_field.getText());

        try {
            message("Downloading ......");
            unpack(user_dir);
            total_progress.setValue(100);
            message("Download complete");
        } catch (Throwable e) {
            message(e);
        }
    }

}
