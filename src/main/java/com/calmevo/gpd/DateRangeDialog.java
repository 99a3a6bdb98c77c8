/*
 * Lets the user pick a date range in one of three ways: a count of days, weeks or months back from
 * today, custom start and end dates typed as yyyy-MM-dd, or all time. show() fills the date fields
 * from the current "last" settings and displays the dialog. If OK was accepted it returns a
 * two-element list of the start date then the end date, and otherwise null. The spinner, the unit
 * combo box and the "last" radio button recompute the range as they change, while OK runs
 * validateDateRange(), which for the custom choice parses the text fields into startDate and
 * endDate.
 */
package com.calmevo.gpd;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateRangeDialog implements ActionListener, ChangeListener
    {
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Joda formatters are immutable, so one static instance serves every dialog and both
     * formatDate() and parseDate(), keeping display and parsing on the same pattern.
     */
    private static DateTimeFormatter dateFormatter = DateTimeFormat.forPattern(DATE_FORMAT);

    // GUI components and supporting variables
    //
    private JDialog dialog;
    private JRadioButton lastRadioButton;
    private JRadioButton customRadioButton;
    private JRadioButton allTimeRadioButton;
    private JSpinner lastSpinner;
    private JComboBox lastUnitComboBox;
    private JTextField startDateField;
    private JTextField endDateField;
    private JButton okButton;
    private JButton cancelButton;
    private boolean okPressed;

    // These dates are kept locally because they are used in a number of places. The
    // "startDateField" and "endDateField" components (on the dialog) provide the
    // physical display of the dates for the current range. (However, they should always
    // contain the same values as these dates if the user hasn't typed anything new into
    // the fields.)
    //
    private LocalDate today;
    private LocalDate startDate;
    private LocalDate endDate;

    public DateRangeDialog(Window owner)
        {
        try
            {
            FormModel model = FormLoader.load("com/calmevo/gpd/DateRangeDialog.jfd");

            FormCreator cr = new FormCreator(model);

            dialog = cr.createDialog(owner);

            lastRadioButton = cr.getRadioButton("lastRadioButton");
            allTimeRadioButton = cr.getRadioButton("allTimeRadioButton");
            customRadioButton = cr.getRadioButton("customRadioButton");
            lastSpinner = cr.getSpinner("lastSpinner");
            lastUnitComboBox = cr.getComboBox("lastUnitComboBox");
            startDateField = cr.getTextField("startDateField");
            endDateField = cr.getTextField("endDateField");
            okButton = cr.getButton("okButton");
            cancelButton = cr.getButton("cancelButton");

            // Start with the "last" range selected
            //
            lastRadioButton.setSelected(true);

            // Of the three choices only the "last" radio button gets a listener, so selecting the
            // custom or all-time choice leaves the date fields as they were; the spinner reports
            // through stateChanged() rather than actionPerformed().
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            lastUnitComboBox.addActionListener(this);
            lastSpinner.addChangeListener(this);
            lastRadioButton.addActionListener(this);
            }
        catch(Exception e)
            {
            Utils.logger.log(Level.WARNING, "DateRangeDialog()", e);
            }
        }

    public List<LocalDate> show()
        {
        List<LocalDate> retval = null;

        // today is captured once per show(), so every range computed while this showing is open is
        // measured from the same day, even if the dialog stays open past midnight.
        today = LocalDate.now();
        endDate = today;

        updateDateRange();

        okPressed = false;

        // The result is read right after this call returns, so it reflects the user's choice only
        // when setVisible blocks until the dialog is hidden, as it does for a modal dialog.
        dialog.setVisible(true);

        if (okPressed)
            {
            retval = new ArrayList<>(2);

            if (allTimeRadioButton.isSelected())
                {
                // All time is a fixed early start date through the moment OK was accepted;
                // LocalDate.now() is read again here rather than reusing today.
                retval.add(new LocalDate(1900, 1, 1));
                retval.add(LocalDate.now());
                }
            else
                {
                retval.add(startDate);
                retval.add(endDate);
                }
            }

        return(retval);
        }

    private void updateDateRange()
        {
        if (lastRadioButton.isSelected())
            {
            final int value = ((Number)lastSpinner.getValue()).intValue();

            // The unit is chosen from the first three characters of the selected item's text, so
            // "weeks" and "week" reach the same case; an item matching none of the three prefixes
            // leaves startDate unchanged, and an item shorter than three characters makes
            // substring throw.
            switch (((String)lastUnitComboBox.getSelectedItem()).substring(0, 3))
                {
                case "day" :
                    // For example, a spinner value of 10 with a unit starting "day" sets startDate
                    // ten days before today, while endDate stays today.
                    startDate = today.minusDays(value);
                    break;

                case "wee" :
                    startDate = today.minusWeeks(value);
                    break;

                case "mon" :
                    // Joda clamps the day to the target month's length, so going back one month
                    // from a 31st lands on the last day of a shorter month.
                    startDate = today.minusMonths(value);
                    break;
                }

            endDate = today;

            startDateField.setText(formatDate(startDate));
            endDateField.setText(formatDate(endDate));
            }
        }

    @Override
    public void actionPerformed(ActionEvent e)
        {
        Object source = e.getSource();

        if (source == okButton)
            {
            if (validateDateRange())
                {
                okPressed = true;

                dialog.setVisible(false);
                }
            }
        else if (source == cancelButton)
            {
            dialog.setVisible(false);
            }
        else if (source == lastUnitComboBox)
            {
            updateDateRange();
            }
        else if (source == lastRadioButton)
            {
            updateDateRange();
            }
        }

    public static String formatDate(LocalDate d)
        {
        return(dateFormatter.print(d));
        }

    public static LocalDate parseDate(String s) throws IllegalArgumentException
        {
        return(dateFormatter.parseLocalDate(s));
        }

    private boolean validateDateRange()
        {
        if (customRadioButton.isSelected())
            {
            try
                {
                startDate = parseDate(startDateField.getText());
                endDate = parseDate(endDateField.getText());
                }
            catch(IllegalArgumentException ex)
                {
                JOptionPane.showMessageDialog(dialog, "The custom dates entered are not properly formatted.\n\n" +
                                                                    "Use the format:    yyyy-MM-dd\n\n     ex.   2017-07-15", "Date Error", JOptionPane.ERROR_MESSAGE);
                return(false);
                }

            // Equal start and end dates pass, since only a start strictly later than the end is
            // rejected.
            if (startDate.compareTo(endDate) > 0)
                {
                JOptionPane.showMessageDialog(dialog, "The start date must come before the end date",
                                                                    "Date Error", JOptionPane.ERROR_MESSAGE);
                return(false);
                }
            }

        return(true);
        }
    @Override
    public void stateChanged(ChangeEvent e)
        {
        Object source = e.getSource();

        // Each spinner change recomputes the range at once, but updateDateRange() ignores it
        // unless the "last" choice is selected.
        if (source == lastSpinner)
            updateDateRange();
        }
    }
