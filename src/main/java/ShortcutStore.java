import javax.microedition.rms.RecordStore;

/**
 * Keeps the shortcut key map in RMS, as the one record of its record store.
 */
public class ShortcutStore {

	private static final String STORE_NAME = "shortcuts";

	/* the stored key map, or null when none was saved */
	public static byte[] loadKeyMap() {
		RecordStore rs = null;
		try {
			// false: loading never creates the store; a missing one throws and yields null.
			rs = RecordStore.openRecordStore(STORE_NAME, false);
			return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
		}
		catch (Exception e) {
			return null;
		}
		finally {
			close(rs);
		}
	}

	/* replaces the stored key map */
	public static void saveKeyMap(byte[] keys) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE_NAME, true);
			if (rs.getNumRecords() > 0) {
				// The map is always record 1, overwritten in place, so the store keeps one record;
				// a failure is dropped unreported.
				rs.setRecord(1, keys, 0, keys.length);
			}
			else {
				rs.addRecord(keys, 0, keys.length);
			}
		}
		catch (Exception e) {
		}
		finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		}
		catch (Exception e) {
		}
	}
}
