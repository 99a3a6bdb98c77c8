package com.calmevo.gpd;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * A simple dialog showing a title and a message, intended for communicating
 * some state information to the user. One will normally use it rather like
 * JOptionPane.showMessageDialog(), except that the dialog will appear and stay
 * visible until closeDlg() is called, and a message can be updated by calling
 * setMessage(). No buttons are provided. One can also get the message String
 * and alter the title of the dialog, but these are less likely to be needed.
 * 
 */
public class WaitDialog extends JDialog {

	/**
	 * No-argument constructor.
	 */
	public WaitDialog() {
		// No pack() here, so the dialog keeps the 465 x 200 size set in initComponents().
		initComponents();
	}

	/**
	 * Construct an instance of this class for a specified Frame.
	 * 
	 * @param owner
	 *            the Frame instance which owns this dialog
	 */
	public WaitDialog(Frame owner) {
		super(owner);
		initComponents();
	}

	/**
	 * Construct an instance of this class for a specified Dialog .
	 * 
	 * @param owner
	 *            the Dialog instance which owns this dialog
	 */
	public WaitDialog(Dialog owner) {
		super(owner);
		initComponents();
		// pack() replaces the 465 x 200 size from initComponents() with the preferred size, so a
		// Dialog-owned instance can open at a different size from the other two.
		pack();
	}

	/**
	 * Pop up this dialog with a specified title and message. Causes this dialog to
	 * appear and remain always on top until closeDlg() is called.
	 * 
	 * @param title the title for the dialog
	 * @param msg   the message text for the dialog
	 */
	public void showDlg(String title, String msg) {
		this.title = title;
		this.msg = msg;
		setTitle(title);
		messageLabel.setText(msg);
		// A null argument centres on the screen, not on the owner.
		setLocationRelativeTo(null); // center the dialog
		setVisible(true);
		// Painted once before and once after a 100 ms pause. An interrupt during the pause is
		// swallowed, and the thread's interrupt flag stays cleared.
		repaintDlg();
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
		repaintDlg();
		toFront();
	}

	/**
	 * Close this dialog
	 */
	public void closeDlg() {
		// Only hides the dialog without disposing it, so showDlg() can show the same instance
		// again.
		setVisible(false);
	}

	/**
	 * Update the current message in this dialog.
	 * 
	 * @param msg the new message String
	 */
	public void setMessage(String msg) {
		this.msg = msg;
		messageLabel.setText(msg);
		repaintDlg();
	}

	/**
	 * Get the current message String.
	 * 
	 * @return the current message String
	 */
	public String getMessage() {
		return msg;
	}

	/**
	 * Returns the field kept by setTitle() below rather than asking the superclass.
	 */
	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		super.setTitle(title);
	}

	private void repaintDlg() {
		// Only the panel holding the message label is repainted.
		GUIUtils.repaintImmediately(panel1);
	}

	private JPanel panel1;
	private JLabel messageLabel;
	private String msg;
	private String title;

	private void initComponents() {
		panel1 = new JPanel();
		messageLabel = new JLabel();

		// ======== this ========
		setTitle("Message");
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout(10, 10));

		// ======== panel1 ========
		{
			panel1.setBorder(new CompoundBorder(new EmptyBorder(10, 10, 10, 10), new BevelBorder(BevelBorder.LOWERED)));
			panel1.setLayout(new BorderLayout());

			// ---- messageLabel ----
			messageLabel.setFont(new Font("Dialog", Font.BOLD, 16));
			messageLabel.setText("Message Here");
			messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
			panel1.add(messageLabel, BorderLayout.CENTER);
		}
		contentPane.add(panel1, BorderLayout.CENTER);
		setSize(465, 200);
		// Keeps the dialog above other windows even while it is not focused.
		setAlwaysOnTop(true);
	}
}
