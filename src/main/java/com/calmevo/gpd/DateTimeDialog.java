/*
 * Asks the user for a single date/time, pre-filled from the value given to showDialog(), and
 * returns the parsed LocalDateTime or null. The result travels through the dateTime field:
 * showDialog() clears it, actionPerformed() sets it when OK or Enter in the text field yields a
 * parsable value, and showDialog() returns it once the dialog is hidden.
 */
package com.calmevo.gpd;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.joda.time.LocalDateTime;

// This shows a dialog for entering a date/time in the
// "yyyy-MM-dd HH:mm" format.
//

class DateTimeDialog implements ActionListener
    {
    private JDialog dialog;
    private JTextField dateTimeField;
    private JButton nowButton;
    private JButton okButton;
    private JButton cancelButton;
    /**
     * Package-private and set only by actionPerformed(); it holds the value showDialog() returns.
     */
    LocalDateTime dateTime;

    DateTimeDialog(Window owner)
        {
        try
            {
            FormModel model = FormLoader.load("com/calmevo/gpd/DateTimeDialog.jfd");

            FormCreator creator = new FormCreator(model);

            dialog = creator.createDialog(owner);

            dateTimeField = creator.getTextField("dateTimeField");
            nowButton = creator.getButton("nowButton");
            okButton = creator.getButton("okButton");
            cancelButton = creator.getButton("cancelButton");

            nowButton.addActionListener(this);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            dateTimeField.addActionListener(this);
            }
        catch(Exception e)
            {
            Utils.logger.log(Level.WARNING, "DateTimeDialog()", e);
            }
        }

    LocalDateTime showDialog(LocalDateTime initialDateTime)
        {
        // Cleared first so that cancelling, or closing the dialog any other way, returns null
        // instead of the previous result.
        dateTime = null;

        dateTimeField.setText(Utils.formatDateTime(initialDateTime));

        dialog.setVisible(true);

        return(dateTime);
        }

    @Override
    public void actionPerformed(ActionEvent e)
        {
        Object source = e.getSource();

        if (source == cancelButton)
            {
            dialog.setVisible(false);
            }
        else if (source == nowButton)
            dateTimeField.setText(Utils.formatDateTime(LocalDateTime.now()));
        else if (source == okButton || source == dateTimeField)
            {
            // A null from Utils.parseDateTime() is treated as a format error and the dialog stays
            // open; dateTime is left null, so cancelling after a failed attempt still returns
            // null.
            dateTime = Utils.parseDateTime(dateTimeField.getText());

            if (dateTime == null)
                {
                JOptionPane.showMessageDialog(dialog, "The date/time entered is not properly formatted.\n\n" +
                                                                    "Use the format:    yyyy-MM-dd HH:mm\n\n     ex.   2017-07-15 21:13", "Date/Time Error", JOptionPane.ERROR_MESSAGE);
                }
            else
                dialog.setVisible(false);
            }
        }
    }
