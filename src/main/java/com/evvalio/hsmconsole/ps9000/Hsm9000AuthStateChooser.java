/*
 * Modal dialog that lets the user choose which HSM activities to authorise and which to cancel.
 * setAuthorisedActivities ticks the boxes for activities already authorised, and the caller then
 * shows the dialog, which blocks until OK or Cancel hides it. OK sorts every activity into
 * toAuthorise or toCancel by its checkbox state. Cancel leaves both lists null, and isOkPressed
 * tells the two outcomes apart.
 */
package com.evvalio.hsmconsole.ps9000;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Hsm9000AuthStateChooser extends JDialog
{
	/**
	 * Each entry pairs the label shown to the user with the name used for the HSM; array order
	 * fixes both the checkbox order and the order of every returned list.
	 */
	private final Activity[] activities = new Activity[] {

	new Activity("Generate", "generate"),
	new Activity("Genprint", "genprint"),
	new Activity("Component", "component"),
	new Activity("Import", "import"),
	new Activity("Export", "export"),
	new Activity("PIN", "pin"),
	new Activity("Audit", "audit"),
	new Activity("Admin", "admin"),
	new Activity("Diagnostic", "diagnostic"),
	new Activity("Miscellaneous", "misc"),
	new Activity("Command", "command"),

	};

	private final JCheckBox selectAllCheckBox;

	private List<String> toAuthorise;
	private List<String> toCancel;


	public Hsm9000AuthStateChooser(JFrame ui)
	{
		super(ui, "Authorised State Selection", true);

		// One row per activity plus three more: two blank spacer labels and the Select All box.
		JPanel authPanel = new JPanel(new GridLayout(activities.length + 3, 1));

		authPanel.add(new JLabel(" "));

		for (Activity activity : activities)
		{
			authPanel.add(activity.getCheckBox());
		}

		authPanel.add(new JLabel(" "));

		selectAllCheckBox = new JCheckBox("Select All");
		selectAllCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				selectAllPressed();
			}
		});
		authPanel.add(selectAllCheckBox);

		JPanel buttonPanel = new JPanel();

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				okPressed();
			}
		});
		buttonPanel.add(okButton);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				cancelPressed();
			}
		});
		buttonPanel.add(cancelButton);

		JPanel instructionsPanel = new JPanel(new GridLayout(2, 1));

		instructionsPanel.add(new JLabel("Please select the activities you wish to authorise"));
		instructionsPanel.add(new JLabel("and de-select the activities you wish to cancel:"));

		JPanel mainPanel = new JPanel(new BorderLayout());

		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		mainPanel.add(instructionsPanel, BorderLayout.NORTH);
		mainPanel.add(authPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		this.setSize(300, 400);
		this.setLocationRelativeTo(ui);

	}


	public List<String> getAllActivities()
	{
		List<String> allActivities = new ArrayList<String>();

		for (Activity activity : activities)
		{
			allActivities.add(activity.getActivityHsmName());
		}

		return allActivities;
	}


	public void setAuthorisedActivities(List<String> authorisedActivities)
	{
		for (Activity activity : activities)
		{
			// Activities missing from the list are unticked, and names in the list that match no
			// activity are ignored; a null list would throw NullPointerException.
			boolean authorised = authorisedActivities.contains(activity.getActivityHsmName());
			activity.getCheckBox().setSelected(authorised);
		}
	}


	public List<String> getToAuthorise()
	{
		return toAuthorise;
	}


	public List<String> getToCancel()
	{
		return toCancel;
	}


	/**
	 * False before either button has been pressed and after Cancel, because only okPressed creates
	 * the lists.
	 */
	public boolean isOkPressed()
	{
		return toAuthorise != null;
	}


	private void okPressed()
	{
		// Fresh lists on each OK press, so results from an earlier showing of the dialog are
		// replaced, not appended to.
		this.toAuthorise = new ArrayList<String>();
		this.toCancel = new ArrayList<String>();

		for (Activity activity : activities)
		{
			// Each activity lands in exactly one of the two lists; for example, if only Audit is
			// ticked, toAuthorise is ["audit"] and toCancel holds the other ten names.
			List<String> list = activity.getCheckBox().isSelected() ? toAuthorise : toCancel;

			list.add(activity.getActivityHsmName());
		}

		this.setVisible(false);
	}


	private void cancelPressed()
	{
		this.toAuthorise = null;
		this.toCancel = null;
		this.setVisible(false);
	}


	private void selectAllPressed()
	{
		for (Activity activity : activities)
		{
			// Copies the Select All state to every box, so unticking it clears them all; ticking
			// individual boxes does not change Select All.
			activity.getCheckBox().setSelected(selectAllCheckBox.isSelected());
		}
	}


	/**
	 * Ties one checkbox to the name reported for it in the result lists.
	 */
	private class Activity
	{
		private final String activityHsmName;
		private final JCheckBox checkBox;


		private Activity(String activityPrintableName, String activityHsmName)
		{
			this.activityHsmName = activityHsmName;
			checkBox = new JCheckBox(activityPrintableName);
		}


		public JCheckBox getCheckBox()
		{
			return checkBox;
		}


		public String getActivityHsmName()
		{
			return activityHsmName;
		}
	}
}
