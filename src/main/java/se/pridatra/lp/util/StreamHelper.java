package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reads and writes the strings of stored and transferred data. A string may be null.
 */
public class StreamHelper {

	/** While set, the readers of stored items add their fixed bytes to ServerRequest.storageSize. */
	public boolean countBytes = false;

	public String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	/** A text may be longer than the 64 KB of a UTF string; it is stored in parts. */
	public String readText(DataInputStream in) throws IOException {
		int parts = in.readByte();
		if (parts < 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts; i++) {
			sb.append(in.readUTF());
		}
		return sb.toString();
	}

	public static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	public static void writeText(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeByte(-1);
			return;
		}
		int parts = (s.length() + 16383) / 16384;
		out.writeByte(parts);
		for (int i = 0; i < parts; i++) {
			out.writeUTF(s.substring(i * 16384, Math.min(s.length(), (i + 1) * 16384)));
		}
	}
}
