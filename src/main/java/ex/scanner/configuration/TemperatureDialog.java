/*
 * Modal editor for a TemperatureSettings value. The constructor builds a transducer combo box
 * above a CardLayout of three forms, one per transducer kind, then fills every control from the
 * given settings and sizes the window. Changing the transducer swaps the visible card through
 * updateCards. OK parses all eight number fields, reads the five combo boxes, stores a new
 * TemperatureSettings in theSettings and hides the dialog; Cancel only hides it, so a caller can
 * tell OK by theSettings no longer being the object it passed in.
 */
package ex.scanner.configuration;

import ex.dmm.DmmCore.TemperatureSettings;
import ex.spec.Dmm.VTEXDmmThermistorResistanceEnum;
import ex.spec.DmmConstants.VTEXDmmRefJunctionTypeEnum;
import ex.spec.DmmConstants.VTEXDmmRtdTypeEnum;
import ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum;
import ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Modal dialog editing the temperature settings of a DMM configuration: the transducer type and
 * the fields of that transducer (thermocouple type and reference junction; RTD type, resistance and
 * coefficients; thermistor coefficients and resistance). OK puts the edited settings in
 * {@link #theSettings}; Cancel leaves it as it was given.
 */
public class TemperatureDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	/**
	 * Card names: the same string registers a form in getCards and selects it in updateCards.
	 */
	private static final String THERMOCOUPLE = "Thermocouple";
	private static final String RTD = "RTD";
	private static final String THERMISTOR = "Thermistor";

	/** The settings given, or after OK the edited copy. */
	TemperatureSettings theSettings;

	/**
	 * Created on the first call to getTransducerBox and read only through it.
	 */
	private JComboBox<VTEXDmmTransducerTypeEnum> transducerBox = null;
	/**
	 * Created together with all the controls below by getCards; each of those fields is null until
	 * then.
	 */
	private JPanel cards = null;

	private JComboBox<VTEXDmmThermocoupleTypeEnum> thermocoupleBox = null;
	private JComboBox<VTEXDmmRefJunctionTypeEnum> referenceJunctionBox = null;
	private JTextField fixedReferenceField = null;

	private JComboBox<VTEXDmmRtdTypeEnum> rtdTypeBox = null;
	private JTextField rtdResistanceField = null;
	private JTextField rtdAlphaField = null;
	private JTextField rtdBetaField = null;
	private JTextField rtdDeltaField = null;

	private JTextField thermistorAField = null;
	private JTextField thermistorBField = null;
	private JTextField thermistorCField = null;
	private JComboBox<VTEXDmmThermistorResistanceEnum> thermistorResistanceBox = null;

	/**
	 * The layout is built before fill runs, since fill writes to controls that exist only once
	 * getCards has run.
	 */
	public TemperatureDialog(Frame owner, TemperatureSettings settings) {
		super(owner, "Temperature Settings", true);
		this.theSettings = settings;
		// Closing by the window frame disposes the dialog and, like Cancel, leaves theSettings
		// untouched.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel("Transducer Type"));
		top.add(getTransducerBox());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doOk();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttons.add(ok);
		buttons.add(cancel);

		JPanel back = new JPanel(new BorderLayout());
		back.add(top, BorderLayout.NORTH);
		back.add(getCards(), BorderLayout.CENTER);
		back.add(buttons, BorderLayout.SOUTH);
		setContentPane(back);

		// The CardLayout takes the preferred size of its largest card, so after pack the window
		// keeps one size whichever card is shown.
		fill(settings);
		// Enter in any field presses OK.
		getRootPane().setDefaultButton(ok);
		setResizable(false);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Fills the controls from the settings. */
	private void fill(TemperatureSettings s) {
		// Selecting a reference junction fires the listener that enables or disables the fixed
		// reference field.
		getTransducerBox().setSelectedItem(s.transducer);
		thermocoupleBox.setSelectedItem(s.thermocouple);
		referenceJunctionBox.setSelectedItem(s.referenceJunction);
		// Numbers appear as Double.toString writes them, e.g. 100 as "100.0".
		fixedReferenceField.setText(Double.toString(s.fixedReference));
		rtdTypeBox.setSelectedItem(s.rtdType);
		rtdResistanceField.setText(Double.toString(s.rtdResistance));
		rtdAlphaField.setText(Double.toString(s.rtdAlpha));
		rtdBetaField.setText(Double.toString(s.rtdBeta));
		rtdDeltaField.setText(Double.toString(s.rtdDelta));
		thermistorAField.setText(Double.toString(s.thermistorA));
		thermistorBField.setText(Double.toString(s.thermistorB));
		thermistorCField.setText(Double.toString(s.thermistorC));
		thermistorResistanceBox.setSelectedItem(s.thermistorResistance);
		// Called directly because selecting the item that is already selected fires no item event,
		// which would leave the card unswitched.
		updateCards();
	}

	/**
	 * Copies the given settings with the edited values; a number that does not parse keeps the
	 * dialog open with an error.
	 */
	private void doOk() {
		// A fresh object, so the settings passed to the constructor are never altered. isCJC has
		// no control here and is carried over.
		TemperatureSettings s = new TemperatureSettings();
		TemperatureSettings old = theSettings;
		s.isCJC = old.isCJC;
		// Every number is parsed, including those on hidden cards: a bad RTD Alpha blocks OK even
		// while the Thermocouple card is shown. The first failure stops the copy and theSettings
		// stays as it was.
		try {
			s.fixedReference = number(fixedReferenceField, "Fixed Reference Junction");
			s.rtdResistance = number(rtdResistanceField, "RTD Resistance");
			s.rtdAlpha = number(rtdAlphaField, "RTD Alpha");
			s.rtdBeta = number(rtdBetaField, "RTD Beta");
			s.rtdDelta = number(rtdDeltaField, "RTD Delta");
			s.thermistorA = number(thermistorAField, "Thermistor A");
			s.thermistorB = number(thermistorBField, "Thermistor B");
			s.thermistorC = number(thermistorCField, "Thermistor C");
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Invalid Number", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Read only after all numbers parsed; a box with nothing selected keeps the old value.
		s.transducer = selected(getTransducerBox(), old.transducer);
		s.thermocouple = selected(thermocoupleBox, old.thermocouple);
		s.referenceJunction = selected(referenceJunctionBox, old.referenceJunction);
		s.rtdType = selected(rtdTypeBox, old.rtdType);
		s.thermistorResistance = selected(thermistorResistanceBox, old.thermistorResistance);
		theSettings = s;
		setVisible(false);
	}

	private static double number(JTextField field, String name) {
		try {
			// Trimmed, so " 1.5 " gives 1.5; Double.parseDouble also takes forms such as "1e3" and
			// "NaN", while empty text fails.
			return Double.parseDouble(field.getText().trim());
		} catch (NumberFormatException e) {
			// Replaces the parser's message with one naming the field, which doOk shows as is,
			// e.g. "RTD Alpha is not a number: abc".
			throw new NumberFormatException(name + " is not a number: " + field.getText());
		}
	}

	/** The selected item, or the old value when nothing is selected. */
	private static <T> T selected(JComboBox<T> box, T old) {
		// With nothing selected the index is -1, getItemAt returns null for it, and the old value
		// is used.
		T item = box.getItemAt(box.getSelectedIndex());
		return item != null ? item : old;
	}

	private JComboBox<VTEXDmmTransducerTypeEnum> getTransducerBox() {
		// The listener keeps the shown card in step with the selection.
		if (transducerBox == null) {
			transducerBox = new JComboBox<VTEXDmmTransducerTypeEnum>(VTEXDmmTransducerTypeEnum.values());
			transducerBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					updateCards();
				}
			});
		}
		return transducerBox;
	}

	/** Shows the fields of the selected transducer. */
	private void updateCards() {
		Object t = getTransducerBox().getSelectedItem();
		// Thermocouple is the default card, shown also when nothing is selected; Thermistor gets
		// its own card and every other transducer value the RTD card.
		String card = THERMOCOUPLE;
		if (t == VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermistor)
			card = THERMISTOR;
		else if (t != null && t != VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermocouple)
			card = RTD;
		((CardLayout) getCards().getLayout()).show(getCards(), card);
	}

	private JPanel getCards() {
		if (cards == null) {
			// Builds every control of all three forms at once; fill and doOk use these fields, so
			// this must run before either.
			cards = new JPanel(new CardLayout());

			thermocoupleBox = new JComboBox<VTEXDmmThermocoupleTypeEnum>(VTEXDmmThermocoupleTypeEnum.values());
			referenceJunctionBox = new JComboBox<VTEXDmmRefJunctionTypeEnum>(VTEXDmmRefJunctionTypeEnum.values());
			fixedReferenceField = new JTextField(10);
			referenceJunctionBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Only the Fixed junction type enables the field; when it is disabled its text
					// is still parsed and saved by doOk.
					fixedReferenceField.setEnabled(referenceJunctionBox.getSelectedItem() == VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeFixed);
				}
			});
			// Labels and controls are paired by position, so the two arrays must keep the same
			// order.
			cards.add(form(new String[] { "Thermocouple Type", "Reference Junction", "Fixed Reference Junction" },
					new JComponent[] { thermocoupleBox, referenceJunctionBox, fixedReferenceField }), THERMOCOUPLE);

			rtdTypeBox = new JComboBox<VTEXDmmRtdTypeEnum>(VTEXDmmRtdTypeEnum.values());
			rtdResistanceField = new JTextField(10);
			rtdAlphaField = new JTextField(10);
			rtdBetaField = new JTextField(10);
			rtdDeltaField = new JTextField(10);
			cards.add(form(new String[] { "RTD Type", "RTD Resistance", "RTD Alpha", "RTD Beta", "RTD Delta" },
					new JComponent[] { rtdTypeBox, rtdResistanceField, rtdAlphaField, rtdBetaField, rtdDeltaField }), RTD);

			thermistorAField = new JTextField(10);
			thermistorBField = new JTextField(10);
			thermistorCField = new JTextField(10);
			thermistorResistanceBox = new JComboBox<VTEXDmmThermistorResistanceEnum>(VTEXDmmThermistorResistanceEnum.values());
			cards.add(form(new String[] { "Thermistor A", "Thermistor B", "Thermistor C", "Thermistor Resistance" },
					new JComponent[] { thermistorAField, thermistorBField, thermistorCField, thermistorResistanceBox }), THERMISTOR);
		}
		return cards;
	}

	/** A panel of labelled controls, one a row. */
	private static JPanel form(String[] labels, JComponent[] fields) {
		JPanel panel = new JPanel(new GridBagLayout());
		// One constraints object is reused for every cell; GridBagLayout copies it on each add, so
		// later changes do not move earlier controls.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 4, 4, 4);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		// Loops over labels, so fields needs at least as many entries or an index error is thrown.
		for (int i = 0; i < labels.length; i++) {
			c.gridy = i;
			c.gridx = 0;
			// Labels take no extra width; weightx 1 on the controls gives them all the width that
			// is spare.
			c.weightx = 0;
			panel.add(new JLabel(labels[i]), c);
			c.gridx = 1;
			c.weightx = 1;
			panel.add(fields[i], c);
		}
		return panel;
	}
}
