package javax.microedition.rms;

import android.content.Context;

import com.solsatra.android.wrapper.DeviceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * MIDP record store kept as one file per store in the app's private "rms" folder. Record ids start at 1; every change
 * is written through to the file.
 */
public final class RecordStore {

	/**
	 * Keyed by store name, so every open of one name shares one object and one record list.
	 */
	private static Hashtable openStores = new Hashtable();

	private String name;
	private File file;
	private Vector records = new Vector();
	private int openCount;

	private RecordStore(String name, File file) {
		this.name = name;
		this.file = file;
	}

	private static File storeDir() {
		return DeviceInfo.getContext().getDir("rms", Context.MODE_PRIVATE);
	}

	public static synchronized RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
		RecordStore store = (RecordStore) openStores.get(name);
		if (store == null) {
			// The store name is used as the file name as it stands.
			store = new RecordStore(name, new File(storeDir(), name));
			if (store.file.exists())
				store.load();
			else if (createIfNecessary)
				store.save();
			else
				throw new RecordStoreNotFoundException(name);
			openStores.put(name, store);
		}
		// Each open must be matched by a closeRecordStore before the store leaves the table.
		store.openCount++;
		return store;
	}

	public synchronized void closeRecordStore() {
		// The records stay in the file, and the next open reads them back.
		if (--openCount <= 0)
			openStores.remove(name);
	}

	public static synchronized void closeAllRecordStores() {
		openStores.clear();
	}

	/**
	 * Closes and removes every record store of the app.
	 */
	public static synchronized void deleteAllRecordStores() {
		// Closing first means a later open does not reuse a store whose file is gone.
		closeAllRecordStores();
		File[] files = storeDir().listFiles();
		if (files != null)
			for (int i = 0; i < files.length; i++)
				files[i].delete();
	}

	public synchronized int getNumRecords() {
		return records.size();
	}

	/**
	 * The new id is the count after adding: the first record is 1 and the next is 2. The bytes are
	 * copied, so later changes to data leave the record as it is.
	 */
	public synchronized int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
		byte[] record = new byte[length];
		System.arraycopy(data, offset, record, 0, length);
		records.addElement(record);
		// Every change rewrites the whole file.
		save();
		return records.size();
	}

	public synchronized byte[] getRecord(int recordId) throws RecordStoreException {
		byte[] record = find(recordId);
		// A copy is returned, so the caller cannot change the stored record.
		byte[] copy = new byte[record.length];
		System.arraycopy(record, 0, copy, 0, record.length);
		return copy;
	}

	public synchronized void setRecord(int recordId, byte[] data, int offset, int length) throws RecordStoreException {
		// A bad id throws here, before anything changes.
		find(recordId);
		byte[] record = new byte[length];
		System.arraycopy(data, offset, record, 0, length);
		records.setElementAt(record, recordId - 1);
		save();
	}

	private byte[] find(int recordId) throws RecordStoreException {
		// Valid ids run from 1 to the record count; 0 and count + 1 both throw.
		if (recordId < 1 || recordId > records.size())
			throw new RecordStoreException(name + " #" + recordId);
		return (byte[]) records.elementAt(recordId - 1);
	}

	// file: record count, then per record its length and bytes
	private void load() throws RecordStoreException {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					byte[] record = new byte[in.readInt()];
					in.readFully(record);
					records.addElement(record);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RecordStoreException(name + ": " + e);
		}
	}

	private void save() throws RecordStoreException {
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try {
				out.writeInt(records.size());
				for (Enumeration e = records.elements(); e.hasMoreElements();) {
					byte[] record = (byte[]) e.nextElement();
					out.writeInt(record.length);
					out.write(record);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RecordStoreException(name + ": " + e);
		}
	}
}
