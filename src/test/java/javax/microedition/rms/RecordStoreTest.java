package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solsatra.android.wrapper.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import javax.microedition.J2meTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(J2meTestRunner.class)
public class RecordStoreTest {

	@Test
	public void recordSurvivesReopeningAndTheWipeRemovesIt() throws Exception {
		DeviceInfo.setContext(RuntimeEnvironment.getApplication());
		RecordStore store = RecordStore.openRecordStore("save", true);
		// Offset 1 and length 3 store {1, 2, 3}; the leading 9 is skipped.
		int id = store.addRecord(new byte[] {9, 1, 2, 3}, 1, 3);
		store.closeRecordStore();
		// Closing every store makes the next open read the record back rather than reuse an open
		// store.
		RecordStore.closeAllRecordStores();

		store = RecordStore.openRecordStore("save", false);
		assertEquals(1, store.getNumRecords());
		assertArrayEquals(new byte[] {1, 2, 3}, store.getRecord(id));

		RecordStore.deleteAllRecordStores();
		try {
			// After the wipe, opening without create must throw RecordStoreNotFoundException.
			RecordStore.openRecordStore("save", false);
			fail();
		} catch (RecordStoreNotFoundException e) {
		}
	}
}
