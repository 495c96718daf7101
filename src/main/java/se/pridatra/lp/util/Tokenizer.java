package se.pridatra.lp.util;

/**
 * Splits a string at a delimiter character; empty parts are skipped.
 */
public class Tokenizer {
	private String s;
	private char delim;
	private int pos = 0;

	public Tokenizer(String s, char delim) {
		this.s = s;
		this.delim = delim;
		skipDelims();
	}

	private void skipDelims() {
		while (pos < s.length() && s.charAt(pos) == delim) {
			pos++;
		}
	}

	public boolean hasMoreTokens() {
		return pos < s.length();
	}

	/** The next part, or null when there is none. */
	public String nextToken() {
		if (!hasMoreTokens()) {
			return null;
		}
		int end = s.indexOf(delim, pos);
		if (end == -1) {
			end = s.length();
		}
		String t = s.substring(pos, end);
		pos = end;
		skipDelims();
		return t;
	}

	/** The number of parts not yet taken. */
	public int count() {
		int n = 0;
		for (int i = pos; i < s.length(); i++) {
			if (s.charAt(i) != delim && (i == pos || s.charAt(i - 1) == delim)) {
				n++;
			}
		}
		return n;
	}
}
