package com.evvalio.hsmconsole;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public abstract class GkmsProgressBar extends JDialog {

	private final JProgressBar progressBar;
	private volatile boolean cancelled;

	protected GkmsProgressBar(JFrame parent, String title, int minValue, int maxValue) {
		// The dialog is modal, so setVisible(true) blocks its caller until the dialog is disposed.
		super(parent, title, true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// Create the content for the dialog frame
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		mainPanel.setOpaque(true);

		// Create the progress bar and its associated buttons / labels
		cancelled = false;

		progressBar = new JProgressBar(minValue, maxValue);
		progressBar.setValue(minValue);
		progressBar.setStringPainted(true);
		progressBar.setPreferredSize(new Dimension(250, 15));

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only sets a flag; doWork must poll isCancelled() to actually stop.
				cancelled = true;
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(cancelButton);

		JLabel label = new JLabel("Please wait while your keys are migrated...");
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		// Assemble the dialog box
		JPanel progressBarPanel = new JPanel(new BorderLayout());
		progressBarPanel.add(progressBar, BorderLayout.NORTH);

		mainPanel.add(label, BorderLayout.NORTH);
		mainPanel.add(progressBarPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		// Display it
		setContentPane(mainPanel);
		pack();
		setLocationRelativeTo(parent);
		// Overrides the packed size, so the label and bar get a fixed 300x160 window.
		setSize(300, 160);
	}

	public void start() {
		// Shows the dialog on the event dispatch thread while the work runs on a thread of its own
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new Thread(new Runnable() {
					public void run() {
						beginWork();
					}
				}).start();
				setVisible(true);
			}
		});
	}

	/**
	 * Values outside the min and max passed to the constructor are clamped by JProgressBar.
	 */
	protected void setProgress(final int progress) {
		progressBar.setValue(progress);
	}

	/**
	 * Runs on a thread of its own while the dialog shows; subclasses should check isCancelled() between steps.
	 */
	protected abstract void doWork();

	protected boolean isCancelled() {
		return cancelled;
	}

	private void beginWork() {
		doWork();
		// The work is done: close the dialog on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dispose();
			}
		});
	}

}
