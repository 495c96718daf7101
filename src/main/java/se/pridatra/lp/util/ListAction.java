package se.pridatra.lp.util;

/**
 * An action offered on the subscription page. kind 0 shows a message, 1 asks for a code, 2 opens
 * a URL, 3 sends an SMS and 4 sends payload to the server.
 */
public class ListAction {

	public int kind;
	/** the label */
	public String id;
	public String title;
	public String text;
	public String okLabel;
	public String cancelLabel;
	public String payload;
	public String recipients;
	public String successMessage;

	public ListAction(int kind, String id, String title, String text, String okLabel, String cancelLabel, String payload,
			String recipients, String successMessage) {
		this.kind = kind;
		this.id = id;
		this.title = title;
		this.text = text;
		this.okLabel = okLabel;
		this.cancelLabel = cancelLabel;
		this.payload = payload;
		this.recipients = recipients;
		this.successMessage = successMessage;
	}
}
