package javax.microedition.rms;

/**
 * Thrown when a store with no file is opened without createIfNecessary.
 */
public class RecordStoreNotFoundException extends RecordStoreException {

	public RecordStoreNotFoundException(String message) {
		super(message);
	}
}
