package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A fuel station whose prices the detail screen shows; its position may still be looked up.
 */
public class FuelStation extends MapItem {

	/** true while its position is looked up */
	public boolean locating;

	public FuelStation(DataInputStream in, StreamHelper h) throws IOException {
		super(in, h, 0, 7);
	}
}
