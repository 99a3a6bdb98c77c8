/*
 * Provides an administrator window for managing accounts through a GpdDAO. The constructor builds
 * the window from a form and routes every button to the single actionPerformed, which tells them
 * apart by event source. From there it calls the DAO or GPD helpers to create, delete and
 * re-password users, transfer patients, set the admin password and run service codes. init should
 * be called before each showing so the sorted user list and the admin password field are reset,
 * and Close hides the window and returns to the login window instead of disposing it.
 */
package com.calmevo.gpd;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

class UserAdminFrame implements ActionListener
{
   private JFrame userAdminFrame;
   
   private JList<String> userList;
   /**
    * Holds the usernames shown in userList; populateUserList refills it and the delete path edits
    * it in place.
    */
   private DefaultListModel<String> userListModel;
   
   private JButton deleteUserButton;
   private JButton changeUserPasswordButton,
                   transferPatientsButton,
                   newUserButton;
   
   /**
    * Text typed here becomes the new admin password when changeAdminPasswordButton is confirmed.
    */
   private JTextField adminPasswordField;
   
   private JButton changeAdminPasswordButton;
   
   private JButton serviceCodeButton;
   
   private JButton closeButton;
   
   /**
    * Created on first use and kept, so later transfers reuse the same dialog after init resets it.
    */
   private TransferDialog transferDialog;
   
   /**
    * Assigned after the form is built, even if building it failed.
    */
   private GpdDAO dao;
   
   //-----------------------------------------------------------

   UserAdminFrame( GpdDAO dao )
   {
      // A form-loading failure is only logged and the constructor still returns, leaving any
      // components not yet found as null.
      try
      {
         FormModel formModel = FormLoader.load( "com/calmevo/gpd/UserAdminFrame.jfd" );
         FormCreator creator = new FormCreator( formModel );
         
         userAdminFrame = (JFrame)creator.createWindow(null);
         
         userList = creator.getList("userList");
         
         deleteUserButton            = creator.getButton("deleteUserButton");
         changeUserPasswordButton    = creator.getButton("changeUserPasswordButton");
         transferPatientsButton      = creator.getButton("transferPatientsButton");
         newUserButton               = creator.getButton("newUserButton");
         
         adminPasswordField          = creator.getTextField("adminPasswordField");
         changeAdminPasswordButton   = creator.getButton("changeAdminPasswordButton");
         
         serviceCodeButton = creator.getButton("serviceCodeButton");
         
         closeButton = creator.getButton("closeButton");
         
         // Every button shares this listener, and actionPerformed dispatches on the event source.
         List<JButton> buttons =
            Arrays.asList
            (
               deleteUserButton,
               changeUserPasswordButton,
               serviceCodeButton,
               transferPatientsButton,
               newUserButton,
               changeAdminPasswordButton,
               closeButton
            );
         for( JButton b : buttons )
            b.addActionListener(this);
         
         userListModel = new DefaultListModel<>();
         userList.setModel(userListModel);
         
         // Hiding keeps the frame and its contents, so setVisible(true) can show it again.
         userAdminFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
      }
      catch( Exception ex)
      {
         Utils.logger.log(Level.WARNING, "UserAdminFrame()", ex);
      }
      
      this.dao = dao;
   }
   
   void setVisible(boolean v)
   {
      userAdminFrame.setVisible(v);
      // toFront brings the window forward when it is shown again while already open behind others.
      if( v )
         userAdminFrame.toFront();
   }
   
   /**
    * Resets the window for a fresh session: reloads names from the DAO, drops any selection and
    * blanks the admin password field.
    */
   void init()
   {
      populateUserList();
      userList.clearSelection();
      adminPasswordField.setText("");
   }
   
   private void populateUserList()
   {
      userListModel.clear();
      
      // Sorts a copy so the DAO's collection is left unchanged. String natural order is
      // case-sensitive, so uppercase names sort before lowercase ones.
      List<String> usernames = new ArrayList<>( dao.getUsernames() );
      Collections.sort( usernames );
      
      for( String name : usernames )
         userListModel.addElement(name);
   }
   
