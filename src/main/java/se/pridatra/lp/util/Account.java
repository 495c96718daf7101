package se.pridatra.lp.util;

import javax.microedition.rms.RecordStore;

/**
 * The account a successful registration stores (record store "account").
 */
public class Account {

	private static String id = null;

	/** @return true if a registration stored an account */
	public static boolean isLoggedIn() {
		if (id == null) {
			try {
				RecordStore rs = RecordStore.openRecordStore("account", true);
				if (rs.getNumRecords() > 0) {
					id = new String(rs.getRecord(1), "UTF-8");
				}
				rs.closeRecordStore();
			} catch (Exception e) {
				id = null;
			}
		}
		return id != null;
	}

	public static String getId() {
		return isLoggedIn() ? id : null;
	}

	/** Stores the account id of a registration, or removes it when null. */
	public static void store(String accountId) {
		try {
			RecordStore.deleteRecordStore("account");
		} catch (Exception e) {
		}
		id = accountId;
		if (accountId != null) {
			try {
				RecordStore rs = RecordStore.openRecordStore("account", true);
				byte[] b = accountId.getBytes("UTF-8");
				rs.addRecord(b, 0, b.length);
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
