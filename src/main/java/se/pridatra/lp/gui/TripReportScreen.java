/*
 * Lets the user start, pause, resume, stop and upload a trip report, and shows a summary of the
 * trip below the form. onShow picks the text and command of the two buttons from
 * Settings.tripActive, tripPaused, tripStartTime and the tripStarted flag, then calls layout.
 * handleCommand drives GpsControl through start, pause, resume, stop, and reset, with confirmation
 * popups between the steps. saveInputs copies the odometer and notes into Settings before a trip
 * starts or is saved, and blocks the step when the odometer text is not a number. After a
 * successful upload, onResult clears the fields, resets the trip and closes the screen.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.GpsControl;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.NumericField;
import se.pridatra.lp.widget.TextButton;

/** Manage active trip or load a new trip report */ 
public class TripReportScreen extends BaseScreen
{

	private ChoiceField odometerField, notesField, routeTypeField;
	private int contentBottom;
	/**
	 * Used as a format pattern in buildSummary, where %1 becomes the start prompt.
	 */
	public String hint; // text shown in the summary before a trip is started
	/**
	 * Decides in onShow whether an inactive trip offers a cancel or a start button.
	 */
	private boolean tripStarted;
	/**
	 * True when a stop or save button is shown. layout then scrolls to the focused button.
	 */
	private boolean hasSaveButton;


	private TextButton primaryButton, secondaryButton;


	public static void setTripState(boolean tripOn, boolean visible)
	{
		((TripReportScreen) Lightpilot.getScreen(21)).tripStarted = tripOn;
		Lightpilot.showScreen(21, visible);
	}


	public TripReportScreen(MainCanvas canvas)
	{
		super(canvas, 6, 21);
		scrollable = true;

		setTitle("Fahrtbericht", "tripReport");
		odometerField = ChoiceField.create(this, "Kilometerzähler Ablesung", true, ChoiceField.MODE_ONE);
		notesField = ChoiceField.create(this, "Notizen zur Fahrt", true, ChoiceField.STYLE_WIDE);
		// The odometer takes a reading, so negative input is turned off when the field is numeric.
		if (odometerField instanceof NumericField) ((NumericField) odometerField).signed = false;
		routeTypeField = new ChoiceField(this, "Routentyp", true);
		Vector names = new Vector();
		names.addElement("Privatauto");
		names.addElement("Firmenwagen");
		names.addElement("Gehend");
		names.addElement("Fahrradfahrend");
		names.addElement("Laufend");
		names.addElement("Sonstige 1");
		names.addElement("Sonstige 2");
		// The stored route type is the initial selection, and changing it fires command 39, which
		// saves it.
		routeTypeField.setItems(names, Settings.routeType, (short)39);
		
		odometerField.hint = "Nicht benötigt";
		notesField.hint = "Nicht benötigt";

		addWidget(odometerField);
		addWidget(notesField);
		addWidget(routeTypeField);

		// Both buttons start empty and hidden in effect; onShow gives them their text, command and
		// visibility each time the screen is shown.
		primaryButton = new TextButton(this, "", (short)-1);
		addWidget(primaryButton);
		secondaryButton = new TextButton(this, "", (short)-1);
		addWidget(secondaryButton);
		setFocus(0);
	}


	public void fillNotesIfEmpty(String text)
	{
		// Text the user already entered is kept.
		if (notesField.getText().length() == 0) notesField.setText(text);
	}


