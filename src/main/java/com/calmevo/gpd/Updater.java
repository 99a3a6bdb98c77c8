/*
 * Checks for and installs program updates, in two roles. Inside the main application,
 * getLatestVersion downloads the update configuration XML to a temp file and keeps it in the
 * static updateXmlFile. runUpdater then launches a separate updater executable through cmd,
 * passing the working directory, that file and the running version, and deleteUpdateXmlFile
 * discards the file. Run as its own program, main takes those three arguments and opens
 * UpdaterGui, a small state machine that shows the planned upgrade. On Next it downloads each
 * needed archive, extracts it over the install directory with 7za, deletes and edits listed files,
 * then reports success or the captured error output.
 */
package com.calmevo.gpd;

import com.calmevo.gpd.UpdateConfig.AppendCommand;
import com.calmevo.gpd.UpdateConfig.ModifyCommand;
import com.calmevo.gpd.UpdateConfig.ModifyItem;
import com.calmevo.gpd.UpdateConfig.RemoveCommand;
import com.calmevo.gpd.UpdateConfig.ReplaceCommand;
import com.calmevo.gpd.UpdateConfig.UpdateItem;
import com.calmevo.gpd.UpdateConfig.VersionItem;
import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;
import com.vdurmont.semver4j.Semver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Updater
{
   /**
    * Default source of the update configuration; the update-config-url property in GPD.config
    * overrides it.
    */
   public static final String UPDATE_CONFIG_URL = "https://updates.example/gpd-update-config.xml";
   
   /**
    * Downloaded config written by getLatestVersion and read by runUpdater and deleteUpdateXmlFile;
    * null until getLatestVersion has run in this process.
    */
   static File updateXmlFile;

   public static void main(String[] args) throws IOException
   {
      // Arguments are positional and there must be exactly three, in the order runUpdater builds
      // them: install directory, update config path, old version. Any other count leaves all three
      // null, which makes UpdaterGui.begin show its startup-error message.
      boolean good = args.length==3;
      final String installDir     = good? args[0] : null;
      final String updateXmlFile  = good? args[1] : null;
      final String oldVersion     = good? args[2] : null;
      
      // Swing components must be built on the event dispatch thread, so the GUI is created there
      // and main returns immediately.
      SwingUtilities.invokeLater(new Runnable()
      {
         @Override public void run()
         {
            try
            {
               // If the system look and feel can't be applied, the error is ignored and the
               // default look and feel stays.
               UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
            }
            catch( Exception ex)
            {
            }
            
            final UpdaterGui gui = new UpdaterGui(oldVersion, installDir, updateXmlFile);
            gui.begin();
         }
      });
   }
   
   /**
    * Returns the newest version string from the online config, or null if the download fails or
    * the XML can't be loaded. The file has a fixed name in the temp directory, so each call
    * overwrites the previous download. The field is set before the download is attempted.
    */
   static String getLatestVersion()
   {
      updateXmlFile = new File(FileUtils.getTempDirectory(), "gpd-update-config.xml");
      Path updateXmlPath = updateXmlFile.toPath();
      try (InputStream is = new URL(GPD.config.getProperty("update-config-url", Updater.UPDATE_CONFIG_URL)).openStream();
         OutputStream os = Files.newOutputStream(updateXmlPath))
      {
         IOUtils.copy(is, os);
      }
      catch( IOException ex )
      {
         Utils.logger.log(Level.WARNING, "Updater#getLatestVersion", ex);
         return null;
      }
      
      UpdateConfig config = UpdateConfig.loadFromXml(updateXmlPath, true);
      return config == null ? null : config.getLatestVersionString();
   }
   
   static void deleteUpdateXmlFile()
   {
      // The exists check makes this a no-op when nothing was downloaded; the result of delete is
      // not checked.
      if( updateXmlFile != null && updateXmlFile.exists() )
         updateXmlFile.delete();
   }
   
   static void runUpdater()
   {
      // There is nothing to hand to the updater until getLatestVersion has assigned the file.
      if( updateXmlFile == null )
      {
         return;
      }
      
      try
      {
         // The current working directory serves both as the install directory passed on and as the
         // base of the updater folder.
         final Path cwd = Paths.get(".").normalize().toAbsolutePath();
         // The preference chooses between two updater executables; any value that
         // Utils.parseBoolean doesn't take as true picks updater.exe.
         final String exe = Utils.parseBoolean(GPD.prefs.getProperty("run_elevated_updater")) ? "updater-elevated.exe" : "updater.exe";
         // Runs through cmd /C. After the executable, the arguments are, in order, the install
         // directory, the config path and the running version, matching the three args main
         // expects.
         String[] cmdLine =
         {
            "cmd", "/C",
            "\"\"" + cwd.resolve("updater/" + exe).toString() + "\"",
            "\"" + cwd.toString() + "\"",
            "\"" + updateXmlFile.toString() + "\"",
            GPD.VERSION + "\"",
         };
         Utils.logger.info("Updater#runUpdater: " + Arrays.toString(cmdLine));
         
         ProcessBuilder pb = new ProcessBuilder(cmdLine);
         // The process is started but not waited on, so the caller keeps running while the updater
         // works, and its output is not read.
         pb.start();
      }
      catch( IOException ex )
      {
         Utils.logger.log(Level.WARNING, "Updater#runUpdater()", ex);
      }
   }
   
   //-------------------------------------------------------------------------------------
   
   static class UpdaterGui implements ActionListener
   {
      //--------------------------------
      // Member data
      
      private String oldVersion,
                     newVersion;
      
      /**
       * installDir and updateXmlFile stay null when main received the wrong number of arguments;
       * begin checks for that.
       */
      private Path   installDir,
                     updateXmlFile;
      
      private JFrame frame;
      
      private JButton nextButton,
                      cancelButton;
      
      private JTextArea textArea;
      
      /**
       * Holds one of the STATE_ constants. proceed renders the screen for it, and actionPerformed
       * and the install step advance it.
       */
      private int state;
      
      /**
       * Loaded in begin; applyUpdates reads its versions and updates collections.
       */
      private UpdateConfig config;
      
      /**
       * Error text for the STATE_INSTALL_ERROR screen. applyUpdates sets it on a failed download
       * or an IOException, and every unpackUpdate call sets it from the 7za output.
       */
      private String applyOutput;
      
      //--------------------------------
      // Initializer
      
      UpdaterGui(String oldVersion, String installDir, String updateXmlFile)
      {
         this.oldVersion = oldVersion;
         if( installDir != null )
            this.installDir = Paths.get(installDir);
         if( updateXmlFile != null )
            this.updateXmlFile = Paths.get(updateXmlFile);
         
         // If the form can't be loaded, nothing can be shown, so the stack trace is printed and
         // the process exits.
         try
         {
            FormModel formModel = FormLoader.load( "com/calmevo/gpd/Updater.jfd" );
            FormCreator cr = new FormCreator( formModel );
            
            frame = (JFrame)cr.createWindow(null);
            
            nextButton    = cr.getButton( "nextButton" );
            cancelButton  = cr.getButton( "cancelButton" );
            textArea      = cr.getTextArea("textArea");
            
            // Closing the window goes through the same path as the Cancel button, including its
            // confirmation.
            frame.addWindowListener( new WindowAdapter()
            {
               @Override public void windowClosing(WindowEvent e)
               {
                  cancelButton.doClick();
               }
            });
            
            nextButton.addActionListener(this);
            cancelButton.addActionListener(this);
         }
         catch( Exception e )
         {
            e.printStackTrace();

            if( frame != null )
               frame.dispose();
            System.exit(0);
         }
      }
      
      //--------------------------------
      // Methods
      
      void begin()
      {
         // Startup error is the default. Only a complete argument set, a loadable config and a
         // latest version that is not the NO_VERSION_STRING constant move it to STATE_START.
         state = STATE_STARTUP_ERROR;
         
         if( oldVersion != null && installDir != null && updateXmlFile != null )
         {
            config = UpdateConfig.loadFromXml(updateXmlFile, false);
            if( config != null )
            {
               newVersion = config.getLatestVersionString();
               if( newVersion != UpdateConfig.NO_VERSION_STRING )
               {
                  state = STATE_START;
               }
            }
         }
         
         frame.setVisible(true);
         // Renders the screen for whichever state was chosen above.
         proceed();
      }
      
      //--------------------------------
      // Private methods
      
      private void proceed()
      {
         // Each case sets up the text and buttons for one state; only STATE_INSTALLING changes the
         // state itself.
         switch( state )
         {
            case STATE_STARTUP_ERROR:
            {
               textArea.setText("The updater must be invoked from the main GPD application:\n\n" +
                                "Run GPD, Help→About→Check for Updates"
                               );
               
               nextButton.setVisible(false);
               cancelButton.setText("Exit");
               cancelButton.requestFocusInWindow();
               
               break;
            }
            
            case STATE_START:
            {
               textArea.setText("Click next to update GPD from version " + oldVersion + " to " + newVersion +
                                "\n\nGPD Installation Directory:\n\n   " + installDir.toString()
                               );
               nextButton.requestFocusInWindow();
               break;
            }
            
            case STATE_INSTALLING:
            {
               // applyUpdates runs synchronously on this event thread, and queued repaints would
               // not run until it returns. The disabled button and the status text are therefore
               // repainted immediately.
               nextButton.setEnabled(false);
               GUIUtils.repaintImmediately(nextButton);
               
               showText("Updating GPD...");
               
               // The outcome is STATE_FINISHED or STATE_INSTALL_ERROR, and the recursive call
               // shows that screen at once.
               state = applyUpdates();
               proceed();
               
               break;
            }
            
            case STATE_FINISHED:
            {
               textArea.setText("\n== GPD has been updated to version " + newVersion + " ==");
               
               nextButton.setVisible(false);
               cancelButton.setText("Done");
               cancelButton.requestFocusInWindow();
               
               break;
            }
            
            case STATE_INSTALL_ERROR:
            {
               textArea.setText("------ There was an error installing the update ------\n" + applyOutput);
               
               nextButton.setVisible(false);
               cancelButton.setText("Exit");
               cancelButton.requestFocusInWindow();
               
               break;
            }
         }
      }
      
      /**
       * Uses the same immediate repaint for progress messages during the blocking install.
       */
      private void showText(String text)
      {
         textArea.setText(text);
         GUIUtils.repaintImmediately(textArea);
      }
      
      /**
       * Works out which updates the old version needs, applies them in order and returns the next
       * state. The temp directory is deleted whether this succeeds or fails.
       */
      private int applyUpdates()
      {
         Path tempDir = null;
         
         try
         {
            // Get list of updates to apply
            Semver oldVer = new Semver(oldVersion);
            List<UpdateItem> updatesToApply = new LinkedList<>();
            for( VersionItem versionItem : config.versions )
            {
               // Versions are scanned in config order, and an entry applies only if the old
               // version is below its beforeVer. Example: old version 1.2.0 against entries with
               // beforeVer 1.1.0, 1.3.0 (with stop) and 2.0.0 skips the first, takes the second
               // and stops, so one update runs.
               if( !oldVer.isLowerThan(versionItem.beforeVer) )
                  continue;
               updatesToApply.add( config.updates.get(versionItem.updateName) );
               if( versionItem.stop )
                  break;
            }
            
            // Create temporary directory
            tempDir = FileUtils.getTempDirectory().toPath().resolve("gpd-updater-tempdir");
            // An existing directory is reused; createDirectory would throw if it were already
            // there.
            if( !Files.exists(tempDir) )
               Files.createDirectory(tempDir);
            
            // Apply updates
            int i = 1, n = updatesToApply.size();
            // Within each update the steps run in a fixed order: extract archives, then delete the
            // listed files relative to installDir, then edit files. A modify step therefore sees
            // freshly extracted contents.
            for( UpdateItem update : updatesToApply )
            {
               // The counter is 1-based and used only for this message.
               showText( String.format("Downloading and applying update %d of %d...", i, n) );
               
               // Download and extract files
               for( String url : update.unpackUrls )
               {
                  // Download
                  Path zipPath = tempDir.resolve(update.name + ".zip");
                  // Every URL of an update is saved under the same zip name, so each download
                  // replaces the previous one after it has been extracted. A failed download stops
                  // the whole install and leaves updates already applied in place.
                  if( !download(url, zipPath) )
                  {
                     applyOutput = "Could not retrieve update from\n\n   " + url;
                     return STATE_INSTALL_ERROR;
                  }
                  
                  // Extract
                  if( !unpackUpdate(zipPath) )
                     return STATE_INSTALL_ERROR;
               }
               
               // Delete files
               for( String file : update.deleteFiles )
                  FileUtils.deleteQuietly( installDir.resolve(file).toFile() );
               
               // Modify files
               for( ModifyItem modifyItem : update.modifyFiles )
                  applyModifyItem(modifyItem);
               
               i += 1;
            }  // End apply updates
            
            return STATE_FINISHED;
         }
         catch( IOException ex )
         {
            // Any IOException, including one from applyModifyItem, ends the install, with its text
            // as the error message.
            applyOutput = ex.toString();
            return STATE_INSTALL_ERROR;
         }
         finally
         {
            // deleteQuietly removes the directory and any downloads in it without throwing.
            if( tempDir != null )
               FileUtils.deleteQuietly(tempDir.toFile());
         }
      }
      
      /**
       * Reads the whole file in the default charset, applies its commands in order to the list of
       * lines and writes the result back over the file. The path is used as given, so a relative
       * path resolves against the working directory.
       */
      private void applyModifyItem(ModifyItem modifyItem) throws IOException
      {
         Path filePath = Paths.get( modifyItem.file );
         
         // The LinkedList copy allows lines to be replaced and removed through the iterator.
         List<String> lines = new LinkedList<>( Files.readAllLines( filePath, Charset.defaultCharset() ) );
         
         for( ModifyCommand command : modifyItem.commands )
         {
            switch( command.getCommandType() )
            {
               case ModifyCommand.REPLACE:
               {
                  ReplaceCommand rpc = command.asReplaceCommand();
                  try
                  {
                     // Replacement works line by line, so a pattern can't match across lines, and
                     // onlyFirst means the first match in each line. Example: regex a, replacement
                     // b with onlyFirst turns the lines aa and a into ba and b. An invalid regex
                     // makes the command do nothing.
                     Pattern p = Pattern.compile( rpc.regex );
                     ListIterator<String> iter = lines.listIterator();
                     while( iter.hasNext() )
                     {
                        Matcher m = p.matcher( iter.next() );
                        // rpc.with follows Matcher replacement rules, so $1 inserts a group, and a
                        // literal dollar sign or backslash must be escaped.
                        iter.set( rpc.onlyFirst ? m.replaceFirst(rpc.with) : m.replaceAll(rpc.with) );
                     }
                  }
                  catch( PatternSyntaxException ex )
                  {
                     // Ignore
                  }
                  break;
               }
               
               case ModifyCommand.APPEND:
               {
                  AppendCommand apc = command.asAppendCommand();
                  // The appended text becomes one new last line.
                  lines.add( apc.text );
                  break;
               }
               
               case ModifyCommand.REMOVE:
               {
                  RemoveCommand rmc = command.asRemoveCommand();
                  try
                  {
                     Pattern p = Pattern.compile( rmc.regex );
                     ListIterator<String> iter = lines.listIterator();
                     while( iter.hasNext() )
                     {
                        Matcher m = p.matcher( iter.next() );
                        // find removes a line if the pattern occurs anywhere in it, not only when
                        // the whole line matches.
                        if( m.find() )
                           iter.remove();
                     }
                  }
                  catch( PatternSyntaxException ex )
                  {
                     // Ignore
                  }
                  break;
               }
            }
         }
         
         // A line separator is written after each line, so the file ends with one even if the
         // input did not.
         Files.write(filePath, lines, Charset.defaultCharset());
      }
      
      /**
       * Copies the URL to the path with a 16 KiB buffer. Any IOException yields false and its
       * details are dropped, so the caller supplies its own message.
       */
      private boolean download(String url, Path path)
      {
         try( InputStream is = new URL(url).openStream();
              OutputStream os = Files.newOutputStream(path) )
         {
            IOUtils.copy(is, os, 16*1024);
            return true;
         }
         catch( IOException ex )
         {
            return false;
         }
      }
      
      private boolean unpackUpdate(Path zipPath)
      {
         // The path is relative to the working directory, like the updater folder in runUpdater.
         CommandLine cl = new CommandLine( "updater/7za.exe" );
         // x extracts with stored paths, and -aoa overwrites existing files without asking. The
         // -bs switches turn off normal output and progress while leaving error messages on
         // stderr.
         cl.addArguments( "x -aoa -bd -bso0 -bse2 -bsp0" );
         cl.addArgument( "-o" + installDir.toString() );
         cl.addArgument( zipPath.toString() );
         
         DefaultExecutor executor = new DefaultExecutor();
         // With 0 as the only accepted exit value, execute throws an ExecuteException, which is an
         // IOException, for any other code, so every failure lands in the catch.
         executor.setExitValue(0);
         ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
         // Both stdout and stderr of 7za are captured into baos.
         executor.setStreamHandler( new PumpStreamHandler(baos) );
         
         int exitcode = 0;
         try
         {
            exitcode = executor.execute( cl );
         }
         catch( IOException ex )
         {
            exitcode = -1;
         }
         
         // The output is stored on every run; it is what the error screen shows when this call
         // returns false.
         applyOutput = baos.toString();
         return exitcode == 0;
      }
      
      //--------------------------------
      // Event handling
      
      @Override public void actionPerformed(ActionEvent e)
      {
         Object source = e.getSource();
         
         if( source == nextButton )
         {
            switch( state )
            {
               // Next only advances from STATE_START; in any other state proceed just redraws the
               // current screen.
               case STATE_START:
               {
                  state = STATE_INSTALLING;
                  break;
               }
            }
            
            // From STATE_INSTALLING this runs the whole install before returning.
            proceed();
         }
            
         else if( source == cancelButton )
         {
            boolean exit = true;
            // The finished and error screens exit without asking; in any other state the user must
            // confirm.
            if( state == STATE_STARTUP_ERROR ||
                 state == STATE_FINISHED     ||
                 state == STATE_INSTALL_ERROR
               )
            {
            }
            else
            {
               int res = JOptionPane.showConfirmDialog(frame,
                                                       "Are you sure you want to cancel the update?",
                                                       "Cancel Update",
                                                       JOptionPane.YES_NO_OPTION
                                                      );
               if( res != JOptionPane.YES_OPTION )
                  exit = false;
            }
            
            if( exit )
            {
               // Deletes the config file passed on the command line; if that fails, the file is
               // left behind.
               if( updateXmlFile != null )
               {
                  try
                  {
                     Files.delete( updateXmlFile );
                  }
                  catch( IOException ex )
                  {
                     // Ignore; the file remains
                  }
               }
               
               frame.dispose();
               System.exit(0);
            }
         }
      }
      
      //--------------------------------
      // State machine constants
      
      private static final int STATE_STARTUP_ERROR = -1;
      /**
       * These values are only compared for equality; their numbers carry no order.
       */
      private static final int STATE_START         = 0;
      private static final int STATE_INSTALLING    = 1;
      private static final int STATE_FINISHED      = 2;
      private static final int STATE_INSTALL_ERROR = 3;
   }
}
