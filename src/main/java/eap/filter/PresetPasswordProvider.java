/*
 * Gives back, on every request, the password fixed at construction.
 */
package eap.filter;

public class PresetPasswordProvider implements PasswordProvider {

   private String password;

   public PresetPasswordProvider(String p) {
      password = p;
   }

   public String getPassword() {
      return password;
   }
}
