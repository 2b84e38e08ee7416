/*
 * Keeps the saved game in a record store named at construction; every method opens the store,
 * creating it if it is absent, works on it and closes it through close in a finally block, so no
 * store stays open between calls. Failures are printed, never thrown, so callers always get a
 * result.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The saved game: one record of six ints (chapter, section, health, mp, lives, coins).
public class SaveData {
	String storeName;

	public SaveData(String storeName) {
		this.storeName = storeName;
	}

	public void store(int chapter, int section, int health, int mp, int lives, int coins) {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(chapter);
			out.writeInt(section);
			out.writeInt(health);
			out.writeInt(mp);
			out.writeInt(lives);
			out.writeInt(coins);
			out.close();
			byte[] data = bytes.toByteArray();
			rs = RecordStore.openRecordStore(this.storeName, true);
			RecordEnumeration records = rs.enumerateRecords(null, null, false);
			// Overwrites the first record the enumeration gives, or adds one to an empty store, so
			// repeated saves keep one record.
			if (records.hasNextElement()) {
				rs.setRecord(records.nextRecordId(), data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			records.destroy();
		} catch (RecordStoreException e) {
			System.out.println("cannot save: " + e.getMessage());
		} catch (IOException e) {
			System.out.println("cannot save: " + e.getMessage());
		} finally {
			close(rs);
		}
	}

	public int[] load() {
		int[] values = new int[6];
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(this.storeName, true);
			RecordEnumeration records = rs.enumerateRecords(null, null, false);
			if (records.hasNextElement()) {
				// Reads the six ints in the order store wrote them; a shorter record ends in an
				// EOFException, which leaves the remaining values zero.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
				for (int i = 0; i < values.length; i++) {
					values[i] = in.readInt();
				}
				in.close();
			}
			records.destroy();
		} catch (RecordStoreException e) {
			System.out.println("cannot load the save: " + e.getMessage());
		} catch (IOException e) {
			System.out.println("cannot load the save: " + e.getMessage());
		} finally {
			close(rs);
		}
		// With no record, or when opening fails, every value stays zero.
		return values;
	}

	public boolean isEmpty() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(this.storeName, true);
			return rs.getNumRecords() == 0;
		} catch (RecordStoreException e) {
			System.out.println("cannot read the save: " + e.getMessage());
			// A store that cannot be opened also counts as empty.
			return true;
		} finally {
			close(rs);
		}
	}

	public void clear() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(this.storeName, true);
			RecordEnumeration records = rs.enumerateRecords(null, null, false);
			// Deletes every record but keeps the store itself, so isEmpty is true afterwards.
			while (records.hasNextElement()) {
				rs.deleteRecord(records.nextRecordId());
			}
			records.destroy();
		} catch (RecordStoreException e) {
			System.out.println("cannot clear the save: " + e.getMessage());
		} finally {
			close(rs);
		}
	}

	/**
	 * Accepts null, as when openRecordStore threw before rs was set.
	 */
	void close(RecordStore rs) {
		if (rs == null) {
			return;
		}
		try {
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			System.out.println("cannot close the save: " + e.getMessage());
		}
	}
}
