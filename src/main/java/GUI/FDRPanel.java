/*
 * A Swing panel that lets the user edit scoring, FDR and decoy options for a run. The constructor
 * builds the widgets, fills them from the static Settings values and lays them out in a grid. The
 * public getters read the widgets on each call, so they always reflect what is on screen. The FDR
 * and prescore text fields hold percentages, and their getters divide by 100. The
 * internal-fragment checkbox holds the negation of the setting in both directions.
 */
package GUI;

import Central.Core;

import Main.Settings;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;

class FDRPanel extends JPanel {

	private static final long serialVersionUID = 3719009069576369378L;

	/**
	 * FDR cut off and prescore limit are typed as percentages. The score cut off is typed as a raw
	 * score.
	 */
	private JTextField fieldFDRCutOff, fieldScoreCutOff,
			fieldPreScoreLimit;

	private JSlider scoreSlider;
	private JLabel scoreSettings;

	private JCheckBox saveBestResultBox, cRapBox, oneWrongDecoyBox,
			performDecoyBox, includeInternalFragmentsBox;

	private ButtonGroup decoyGroup;

	private JRadioButton shuffleBtn, invertBtn, shuffleAndKeepBtn;

	/**
	 * The codes match the constructor's switch on Settings.getDecoyType. The result is also 0 when
	 * no button is selected, which happens if Settings held a code other than 0 to 2.
	 */
	public int getDecoyType() {
		if (invertBtn.isSelected()) {
			return (2);
		} else if (shuffleBtn.isSelected()) {
			return (1);
		} else // shuffleAndKeep Default
		{
			return (0);
		}
	}

	/**
	 * Unparsable text makes getFdrCutOff return 0, so it also disables FDR. For example, "5" gives
	 * 0.05 and true, while "100" gives 1 and false.
	 */
	public boolean getApplyFdr() {
		if (getFdrCutOff() == 0 || getFdrCutOff() == 1)
			return false;
		else
			return true;
	}

	/**
	 * The checkbox is labelled "Exclude", so a ticked box returns false. The constructor stores
	 * the negated setting, so values survive a load and read back unchanged.
	 */
	public boolean getIncludeInternalFragments() {
		return !includeInternalFragmentsBox.isSelected();
	}

	public boolean getIncludeCrap() {
		return cRapBox.isSelected();
	}

	public boolean getOneWrongDecoy() {
		return oneWrongDecoyBox.isSelected();
	}

	public boolean getPerformDecoy() {
		return performDecoyBox.isSelected();
	}

	/**
	 * The text is parsed again on every call and read as a percent, so "2.5" gives 0.025. Empty or
	 * non-numeric text gives 0.
	 */
	public double getFdrCutOff() {
		try {
			return (Double
					.parseDouble(fieldFDRCutOff.getText())) / 100.0;
		} catch (java.lang.NumberFormatException e) {
			return (0);
		}
	}

	/**
	 * Unparsable text falls back to 0.10 in getPreScoreLimit. Only an explicit zero or negative
	 * entry turns prescoring off.
	 */
	public boolean getPreScore() {
		if (getPreScoreLimit() > 0)
			return true;
		else
			return false;
	}

	public int getScoreSetting() {
		return (scoreSlider.getValue());
	}

	/**
	 * The constructor limits the slider to 0–4, so the default branch covers position 4.
	 */
	public String getScoreString() {
		String scoreDepth;
		switch (scoreSlider.getValue()) {
			case 0 :
				scoreDepth = "no scoring";
			break;
			case 1 :
				scoreDepth = "simple, very fast scoring";
			break;
			case 2 :
				scoreDepth = "standard scoring";
			break;
			case 3 :
				scoreDepth = "slow, more acurate scoring";
			break;
			default :
				scoreDepth = "slow, precise scoring";
		}
		return (scoreDepth);
	}

	/**
	 * Unlike the percentage fields, the value is not scaled, and unparsable text gives 0.
	 */
	public double getScoreCutOff() {
		try {
			return (Double.parseDouble(fieldScoreCutOff
					.getText()));
		} catch (java.lang.NumberFormatException e) {
			return (0);
		}
	}

	/**
	 * The value is scaled like getFdrCutOff, so "15" gives 0.15. Unparsable text falls back to
	 * 0.10, the 10% TIC named in the tooltip.
	 */
	public double getPreScoreLimit() {
		try {
			return (Double
					.parseDouble(fieldPreScoreLimit.getText())) / 100.0;
		} catch (java.lang.NumberFormatException e) {
			return (0.10);
		}
	}

