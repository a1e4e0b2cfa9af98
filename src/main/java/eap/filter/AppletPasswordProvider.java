package eap.filter;

import java.applet.Applet;
import java.applet.AppletContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Supplies a password from, in order, the PASSWORD applet parameter, a copy stored in the applet
 * context for the DATASET parameter, or a popup prompt.
 */
public class AppletPasswordProvider implements PasswordProvider {

   private Applet applet;
   private String new_password;

   public AppletPasswordProvider(Applet applet) {
      this.applet = applet;
   }

   public String getPassword() {
      // Cleared on every call so that savePassword() stores only a password the user has just
      // typed, never one taken from a parameter or the stored copy.
      new_password = null;

      // Try 1: password as an applet parameter
      String password = applet.getParameter("PASSWORD");
      if (password != null) {
         return password;
      }

      // Try 2: saved from an earlier use of this applet
      password = fetchPassword();
      if (password != null) {
         return password;
      }

      // Try 3: get from the user
      new_password = new PopupPasswordProvider(applet).getPassword();
      return new_password;
   }

   public void savePassword() {
      // Does nothing when the last getPassword() call did not prompt the user, because
      // new_password is then null.
      savePassword(new_password);
   }

   /**
    * Save the password in the applet context, for the next time we run the
    * applet.
    */
   public void savePassword(String new_password) {

      // Nothing to do?
      if (new_password == null)
         return;

      // Get the data set name - there is no point to storing the
      // password unless we call it something unique.
      String dataset = applet.getParameter("DATASET");
      // Without DATASET there is no key to store under, so nothing is saved.
      if (dataset == null) {
         return;
      }

      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(buffer);
         out.writeObject(new_password);
         out.close();

         AppletContext context = applet.getAppletContext();
         InputStream in = new ByteArrayInputStream(buffer.toByteArray());
         // The key is "PASSWORD_" plus the data set name, and fetchPassword and forgetPassword
         // must build the same key. Example: DATASET "a1" gives "PASSWORD_a1".
         context.setStream("PASSWORD_" + dataset, in);

      } catch (Throwable t) {
         // Oh well, we will just have to do without the stored password.
         return;
      }
   }

   /**
    * Try to get a saved password for this applet.
    * 
    * @return password saved in the applet context, or null if there isn't one.
    */
   private String fetchPassword() {
      // Get the data set name - there is no point to storing the
      // password unless we call it something unique.
      String dataset = applet.getParameter("DATASET");
      if (dataset == null)
         return null;

      // See if we have a password stored for this data set
      AppletContext context = applet.getAppletContext();
      // Null means nothing has been stored for this data set.
      InputStream in = context.getStream("PASSWORD_" + dataset);
      if (in == null)
         return null;

      try {
         ObjectInputStream oin = new ObjectInputStream(in);
         // Any failure, including a stored object that is not a String, yields null, so the caller
         // falls back to prompting.
         String password = (String) oin.readObject();

         // Success!
         return password;

      } catch (Throwable t) {
         // Fall though and return null
      }

      return null;
   }

   /**
    * Forget the stored password for this applet.
    */
   public void forgetPassword() {
      // Get the data set name - there is no point to storing the
      // password unless we call it something unique.
      String dataset = applet.getParameter("DATASET");
      if (dataset == null)
         return;

      AppletContext context = applet.getAppletContext();
      try {
         // Setting a null stream removes the entry for this key.
         context.setStream("PASSWORD_" + dataset, null);
      } catch (IOException e) {
      }
   }

}
