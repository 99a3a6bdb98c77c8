/*
 * Builds the login window from a JFormDesigner form and routes the choice made there: a matching
 * user password hands that user to GPD.showPatientWindow, guest skips the check, the admin
 * password opens the user manager, and Exit or closing the window calls GPD.shutdown(true). The
 * frame object itself listens to all four buttons and tells them apart by event source. With a
 * null dao the window only shows GPD.bootupError. setVisible(true) reloads the user names from the
 * dao each time the window is shown.
 */
package com.calmevo.gpd;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

class LoginFrame implements ActionListener
{
   private JFrame loginFrame;
   
   private JComboBox<String> userComboBox;
   private DefaultComboBoxModel<String> userComboBoxModel;
   
   private JPasswordField passwordField;
   
   private JTextArea errorArea;
   
   private JButton loginButton,
                   guestButton,
                   adminButton,
                   exitButton;
   
   private GpdDAO dao;
   
   //-----------------------------------------------------------

   @SuppressWarnings("unchecked")
   LoginFrame( GpdDAO dao )
   {
      this.dao = dao;
      
      // Failures while building the form are logged here rather than rethrown.
      try
      {
         FormModel formModel = FormLoader.load( "com/calmevo/gpd/LoginFrame.jfd" );
         FormCreator creator = new FormCreator( formModel );
         
         loginFrame = (JFrame)creator.createWindow(null);
         
         userComboBox  = creator.getComboBox("userComboBox");
         // The cast needs the form's passwordField to be a JPasswordField; a mismatch throws
         // ClassCastException, which the catch below logs.
         passwordField = (JPasswordField)creator.getTextField("passwordField");
         errorArea     = creator.getTextArea("errorArea");
         
         loginButton = creator.getButton("loginButton");
         guestButton = creator.getButton("guestButton");
         adminButton = creator.getButton("adminButton");
         exitButton  = creator.getButton("exitButton");
         
         for( JButton b : Arrays.asList(loginButton, guestButton, adminButton, exitButton) )
            b.addActionListener(this);
         
         // populateUserList edits this model directly, so the form's combo must use a
         // DefaultComboBoxModel.
         userComboBoxModel = (DefaultComboBoxModel<String>)userComboBox.getModel();
         
         loginFrame.setIconImage(GUIUtils.getGpdIcon(0,0).getImage());
         // Enter in the password field presses Login.
         loginFrame.getRootPane().setDefaultButton(loginButton);
         
         // The login window is the only one showing: closing it exits the program
         loginFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
         loginFrame.addWindowListener( new WindowAdapter()
         {
            @Override public void windowClosing(WindowEvent e)
            {
               GPD.shutdown(true);
            }
         });
         
         // The database could not be opened: show why, and allow only Exit
         if( dao == null )
         {
            errorArea.setText(GPD.bootupError);
            errorArea.setVisible(true);
            
            List<JComponent> disabled = Arrays.asList(userComboBox, passwordField, loginButton, guestButton, adminButton);
            for( JComponent c : disabled )
               c.setEnabled(false);
            
            // Packing after the error area is made visible sizes the window to fit it.
            loginFrame.pack();
            loginFrame.setLocationRelativeTo(null);
         }
      }
      catch( Exception ex)
      {
         Utils.logger.log(Level.WARNING, "LoginFrame()", ex);
      }
   }
   
   void setVisible(boolean v)
   {
      // Only a working database refreshes the list, and the password is cleared so each showing
      // starts with an empty field.
      if( v && dao != null )
      {
         populateUserList();
         passwordField.setText("");
      }
      
      loginFrame.setVisible(v);
      if( v )
         loginFrame.toFront();
   }
   
   private void populateUserList()
   {
      // Clearing first keeps repeated showings from duplicating names; it also resets the
      // selection, so the first name added becomes selected unless lastuser replaces it.
      userComboBoxModel.removeAllElements();
      
      for( String name : dao.getUsernames() )
         userComboBoxModel.addElement(name);
      
      String lastUser = GPD.prefs.getProperty("lastuser");
      // lastuser is restored only while remember_last_user is set and the name is still in the
      // list; for example, a deleted user leaves the first name selected.
      if( Utils.parseBoolean(GPD.prefs.getProperty("remember_last_user")) && userComboBoxModel.getIndexOf(lastUser) >= 0 )
         userComboBoxModel.setSelectedItem(lastUser);
   }
   
   private void login( User u )
   {
      loginFrame.setVisible(false);
      
      // Saving under the same flag feeds populateUserList the next time the window is shown.
      if( Utils.parseBoolean(GPD.prefs.getProperty("remember_last_user")) )
         GPD.prefs.setProperty("lastuser", u.username);
      
      GPD.showPatientWindow(u);
   }
   
   @Override public void actionPerformed(ActionEvent e)
   {
      Object source = e.getSource();
      // Read for every button, though only Login and Admin use it.
      String password = new String( passwordField.getPassword() );
      
      // Log in as the selected user
      if( source == loginButton )
      {
         User u = dao.getUser( (String)userComboBox.getSelectedItem() );
         if( Utils.checkPassword(password, u.passwordHash) )
            login(u);
         else
         {
            JOptionPane.showMessageDialog( loginFrame, "Wrong password", "Login", JOptionPane.ERROR_MESSAGE );
            // Clearing after a failure makes the next try start from an empty field.
            passwordField.setText("");
         }
      }
      
      // Log in as guest
      else if( source == guestButton )
      {
         login(GPD.guestUser);
      }
      
      // User administration, behind the admin password
      else if( source == adminButton )
      {
         // The same password field serves for the admin password.
         if( Utils.checkPassword(password, dao.getAdminPasswordHash()) )
         {
            loginFrame.setVisible(false);
            GPD.showManageUsersWindow(true);
         }
         else
         {
            JOptionPane.showMessageDialog( loginFrame, "Wrong admin password", "User Admin", JOptionPane.ERROR_MESSAGE );
            passwordField.setText("");
         }
      }
      
      // Exit
      else if( source == exitButton )
      {
         GPD.shutdown(true);
      }
   }
   
} // End class LoginFrame
