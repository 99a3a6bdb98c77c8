package com.calmevo.gpd;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;

// This dialog allows the user to select one or more treatments from a list of
// treatments (passed in by the calling class) and returns the selected treatments.
//

class ChooseTreatmentsDialog implements ActionListener
    {
    // GUI components
    //
    private JDialog chooseDialog;
    private JLabel headerLabel;
    private JLabel messageLabel;
    private JList<String> treatmentList;
    private DefaultListModel<String> listModel;
    private JButton proceedButton;
    private JButton cancelButton;

    // This flag indicates whether the proceed button was clicked
    //
    private boolean proceedClicked;

    // Enum type used with the setSortMode() method
    //
    public static final int SORT_ASCENDING = 0;
    public static final int SORT_DESCENDING = 1;

    // This controls the treatment sorting order (date/time ascending or descending)
    //
    private int sortMode;

    // Enum types used with the setInitialSelectionMode() method
    //
    public static final int SELECT_NONE = 0;
    public static final int SELECT_ALL = 1;
    public static final int SELECT_SPECIFIC = 2;

    // This controls the initial treatment selection mode when the dialog is popped up
    //
    private int initialSelectionMode;

    // This stores a list of treatments to be pre-selected in the dialog
    //
    private List<Treatment> initialSelectedTreatments;

    // Constructors
    //
    ChooseTreatmentsDialog(Window owner)
        {
        try
            {
            FormModel formModel = FormLoader.load("com/calmevo/gpd/ChooseTreatmentsDialog.jfd");

            FormCreator creator = new FormCreator(formModel);

            chooseDialog = creator.createDialog(owner);

            treatmentList = creator.getList("treatmentList");
            headerLabel = creator.getLabel("headerLabel");
            messageLabel = creator.getLabel("messageLabel");
            proceedButton = creator.getButton("proceedButton");

            cancelButton = creator.getButton("cancelButton");

            proceedButton.addActionListener(this);
            cancelButton.addActionListener(this);

            listModel = new DefaultListModel<>();
            treatmentList.setModel(listModel);

            // Hiding instead of disposing keeps the dialog and its components reusable on the next
            // showChooseDialog() call.
            chooseDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            // Defaults
            //
            initialSelectionMode = SELECT_NONE;
            sortMode = SORT_DESCENDING;

            initialSelectedTreatments = null;
            }
        catch(Exception e)
            {
            // The failure is only logged. Any component not created before the exception stays
            // null.
            Utils.logger.log(Level.WARNING, "ChooseTreatmentsDialog() constructor", e);
            }
        }

    // This control the selection mode for the dialog. SELECT_NONE doesn't
    // choose any treatments, SELECT_ALL chooses all treatments in the list, and
    // SELECT_SPECIFIC chooses all treatments in a list passed to the setSelectedTreatments()
    // method.
    void setInitialSelectionMode(int mode)
        {
        initialSelectionMode = mode;
        }

    // This allows the user to specify a list of treatments that will be pre-selected
    // when the dialog is popped up. Note that in order for this list to be used,
    // the initial selection mode for the dialog must be set to "SELECT_SPECIFIC"
    // with setInitialSelectionMode().
    public void setSelectedTreatments(List<Treatment> treatments)
        {
        // The list is copied, so later changes by the caller do not affect the preselection. A
        // null argument throws NullPointerException from the ArrayList constructor.
        initialSelectedTreatments = new ArrayList<>(treatments);
        }

    // This sets the sorting order of the treatment date/times (ascending/descending).
    // They are sorted in descending order (latest first) by default.
    void setSortMode(int sortMode)
        {
        this.sortMode = sortMode;
        }

    // This shows the dialog. It returns either null if the dialog was cancelled,
    // or the list of selected treatments if the proceed button was clicked. The
    // current list will not be affected if the dialog was cancelled.
    List<Treatment> showChooseDialog(List<Treatment> treatments, String header, String message)
        {
        headerLabel.setText(header);
        messageLabel.setText(message);

        // Reset on every show so an earlier Proceed does not carry over. Closing the window does
        // not reach actionPerformed(), so the flag stays false and closing counts as a cancel.
        proceedClicked = false;

        // Sort a copy so the caller's list keeps its order. From here on, list indices refer to
        // this sorted copy.
        List<Treatment> lt = new ArrayList<>(treatments);

        // Choose a comparator to compare treatments by date/time
        // for the current sort mode.
        //
        Comparator<Treatment> ct = (sortMode == SORT_ASCENDING ? Treatment.getDateTimeComparator() : Treatment.getReverseDateTimeComparator());

        // Sort the list of treatments by date/time using the appropriate sort mode.
        //
        Collections.sort(lt, ct);

        // Populate the treatment list.
        //
        listModel.clear();

        // The model is filled from the sorted copy, so model row i is lt.get(i). This lets
        // selected indices map straight back to treatments.
        for (Treatment t : lt)
            listModel.addElement(Utils.formatDateTime(t.getTreatmentTime()));


        // Make the initial treatment selection
        //
        switch (initialSelectionMode)
            {
            case SELECT_NONE :
                {
                treatmentList.clearSelection();

                break;
                }

            case SELECT_ALL :
                {
                // Selects every row: with 3 treatments this is the interval 0 to 2.
                treatmentList.setSelectionInterval( 0, lt.size() - 1 );

                break;
                }

            case SELECT_SPECIFIC :
                {
                // If setSelectedTreatments() was not called since the last show, nothing is
                // preselected in this mode.
                if (initialSelectedTreatments != null)
                    {
                    int n = lt.size();

                    ArrayList<Integer> al = new ArrayList<>(n);

                    for (int i = 0; i < n; i++)
                        {
                        // Matching uses contains(), so it depends on Treatment's equality, not on
                        // the displayed date/time text.
                        if (initialSelectedTreatments.contains(lt.get(i)))
                            al.add(i);
                        }

                    int[] ia = new int[al.size()];

                    for (int i = 0; i < ia.length; i++)
                        ia[i] = al.get(i);

                    treatmentList.setSelectedIndices(ia);
                    }

                break;
                }
            }


        // Resize the dialog to fit the new contents
        chooseDialog.pack();

        // The result is read right after this call. That relies on setVisible() not returning
        // until a button hides the dialog.
        chooseDialog.setVisible(true);

        List<Treatment> l = null;

        if (proceedClicked)
            {
            l = new LinkedList<>();

            // getSelectedIndices() returns indices in ascending order, so the result keeps the
            // display sort order.
            for (int i : treatmentList.getSelectedIndices())
                l.add(lt.get(i));
            }

        // Clearing the model and the preselection means each show starts fresh. SELECT_SPECIFIC
        // needs setSelectedTreatments() called again before every show.
        listModel.clear();

        initialSelectedTreatments = null;

        return(l);
        }

    @Override
    public void actionPerformed(ActionEvent e)
        {
        Object source = e.getSource();

        if ((source == cancelButton) || (source == proceedButton))
            {
            // Only these two buttons end the dialog. Cancel leaves proceedClicked false, so
            // showChooseDialog() returns null.
            proceedClicked = (source == proceedButton);

            chooseDialog.setVisible(false);
            }
        }
    }