	public void onShow()
	{
		TextButton hilite = null;
		hasSaveButton = false;
		primaryButton.visible = false;
		secondaryButton.visible = false;

		if (Settings.tripActive)
		{
			// An active trip offers stop as the primary button. The secondary button pauses, or
			// resumes when paused, and resume gets the focus then.
			primaryButton.text = "Beenden";
			primaryButton.action = 87;
			primaryButton.visible = true;
			hilite = primaryButton;
			hasSaveButton = true;
			if (Settings.tripPaused)
			{			
				secondaryButton.text = "Weiterführen";
				secondaryButton.action = 107;
				secondaryButton.visible = true;
				hilite = secondaryButton;
			}
			else
			{
				secondaryButton.text = "Pause";
				secondaryButton.action = 106;
				secondaryButton.visible = true;
			}
		}
		else
		{
			// A finished trip not yet uploaded still has a start time, so save is offered.
			if (Settings.tripStartTime > 0)
			{
				primaryButton.text = "Speichern";
				primaryButton.action = 89;
				primaryButton.visible = true;
				hilite = primaryButton;
				hasSaveButton = true;
			}
			if (tripStarted)
			{
				secondaryButton.text = "Abbrechen";
				secondaryButton.action = 0;
				secondaryButton.visible = true;
			}
			else
			{
				secondaryButton.text = "Starten";
				secondaryButton.action = 86;
				secondaryButton.visible = true;
			}
		}
		if (hilite != null) focusWidget(hilite);
		else focusFirstSelectable();
		layout();
	}


	public Vector getMenuItems()
	{
		return new Vector();
	}


	public boolean layout()
	{
		int cx = 10, y = topMargin + 10, w = contentWidth() - 2 * cx;
		
		y += WidgetScreen.scrollUnit.lineHeight;
		
		// The odometer is asked for only while no trip is running. saveInputs skips it once it is
		// hidden.
		if (!Settings.tripActive)
		{
			odometerField.setBounds(cx, y, w, WidgetScreen.widthHint);
			odometerField.visible = true;
			// Text fields step by the field height plus a label line, a large-font line and 8 px
			// of spacing.
			y += WidgetScreen.widthHint + WidgetScreen.scrollUnit.lineHeight + WidgetScreen.fontLarge.lineHeight + 5 + 3;
		}
		else
		{
			odometerField.visible = false;
		}
		
		notesField.setBounds(cx, y, w, WidgetScreen.widthHint);
		y += WidgetScreen.widthHint + WidgetScreen.scrollUnit.lineHeight + WidgetScreen.fontLarge.lineHeight + 5 + 3;
		routeTypeField.setBounds(cx, y, w, WidgetScreen.widthHint);
		y += WidgetScreen.widthHint + 5 + 3;
		
		if (primaryButton.visible)
		{
			int bw = primaryButton.measureWidth(contentWidth() / 3);
			primaryButton.setBounds((w - bw) / 2, y, bw, WidgetScreen.indexHint);
			y += WidgetScreen.indexHint + 5;
		}
		if (secondaryButton.visible)
		{
			int bw = secondaryButton.measureWidth(contentWidth() / 3);
			secondaryButton.setBounds((w - bw) / 2, y, bw, WidgetScreen.indexHint);
			y += WidgetScreen.indexHint + 5;
		}

		contentBottom = y + 5;
		// The summary is rebuilt here only to measure its height. paint rebuilds it again to draw
		// it.
		contentHeight = contentBottom + buildSummary().getHeight() + 10;

		// Scroll to the focused button while a stop or save button is shown
		if (hasSaveButton) scrollOffset = Math.max(0, Math.min(contentHeight - height, focusedWidget().y - 5));
		
		return false;
	}


