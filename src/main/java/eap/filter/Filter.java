/*
 * Wraps an input stream in an instance of a class known only by its name, and finds that class and
 * its constructor on first use. findConstructor picks a constructor taking an InputStream or,
 * failing that, one taking an InputStream and a String, and records in need_password which one it
 * found. instantiate runs it first, then asks the PasswordProvider for a password only in the
 * second case. Every failure, from a missing class to an exception inside the constructor, is
 * reported as a FilterException naming this filter.
 */
package eap.filter;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class Filter {

   // String name of the class that this instantiates
   private String classname;
   
   // File ending (eg. "ac") for files that should use this
   private String ending;

   // readable name of this filter
   private String name;

   // Constructor of the implementation class, and whether it also takes a
   // password (a String)
   private Constructor constructor;
   private boolean need_password;

   public Filter(String ending, String classname, String name) {
      this.ending = ending;
      this.classname = classname;
      this.name = name;
   }

   public String getEnding() {
      return this.ending;
   }

   public String getName() {
      return this.name;
   }

   private void findConstructor() throws FilterException {

      // constructor and need_password are set together, so a cached constructor means
      // need_password is already valid.
      if (constructor != null) {
         // Done in a previous call
         return;
      }

      Class impl_class = null;
      try {
         impl_class = Class.forName(classname);
      } catch (ClassNotFoundException e) {
         // Software not available
         throw new FilterException("Software not present", this, e);
      }

      // The stream-only constructor is tried first, so a class offering both constructors is never
      // given a password.
      try {
         Class args[] = new Class[1];
         args[0] = InputStream.class;
         constructor = impl_class.getConstructor(args);
         need_password = false;
         return;
      } catch (NoSuchMethodException t) {
         // Fall through and try the constructor that also takes a password
      }

      try {
         Class args[] = new Class[2];
         args[0] = InputStream.class;
         args[1] = String.class;
         constructor = impl_class.getConstructor(args);
         need_password = true;
         return;
      } catch (NoSuchMethodException t) {
         throw new FilterException("No appropriate constructor", this, t);
      }
   }

   public InputStream instantiate(InputStream in, PasswordProvider password_source)
   throws FilterException {

      // Check constructor existence
      findConstructor();

      // Construct the arguments
      Object args[];
      if (need_password) {

         if (password_source == null)
            throw new FilterException("No password provider available",
                  this,null);

         args = new Object[2];
         args[0] = in;
         // The provider is asked again on each call, and whatever it returns, null included, is
         // passed to the constructor.
         args[1] = password_source.getPassword();

      } else {
         args = new Object[1];
         args[0] = in;
      }

      // Build the stream
      try {
         return (InputStream) constructor.newInstance(args);
      } catch (InstantiationException t) {
         throw new FilterException(
               "Implementation class is abstract or an interface", this, t);

      } catch (IllegalAccessException t) {
         throw new FilterException(
               "Implementation class does not have a public constructor", this,
               t);

      } catch (InvocationTargetException t) {
         Throwable inner_cause;
         // getCause is tried first, with getTargetException as the fallback for the same wrapped
         // exception.
         try {
            inner_cause = t.getCause();
         } catch (Throwable ignore) {
            inner_cause = t.getTargetException();
         }

         throw new FilterException(
               "Could not create filtering object - bad password or data format",
               this, inner_cause);

      } catch (ClassCastException t) {
         // Raised by the cast on the newInstance result when the class builds something other than
         // an InputStream.
         throw new FilterException("Bad implementation - " + classname
               + " is not a subclass of java.io.InputStream", this, t);
      }
      
   }
   
   public String toString() {
      return "Filter " + getName() + " for ending " + getEnding();
   }
   
}
