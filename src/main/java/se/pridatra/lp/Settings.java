/*
 * Keeps the user settings as static fields that other classes read and write directly, and stores
 * them as one record in the record store "settings". save writes every field in a fixed order,
 * then Colors.nightMode, RouteScreen's own data and MapScreen.showMessages. load reads them back
 * in exactly that order, so a field must be added at the same place in both methods. If reading
 * fails partway, the fields read so far keep their new values and the rest keep their current
 * ones.
 */
package se.pridatra.lp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import se.pridatra.lp.gui.RouteScreen;

/**
 * The user settings, kept in the record store "settings" (one record).
 */
public final class Settings {
	private static final String STORE = "settings";

	// Display
	public static boolean animationEnabled = true;
	public static byte brightness = 50;
	public static boolean compactLayout = false;
	public static boolean firstSetting = false;
	public static boolean secondSetting = false;
	public static boolean lightingAlwaysOn = false;
	public static int mapDisplayMode = 0;
	public static int panelMode = 0;
	public static boolean showStreetNames = true;
	public static boolean showTrafficCorner = true;

	// Units and sound
	public static boolean imperialUnits = false;
	public static boolean nauticalUnits = false;
	public static boolean beepOnly = false;
	public static boolean speedAlert = true;
	public static boolean suppressWrongWayPrompt = false;

	// Map layers
	public static int mapLayerFlags = 0xffff;
	public static boolean showFavorites = true;
	public static boolean showSpeedCameras = true;

	// GPS
	public static boolean internalGps = false;
	public static boolean releaseGpsOnExit = false;
	public static long lastFixTime = Long.MAX_VALUE;
	public static long positionInterval = Long.MAX_VALUE;
	public static String pinCode = null;

	// Server and licence
	public static int protocol = 0;
	public static boolean useAltServer = false;
	public static boolean termsAccepted = false;
	public static int trialMode = 0;
	public static int mode = 0;
	public static boolean resetPending = false;

	// Searches
	public static String countryCode = "AT";
	public static int resultSortOrder = 0;
	public static int searchGroupId = -1;
	public static int searchCategoryId = 0;
	public static int candidateGroupId = 0;

	// Routes and trip report
	public static int routeType = 0;
	public static boolean stopRecordingOnArrival = false;
	public static boolean tripActive = false;
	public static boolean tripPaused = false;
	public static long tripStartTime = 0L;
	public static int startOdometer = -1;
	public static String tripNotes = null;
	public static int tripPositionCount = 0;
	/**
	 * Neither save nor load writes this vector, so its contents last only while the program runs.
	 */
	public static java.util.Vector tripReport = new java.util.Vector();
	public static long targetDistance = Long.MAX_VALUE;
	public static int topSpeed = 0;
	public static int lowSignalA = 0;
	public static int lowSignalB = 0;

	/** Flips between the day and the night look. */
	public static void toggleNightMode() {
		// Only switches the palette; the choice is stored the next time save writes
		// Colors.nightMode.
		Colors.setNightMode(!Colors.nightMode);
	}

	/** Reads the stored settings; keeps the defaults when there are none. */
	public static void load() {
		RecordStore rs = null;
		try {
			// With create set to false, a missing store throws here, and the catch leaves every
			// field at its default.
			rs = RecordStore.openRecordStore(STORE, false);
			// The store holds a single record with id 1, which the first save creates.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			animationEnabled = in.readBoolean();
			brightness = in.readByte();
			compactLayout = in.readBoolean();
			firstSetting = in.readBoolean();
			secondSetting = in.readBoolean();
			lightingAlwaysOn = in.readBoolean();
			mapDisplayMode = in.readInt();
			panelMode = in.readInt();
			showStreetNames = in.readBoolean();
			showTrafficCorner = in.readBoolean();
			imperialUnits = in.readBoolean();
			nauticalUnits = in.readBoolean();
			beepOnly = in.readBoolean();
			speedAlert = in.readBoolean();
			suppressWrongWayPrompt = in.readBoolean();
			mapLayerFlags = in.readInt();
			showFavorites = in.readBoolean();
			showSpeedCameras = in.readBoolean();
			internalGps = in.readBoolean();
			releaseGpsOnExit = in.readBoolean();
			lastFixTime = in.readLong();
			positionInterval = in.readLong();
			// Strings are read through readString because save writes a presence flag before each
			// one, so a stored null comes back as null.
			pinCode = readString(in);
			protocol = in.readInt();
			useAltServer = in.readBoolean();
			termsAccepted = in.readBoolean();
			trialMode = in.readInt();
			mode = in.readInt();
			resetPending = in.readBoolean();
			countryCode = readString(in);
			resultSortOrder = in.readInt();
			searchGroupId = in.readInt();
			searchCategoryId = in.readInt();
			candidateGroupId = in.readInt();
			routeType = in.readInt();
			stopRecordingOnArrival = in.readBoolean();
			tripActive = in.readBoolean();
			tripPaused = in.readBoolean();
			tripStartTime = in.readLong();
			startOdometer = in.readInt();
			tripNotes = readString(in);
			tripPositionCount = in.readInt();
			targetDistance = in.readLong();
			topSpeed = in.readInt();
			lowSignalA = in.readInt();
			lowSignalB = in.readInt();
			// The stored night mode is applied at once, not just assigned to a field.
			Colors.setNightMode(in.readBoolean());
			// RouteScreen reads its own part of the record, so it must stay between the night mode
			// and showMessages, as it does in save.
			RouteScreen.read(in);
			se.pridatra.lp.gui.MapScreen.showMessages = in.readBoolean();
		}
		catch (Exception e) {
			// No stored settings yet: the defaults stay.
		}
		// Also runs when opening the store failed; close skips a null store.
		close(rs);
	}

