package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * A named record store holding the records of one template. The store begins with its
 * definition records: the first holds the store type and the named properties, and a subclass
 * may write more after it (writeDefinition returns the id of the last one). Data records follow
 * them, so every data record id is above the last definition record id. Ids are Integer objects.
 */
public class RecordStoreHandle {

	private Platform platform;
	private String name;
	private byte type;
	private RecordStore store;
	private RecordTemplate definition;
	/// Id of the first definition record, the one holding the properties
	private int headerId = 1;
	/// Id of the last definition record; 0 counts every record as data
	private int lastHeaderId = 0;
	private RecordComparatorHandle properties;

	public RecordStoreHandle(Platform platform, String name, byte type) {
		this.platform = platform;
		this.name = name;
		this.type = type;
	}

	/**
	 * Opens the store unless it is open; mode 2 creates it when it is missing. With a template
	 * attached, the definition records are read, or written into an empty store.
	 */
	public void open(int mode) {
		try {
			if (store == null) {
				store = platform.openRecordStore(name, (mode & 2) != 0);
				if (definition != null) {
					bind();
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Attaches the template, creating the store when it is missing.
	 */
	public void attach(RecordTemplate template) {
		attach(template, 2);
	}

	/**
	 * Attaches the template to an existing store.
	 */
	public void init(RecordTemplate template) {
		attach(template, 0);
	}

	private void attach(RecordTemplate template, int mode) {
		definition = template;
		if (store == null) {
			open(mode);
		} else {
			try {
				bind();
			} catch (Throwable e) {
				throw sneakyThrow(e);
			}
		}
	}

	private void bind() throws RecordStoreException {
		lastHeaderId = store.getNumRecords() == 0 ? writeDefinition() : readDefinition();
	}

	public void close() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Throwable e) {
				throw sneakyThrow(e);
			} finally {
				store = null;
			}
		}
	}

	/**
	 * Writes the first definition record (the store type, no properties yet).
	 *
	 * @return the id of the last definition record
	 */
	protected int writeDefinition() throws RecordStoreException {
		byte[] header = new byte[]{ type };
		return headerId = addRecord(header, 0, header.length);
	}

	/**
	 * Finds the first definition record, the lowest record id.
	 *
	 * @return the id of the last definition record
	 */
	protected int readDefinition() throws RecordStoreException {
		headerId = Integer.MAX_VALUE;
		RecordEnumeration e = store.enumerateRecords(null, null, false);
		while (e.hasNextElement()) {
			headerId = Math.min(headerId, e.nextRecordId());
		}
		e.destroy();
		return headerId;
	}

	protected RecordTemplate getDefinition() {
		return definition;
	}

	/// The largest record, in bytes, that addRecord and setRecord accept
	protected int getMaxSize() {
		return Integer.MAX_VALUE;
	}

	protected int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
		checkSize(length);
		return store.addRecord(data, offset, length);
	}

	private void checkSize(int length) throws RecordStoreFullException {
		if (length > getMaxSize()) {
			throw new RecordStoreFullException("Record too large");
		}
	}

	protected byte[] getRecord(int recordId) throws RecordStoreException {
		return store.getRecord(recordId);
	}

	/**
	 * Ids of the data records that pass the filter, in the comparator's order, otherwise in
	 * id order.
	 */
	public Enumeration enumerate(RecordFilter filter, RecordComparator comparator) {
		try {
			Vector ids = new Vector();
			Vector records = new Vector();
			for (int id = lastHeaderId + 1, next = store.getNextRecordID(); id < next; id++) {
				byte[] data;
				try {
					data = store.getRecord(id);
				} catch (InvalidRecordIDException deleted) {
					continue;
				}
				if (filter == null || filter.matches(data)) {
					// Insertion sort; records that compare equal stay in id order.
					int i = ids.size();
					while (comparator != null && i > 0 && comparator.compare((byte[])records.elementAt(i - 1), data) == RecordComparator.FOLLOWS) {
						i--;
					}
					ids.insertElementAt(new Integer(id), i);
					records.insertElementAt(data, i);
				}
			}
			return ids.elements();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public byte[] getRecord(Object recordId) {
		try {
			return getRecord(((Integer)recordId).intValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public Object addRecord(byte[] data) {
		try {
			return new Integer(addRecord(data, 0, data.length));
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public void setRecord(Object recordId, byte[] data) {
		try {
			checkSize(data.length);
			store.setRecord(((Integer)recordId).intValue(), data, 0, data.length);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public void deleteRecord(Object recordId) {
		removeRecord(((Integer)recordId).intValue());
	}

	public void removeRecord(int recordId) {
		try {
			store.deleteRecord(recordId);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Deletes every data record; the definition records and properties stay.
	 */
	public void deleteAll() {
		for (Enumeration e = enumerate(null, null); e.hasMoreElements();) {
			deleteRecord(e.nextElement());
		}
	}

	/// The number of data records
	public int getNumRecords() {
		try {
			return store.getNumRecords() - (lastHeaderId - headerId + 1);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/// The id the next added record gets
	public int getRecordId() {
		try {
			return store.getNextRecordID();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/// The named properties kept in this store
	public RecordComparatorHandle getRecordComparator() {
		if (properties == null) {
			properties = new RecordComparatorHandle(this);
		}
		return properties;
	}

	/**
	 * Copies the properties and the data records that pass the filter into the target store.
	 *
	 * @return the number of records copied
	 */
	public int copyRecords(RecordStoreHandle target, RecordFilter filter, RecordComparator comparator) {
		target.writeHeader(readHeader());
		int count = 0;
		for (Enumeration e = enumerate(filter, comparator); e.hasMoreElements(); count++) {
			target.addRecord(getRecord(e.nextElement()));
		}
		return count;
	}

	public static Item createLabel(String text) {
		return new StringItem(null, text);
	}

	/// The first definition record: the type byte, then the properties
	final byte[] readHeader() {
		try {
			return store.getRecord(headerId);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	final void writeHeader(byte[] header) {
		try {
			store.setRecord(headerId, header, 0, header.length);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
