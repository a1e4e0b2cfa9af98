/*
 * Source of the password that Filter.instantiate asks for when its class needs one.
 */
package eap.filter;

public interface PasswordProvider {

   public String getPassword();
   
}