   @Override public void actionPerformed(ActionEvent e)
   {
      Object source = e.getSource();
      
      // New user
      if( source == newUserButton )
      {
         // showInputDialog returns null on Cancel, which skips creation.
         String username = JOptionPane.showInputDialog( userAdminFrame, "Enter new username:" );
         if( username != null )
         {
            // Names are lower-cased, so Bob becomes bob for both the existence check and the new
            // account.
            username = username.toLowerCase();
            
            User u = dao.getUser(username);
            // An existing user with the lower-cased name blocks creation.
            if( u != null )
            {
               JOptionPane.showMessageDialog( userAdminFrame,
                                              Utils.fmt("The user \"%s\" already exists", username),
                                              "User Exists",
                                              JOptionPane.ERROR_MESSAGE
                                            );
            }
            else
            {
               try
               {
                  // The account is created with an empty password argument, and the message
                  // reminds the admin to set one.
                  u = GPD.createUser(username, "", dao);
                  JOptionPane.showMessageDialog( userAdminFrame, Utils.fmt("User %s created.\nRemember to set the user's password.", u.username) );
                  populateUserList();
                  // After reloading, the new name is selected and scrolled into view.
                  userList.setSelectedValue(username, true);
               }
               catch( IOException e1 )
               {
                  JOptionPane.showMessageDialog( userAdminFrame, "Database error: couldn't create user", "Error", JOptionPane.ERROR_MESSAGE );
               }
            }  // End else (user does not exist)
         }  // End if( username != null )
      }
      
      // Delete user
      else if( source == deleteUserButton )
      {
         String username = userList.getSelectedValue();
         if( username != null )
         {
            // An exact, case-sensitive match protects the built-in guest account from deletion,
            // and the same check below protects it from password changes.
            if( username.equals("guest") )
            {
               JOptionPane.showMessageDialog( userAdminFrame,
                                              "The guest user is built-in to the system, and cannot be deleted."
                                            );
            }
            else
            {
               int res = JOptionPane.showConfirmDialog( userAdminFrame,
                                                        Utils.fmt
                                                        (
                                                           "Delete user %s?\nThis includes all of the user's patients & treatments.",
                                                           username
                                                        ),
                                                        "Confirm Delete",
                                                        JOptionPane.YES_NO_OPTION
                                                      );
               // Deletion, which the message says includes the user's patients and treatments,
               // runs only on Yes.
               if( res == JOptionPane.YES_OPTION )
               {
                  try
                  {
                     GPD.deleteUser(username, dao);
                     // The list entry is removed directly instead of reloading from the DAO.
                     userListModel.removeElement(username);
                     userList.clearSelection();
                  }
                  catch( IOException e1 )
                  {
                     JOptionPane.showMessageDialog( userAdminFrame, "Database error: couldn't delete user", "Error", JOptionPane.ERROR_MESSAGE );
                  }
               }
            }
         }
         else
            JOptionPane.showMessageDialog( userAdminFrame, "No user selected" );
      }
      
      // Change password
      else if( source == changeUserPasswordButton )
      {
         String username = userList.getSelectedValue();
         if( username != null )
         {
            if( username.equals("guest") )
            {
               JOptionPane.showMessageDialog( userAdminFrame,
                                              "The guest user is built-in to the system, and cannot be altered."
                                            );
            }
            else
            {
               String newPW = JOptionPane.showInputDialog( userAdminFrame, Utils.fmt("Enter new password for %s", username) );
               // Only Cancel (null) skips the change; an empty entry is accepted and hashed like
               // any other password.
               if( newPW != null )
               {
                  // Fetches the stored user, replaces its hash with one from Utils.hashPassword
                  // and saves it back.
                  User u = dao.getUser(username);
                  u.passwordHash = Utils.hashPassword(newPW);
                  try
                  {
                     dao.saveUser(u);
                     JOptionPane.showMessageDialog( userAdminFrame, "Password changed." );
                  }
                  catch( IOException e1 )
                  {
                     JOptionPane.showMessageDialog( userAdminFrame, "Database error: couldn't change password", "Error", JOptionPane.ERROR_MESSAGE );
                  }
               }
            }
         }
         else
            JOptionPane.showMessageDialog( userAdminFrame, "No user selected" );
      }
      
      // Transfer Patients
      else if( source == transferPatientsButton )
      {
         String username = userList.getSelectedValue();
         if( username == null )
            JOptionPane.showMessageDialog( userAdminFrame, "First select the user to transfer patients *from*" );
         else
         {
            if( transferDialog == null )
               transferDialog = new TransferDialog( userAdminFrame, dao );
            
            // The selected user is the source of the transfer; init prepares the dialog for that
            // user before it is shown.
            transferDialog.init(username);
            transferDialog.setVisible(true);
         }
      }
      
      // Change admin password
      else if( source == changeAdminPasswordButton )
      {
         String pw = adminPasswordField.getText();
         String msg = null;
         // An empty field clears the admin password and gets its own confirmation wording;
         // otherwise the text is passed to the DAO as typed.
         if( pw.length() == 0 )
            msg = "Are you sure you want to clear the admin password?";
         else
            msg = Utils.fmt("Confirm: set the admin password to \"%s\"", pw);
         
         int res = JOptionPane.showConfirmDialog( userAdminFrame, msg, "Confirm", JOptionPane.YES_NO_OPTION );
         if( res == JOptionPane.YES_OPTION )
         {
            try
            {
               dao.setAdminPassword(pw);
               JOptionPane.showMessageDialog( userAdminFrame, "Password changed." );
            }
            catch( IOException e1 )
            {
               JOptionPane.showMessageDialog( userAdminFrame, "Database error: couldn't change password", "Error", JOptionPane.ERROR_MESSAGE );
            }
         }
      }
      
      // Service code
      else if( source == serviceCodeButton )
      {
         // Cancel returns null and ends handling; an empty string falls through to the
         // unknown-code message.
         String code = JOptionPane.showInputDialog(userAdminFrame, "Enter service code:");
         if( code == null )
            return;
         
         try
         {
            // Codes must match exactly, including case; anything else gets the unknown-code
            // message.
            switch( code )
            {
               case "DELETE-LICENSE":
                  ServiceUtils.deleteLicenseFile();
                  
                  JOptionPane.showMessageDialog
                  (
                     userAdminFrame,
                     "License file deleted. You'll need to enter license information\n" +
                        "when you run the program next time.\n\nClick OK to exit.",
                     "License Deleted",
                     JOptionPane.INFORMATION_MESSAGE
                  );
                  
                  // After the license is deleted, the program shuts down, as the message tells the
                  // user.
                  GPD.shutdown( true );
                  break;
                  
               case "ONLINE-SETUP":
                  WaitDialog wd = GUIUtils.showWaitDialog("Setup Online Storage", "Setting up...");
                  
                  // Receives the wait dialog and reports success as a boolean; the result message
                  // afterwards has no parent window.
                  boolean success = FTP.setupOnlineStorage(wd);
                  
                  GUIUtils.hideWaitDialog();
                  
                  JOptionPane.showMessageDialog
                  (
                     null,
                     "Setup of online storage " + (success ? "succeeded!" : "failed.")
                  );
                  
                  break;
               
               case "GEN-KEY":
                  if( JOptionPane.showConfirmDialog
                      (
                         userAdminFrame,
                         "1. You will be prompted to enter the License Text\n" +
                            "2. The program will contact the online license server to ensure\n" +
                            "   that you are authorized to generate additional license keys.\n" +
                            "3. If the check is successful, your new license information will\n" +
                            "   be presented. Copy this information to save or email it.\n" +
                            "\n" +
                            "Continue?",
                         "Generate Key Online",
                         JOptionPane.YES_NO_OPTION
                      ) == JOptionPane.YES_OPTION )
                     {
                        // Runs only after the admin confirms the steps listed above.
                        ServiceUtils.generateLicenseOnline( userAdminFrame );
                     }
                  
                  break;
               
               case "FIX-SN-PROGRAM":
                  // wd was declared in the ONLINE-SETUP case and stays in scope for the whole
                  // switch, so this case assigns it without a new declaration. Wrapping that case
                  // in its own block would break this line.
                  wd = GUIUtils.showWaitDialog("Fixing Summaries", "Fixing summaries...");
                  
                  int n = ServiceUtils.fixSummaryNameAndProgram(dao, wd);
                  
                  GUIUtils.hideWaitDialog();
                  // n is the count returned by fixSummaryNameAndProgram, shown after the wait
                  // dialog closes.
                  JOptionPane.showMessageDialog( userAdminFrame, Utils.fmt("%d treatment summaries fixed", n) );
                  
                  break;
               
               default:
                  JOptionPane.showMessageDialog
                  (
                     userAdminFrame,
                     "Unknown service code"
                  );
            }
         }
         catch( IOException ex )
         {
            // An IOException from any service code ends here, with a generic message naming the
            // code.
            JOptionPane.showMessageDialog
            (
               userAdminFrame,
               Utils.fmt("Database error: service code %s", code),
               "Error",
               JOptionPane.ERROR_MESSAGE
            );
         }
      }
      
      // Close
      else if( source == closeButton )
      {
         // Hides this window and hands control back to the login window.
         setVisible(false);
         
         GPD.showLoginWindow();
      }
   }
   
} // End class UserAdminFrame