	public boolean getShowBestResults() {
		return saveBestResultBox.isSelected();
	}

	public FDRPanel() {
		// Instance of elements
		fieldFDRCutOff = new JTextField(5);
		fieldScoreCutOff = new JTextField(5);
		fieldPreScoreLimit = new JTextField(5);
		scoreSlider = new JSlider();
		scoreSettings = new JLabel();
		saveBestResultBox = new JCheckBox(
				"(only save best-scoring result for each spectrum)");
		cRapBox = new JCheckBox(
				"<html>(only use in combination with RISE mode! <br>Otherwise calculation time will increase drastically!)");
		oneWrongDecoyBox = new JCheckBox(
				"(Recommended to be always active!)");
		performDecoyBox = new JCheckBox(
				"(Recommended to be always active!)");
		includeInternalFragmentsBox = new JCheckBox(
				"<html>(Recommended to be active for CDI and other zero-length cross-<br>links releasing free peptide during fragmentation)");
		decoyGroup = new ButtonGroup();
		shuffleBtn = new JRadioButton("shuffle sequences");
		invertBtn = new JRadioButton("invert sequences");
		shuffleAndKeepBtn = new JRadioButton(
				"shuffle sequences but keep protease sites (recommended)");

		// Set ToolTips
		saveBestResultBox
				.setToolTipText("<html>For each spectrum only the candidate with the highest score will be save dto the result file. <br>Otherwise all candidates above the score cutoff will be saved and shown in the result view.");
		fieldFDRCutOff
				.setToolTipText("<html>Candidates with a score corresponding to a false discovery rate<br>above the given value will be removed from the result file.");
		fieldScoreCutOff
				.setToolTipText("<html>Candidates have to have at least this score<br>to be stored in the result file.");
		scoreSlider.setToolTipText("Define score settings");
		fieldPreScoreLimit
				.setToolTipText("<html>Specify minimum fraction of signal intensity identified,<br>compared to total ion current (standard 10% TIC)");
		cRapBox
				.setToolTipText("<html>Include a database of probably<br>contaminating proteins (cRAP database) in the digest.");
		oneWrongDecoyBox
				.setToolTipText("<html>Include mixed decoy species in FDR calculation.<br>Mixed decoy species contain one peptide<br>from the original database and one peptide from the decoy database.");
		performDecoyBox
				.setToolTipText("Perform automatic decoy analysis.");
		shuffleBtn
				.setToolTipText("Shuffle sequence database randomly for target-decoy analysis");
		shuffleAndKeepBtn
				.setToolTipText("Shuffle sequences but keep protease sites for target-decoy analysis");
		invertBtn
				.setToolTipText("Invert sequence database for target-decoy analysis");
		includeInternalFragmentsBox
				.setToolTipText("<html>Exclude fragment ions occuring from fragmentation<br>at the cross-link site and within the peptide backbone");

		// Add radiobuttons to decoy button group
		decoyGroup.add(invertBtn);
		decoyGroup.add(shuffleBtn);
		decoyGroup.add(shuffleAndKeepBtn);
		// For an unknown code no button is selected.
		switch (Settings.getDecoyType()) {
			case 0 : // Shuffle and Keep
				shuffleAndKeepBtn.setSelected(true);
			break;
			case 1 :
				shuffleBtn.setSelected(true);
			break;
			case 2 :
				invertBtn.setSelected(true);
			break;
			default :
			break;
		}

		// Set up the slider
		scoreSlider.setMinimum(0);
		scoreSlider.setMaximum(4);
		scoreSlider.setValue(Settings.getScoreDepth());
		scoreSlider.setMinorTickSpacing(1);
		scoreSlider.setPaintTicks(true);
		scoreSlider.setSnapToTicks(true);
		scoreSlider.setPaintLabels(true);
		// The listener rewrites the description label each time the slider moves.
		scoreSlider
				.addChangeListener(new javax.swing.event.ChangeListener() {
					// add a label indicating the current slider state
					@Override
					public void stateChanged(javax.swing.event.ChangeEvent arg0) {
						scoreSettings.setText(getScoreString());
					}
				});
		// The listener only fires on changes, so the label is filled once here for the initial
		// value.
		scoreSettings.setText(getScoreString());

		// Set up text fields
		fieldPreScoreLimit.setText(Core.doubleToString(
				100.0 * Settings.getPreScoreLimit(), 1));
		fieldScoreCutOff
				.setText(String.valueOf(Settings.getScoreCutOff()));
		// The fraction is multiplied by 100 so that getFdrCutOff's division restores it, for
		// example 0.05 becomes "5.0".
		fieldFDRCutOff
				.setText(String.valueOf(Settings.getFdrCutOff() * 100));

		// Set up checkboxes
		cRapBox.setSelected(Settings.getIncludeCrap());
		oneWrongDecoyBox.setSelected(Settings.getMixedTargetDecoy());
		performDecoyBox.setSelected(Settings.getPerformDecoy());
		// The setting is negated because the box means "exclude". It mirrors
		// getIncludeInternalFragments.
		includeInternalFragmentsBox
				.setSelected(!Settings.getIncludeInternalFragments());
		saveBestResultBox
				.setSelected(Settings.getOnlySaveBestResults());

		// Set up the Layout
		setLayout(new java.awt.GridBagLayout());
		java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();

		// Insert Labels
		gc.gridx = 0;
		gc.gridy = 0;
		gc.insets = new java.awt.Insets(25, 10, 10, 10);
		gc.weightx = 1;

		gc.anchor = java.awt.GridBagConstraints.LINE_END;
		add(new javax.swing.JLabel("Apply Prescore (%intensity)"), gc);

		gc.insets = new java.awt.Insets(5, 10, 10, 10);

		gc.gridy++;
		add(new javax.swing.JLabel("FDR cut off (%)"), gc);

		gc.gridy++;
		add(new javax.swing.JLabel("Score cut off"), gc);

		gc.gridy++;
		add(new javax.swing.JLabel("Score Settings"), gc);

		gc.gridy++;
		add(new javax.swing.JLabel("Save only best scoring results"), gc);

		gc.gridy++;
		add(new javax.swing.JLabel("Exclude internal linear ions"), gc);

		gc.gridy++;
		add(new javax.swing.JLabel("Include cRAP database"), gc);

		gc.gridy++;
		add(new javax.swing.JLabel("Mixed Target-Decoys"), gc);

		gc.gridy++;
		add(new javax.swing.JLabel("Perform decoy analysis"), gc);

		gc.gridy++;
		add(new javax.swing.JLabel("Decoy database generation:"), gc);

		// Insert fields and checkboxes
		gc.anchor = java.awt.GridBagConstraints.LINE_START;

		// gridy is reset to 0 so each control lands on the same row as its label from the first
		// loop. weightx 0 leaves spare width to the label column.
		gc.gridx = 1;
		gc.weightx = 0;
		gc.gridy = 0;
		gc.gridwidth = 1;
		gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gc.insets = new java.awt.Insets(25, 10, 10, 10);
		add(fieldPreScoreLimit, gc);

		gc.insets = new java.awt.Insets(5, 10, 10, 10);

		gc.gridy++;
		add(fieldFDRCutOff, gc);
		gc.gridwidth = 1;

		gc.gridy++;
		add(fieldScoreCutOff, gc);

		gc.gridy++;
		scoreSlider.setPreferredSize(new java.awt.Dimension(100, 30));
		add(scoreSlider, gc);

		// The score description sits in column 2 beside the slider. gridx returns to 1 for the
		// following rows.
		gc.gridx = 2;
		gc.anchor = java.awt.GridBagConstraints.LINE_START;
		add(scoreSettings, gc);
		gc.gridx = 1;

		gc.gridy++;
		gc.gridx = 2;
		add(new javax.swing.JLabel(""), gc);
		gc.gridx = 1;

		// From here on, checkboxes and radio buttons span columns 1 and 2 and are centred, one per
		// row. The rows line up with the remaining labels in column 0.
		gc.anchor = java.awt.GridBagConstraints.CENTER;
		gc.gridwidth = 2;
		add(saveBestResultBox, gc);

		gc.gridy++;
		add(includeInternalFragmentsBox, gc);

		gc.gridy++;
		add(cRapBox, gc);

		gc.gridy++;
		add(oneWrongDecoyBox, gc);

		gc.gridy++;
		add(performDecoyBox, gc);

		gc.gridy++;
		add(invertBtn, gc);

		gc.gridy++;
		add(shuffleBtn, gc);

		gc.gridy++;
		add(shuffleAndKeepBtn, gc);
		// gridwidth is reset so the glue below occupies a single cell.
		gc.gridwidth = 1;

		// Add glue below
		gc.gridy++;
		// The glue sits in column 3, one row past the last button. Its large weights absorb spare
		// space, keeping the controls packed toward the top left.
		gc.gridx = 3;
		gc.weightx = 10;
		gc.weighty = 10;
		gc.fill = java.awt.GridBagConstraints.BOTH;
		add(Box.createGlue(), gc);
	}

	public String getTitle() {
		return "Score & FDR";
	}

}
