package se.pridatra.lp.widget;

import javax.microedition.lcdui.TextField;

import se.pridatra.lp.gui.WidgetScreen;

/**
 * A ChoiceField whose edit dialog can hide the input and drop a minus sign.
 */
public class NumericField extends ChoiceField {
	/** Set on the directory search's name field, which takes a name or a phone number; the dialog still takes any text. */
	public boolean digitsOnly = false;
	/** The dialog hides what is typed. */
	public boolean masked = false;
	/** A leading minus sign is kept. */
	public boolean signed = true;

	private int kind;

	public NumericField(WidgetScreen parent, String label, boolean showLabel, int dialogKind) {
		super(parent, label, showLabel, dialogKind);
		kind = dialogKind;
	}

	public boolean handleKey(int keyCode, boolean repeat) {
		dialogKind = kind | (masked ? TextField.PASSWORD : 0);
		return super.handleKey(keyCode, repeat);
	}

	public void onTextEntered(short currentCommand, String newValue) {
		if (!signed && newValue.startsWith("-")) {
			newValue = newValue.substring(1);
		}
		super.onTextEntered(currentCommand, newValue);
	}
}