	/** Writes the settings into the record store. */
	public static void save() {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// Each write must match the read at the same position in load; a change to a type or
			// to the order shifts every later field.
			out.writeBoolean(animationEnabled);
			out.writeByte(brightness);
			out.writeBoolean(compactLayout);
			out.writeBoolean(firstSetting);
			out.writeBoolean(secondSetting);
			out.writeBoolean(lightingAlwaysOn);
			out.writeInt(mapDisplayMode);
			out.writeInt(panelMode);
			out.writeBoolean(showStreetNames);
			out.writeBoolean(showTrafficCorner);
			out.writeBoolean(imperialUnits);
			out.writeBoolean(nauticalUnits);
			out.writeBoolean(beepOnly);
			out.writeBoolean(speedAlert);
			out.writeBoolean(suppressWrongWayPrompt);
			out.writeInt(mapLayerFlags);
			out.writeBoolean(showFavorites);
			out.writeBoolean(showSpeedCameras);
			out.writeBoolean(internalGps);
			out.writeBoolean(releaseGpsOnExit);
			out.writeLong(lastFixTime);
			out.writeLong(positionInterval);
			writeString(out, pinCode);
			out.writeInt(protocol);
			out.writeBoolean(useAltServer);
			out.writeBoolean(termsAccepted);
			out.writeInt(trialMode);
			out.writeInt(mode);
			out.writeBoolean(resetPending);
			writeString(out, countryCode);
			out.writeInt(resultSortOrder);
			out.writeInt(searchGroupId);
			out.writeInt(searchCategoryId);
			out.writeInt(candidateGroupId);
			out.writeInt(routeType);
			out.writeBoolean(stopRecordingOnArrival);
			out.writeBoolean(tripActive);
			out.writeBoolean(tripPaused);
			out.writeLong(tripStartTime);
			out.writeInt(startOdometer);
			writeString(out, tripNotes);
			out.writeInt(tripPositionCount);
			out.writeLong(targetDistance);
			out.writeInt(topSpeed);
			out.writeInt(lowSignalA);
			out.writeInt(lowSignalB);
			out.writeBoolean(Colors.nightMode);
			// RouteScreen writes its own data here, and load hands the same part to
			// RouteScreen.read.
			RouteScreen.write(out);
			out.writeBoolean(se.pridatra.lp.gui.MapScreen.showMessages);
			// The whole record is built in memory before the store is opened, so an exception
			// while writing the fields leaves the stored record as it was.
			byte[] data = bos.toByteArray();
			rs = RecordStore.openRecordStore(STORE, true);
			// A new store gets its first record id 1, which load asks for; each later save
			// overwrites that record instead of adding another.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			}
			else {
				rs.setRecord(1, data, 0, data.length);
			}
		}
		catch (Exception e) {
			// A failed save is only logged, and the record keeps its previous content.
			Lightpilot.logError("saveSettings", e);
		}
		close(rs);
	}

	private static String readString(DataInputStream in) throws java.io.IOException {
		// A false flag stands for null; readUTF runs only after a true flag.
		return in.readBoolean() ? in.readUTF() : null;
	}

	private static void writeString(DataOutputStream out, String s) throws java.io.IOException {
		// A null string is stored as a single false flag with no text after it.
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				// An error while closing is ignored, so it never hides the outcome of load or
				// save.
				rs.closeRecordStore();
			}
			catch (Exception e) {
				// nothing to do
			}
		}
	}
}
