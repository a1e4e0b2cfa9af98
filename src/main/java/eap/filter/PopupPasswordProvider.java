/*
 * Asks for a passphrase in a modal Swing input dialog over the given parent, which may be null;
 * cancelling the dialog returns null.
 */
package eap.filter;

import java.awt.Component;

import javax.swing.JOptionPane;

public class PopupPasswordProvider implements PasswordProvider {

   Component parent;
   
   public PopupPasswordProvider(Component parent) {
      this.parent = parent;
   }

   public PopupPasswordProvider() {
      this(null);
   }

   public String getPassword() {
      return JOptionPane.showInputDialog(parent,
            "Enter Passphrase");
   }
   
}