	public void handleCommand(short command)
	{
		switch (command)
		{
			case 39:
				Settings.routeType = routeTypeField.getSelectedIndex();
				Lightpilot.saveSettings();
				break;
			
			case 86: // new
				// An open popup is dismissed first. An unsaved earlier trip needs a confirmation,
				// because starting again deletes its report.
				if (popup != null)
				{
					popup = null;
					refreshDisplay(false);
				}
				else if (Settings.tripStartTime != 0)
				{
					Lightpilot.showPopup(new PopupQuestion("Starten",
							"Sie starten eine neue Fahrt ohne die vorherige beendet zu haben. Wenn sie fortfahren wird der bisherige Fahrtbericht gelöscht.\n\nWollen sie fortfahren?",
							"Ja", "Nein", this, (short)112, (short)7, (short)7, null));
				}
				else handleCommand((short)112);
				break;

			case 87: // stop button was pressed -> ask to save report
				// A trip without any GPS position cannot be saved. Confirming sends 111, which
				// discards it and leaves the screen.
				if (Settings.tripPositionCount == 0)
				{
					 Lightpilot.showPopup(new PopupQuestion("Beenden",
							"Keine GPS Positionen verfügbar seit Beginn der Fahrt.\n\nDiese Fahrt wird nicht berücksichtigt.",
							"Ok", "Abbrechen", this, (short)111, (short)-1, (short)-1, null));
					 break;
				}
				// onShow is run after stopping so the buttons switch to save before the save
				// question appears.
				GpsControl.stopTrip();
				onShow();
				if (saveInputs()) handleCommand((short)88);
				refreshDisplay(false);
				break;

			case 107: // resume trip recording
				GpsControl.resumeTrip();
				onShow();
				refreshDisplay(false);
				break;

			case 111: // No GPS during trip -> leave
				GpsControl.resetTrip();
				Lightpilot.closeScreen();
				break;

			case 88: // ready to save, read input and show dialog
				if (saveInputs())
					Lightpilot.showPopup(new PopupQuestion("Speichern", "Wollen sie diese Fahrt in Ihrem Webprofil speichern?", "Ja", "Nein", this, (short)89, (short)7, (short)7, null));
				break;

			case 89: // Confirm save -> upload data
				// The upload reports back to onResult on this screen.
				if (saveInputs()) Lightpilot.showProgress("Fahrtbericht wird gespeichert", ServerRequest.createTripUpload(Settings.tripReport, this));
				break;
				
			case 112: // confirm start
				// A start with an odometer text that is not a number is refused, and the trip is
				// not started.
				if (saveInputs())
				{
					GpsControl.startTrip(false);
					onShow();
					refreshDisplay(false);
				}
				break;
				
			case 106:
				GpsControl.pauseTrip();
				onShow();
				refreshDisplay(false);
				break;
				
			case 0:
				if (popup != null)
				{
					popup = null;
					refreshDisplay(false);
					break;
				}
				if (!isModal())
				{
					Lightpilot.closeScreen();
				}
				break;
				
			default:
				super.handleCommand(command);
		}
	}


	private boolean saveInputs()
	{
		if (odometerField.visible)
		{
			String text = odometerField.getText().trim();
			// An empty odometer is stored as -1. Text that is not a number shows a message and
			// returns false, which stops start and save.
			if (text.length() == 0)
			{
				Settings.startOdometer = -1;
			}
			else
			{
				try
				{
					Settings.startOdometer = Integer.parseInt(text);
				}
				catch (NumberFormatException e)
				{
					Lightpilot.showMessage("Information", "Bitte geben sie eine gültige Kilometer-Eingabe an.", null);
					return false;
				}
			}
		}
				
		// Only visible fields are copied into Settings.
		if (notesField.visible) Settings.tripNotes = notesField.getText();
		return true;
	}


	public void onResult(int n, Object result)
	{
		// The result value is not read: any callback clears the fields, resets the trip and closes
		// the screen.
		notesField.setText("");
		odometerField.setText("");
		GpsControl.resetTrip();
		Lightpilot.closeScreen();
		Lightpilot.showMessage("Speichern",
				"Die Fahrt wurde in Ihrem Webportal gespeichert.\n\nUnter portal.example können sie Ihre Fahrten verwalten.", null);
	}


	/** Create new text block when changes made and draw information */
	private TextBlock buildSummary()
	{
		TextBlock block = new TextBlock(WidgetScreen.fontLarge, contentWidth() - 20);
		// Before any trip exists the hint is shown, with "Fahrtbericht starten" filled in for %1.
		// Otherwise the current trip report is written into the block.
		if (!Settings.tripActive && Settings.tripStartTime == 0)
		{
			block.addText(GraphicsUtil.format(hint == null ? "" : hint, "Fahrtbericht starten"));
		}
		else
		{
			GpsInfoScreen.drawTripReport(block);
		}
		return block;
	}


	public void paint(Graphics g)
	{
		g.setColor(Colors.palette[3]);
		TextBlock t = buildSummary();
		// The summary is drawn below the buttons, shifted by the scroll offset. contentHeight is
		// updated from the height returned by paint.
		contentHeight = contentBottom + 5 + t.paint(g, 10, contentBottom - scrollOffset);
		mode = focusedWidget().getMode();
		super.paint(g);
	}


}
