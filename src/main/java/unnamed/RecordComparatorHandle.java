package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The named properties of a record store, kept as name and value pairs in its first definition
 * record after the type byte. Every call reads the record afresh and every change writes it back.
 */
public final class RecordComparatorHandle {

	private RecordStoreHandle store;

	RecordComparatorHandle(RecordStoreHandle store) {
		this.store = store;
	}

	/// The value, or null when the property is not set
	public String getProperty(String name) {
		return (String)read(store.readHeader()).get(name);
	}

	public void setProperty(String name, String value) {
		setValue(name, value);
	}

	public void setValue(String name, String value) {
		byte[] header = store.readHeader();
		Hashtable values = read(header);
		values.put(name, value);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(header[0]);
			for (Enumeration e = values.keys(); e.hasMoreElements();) {
				String key = (String)e.nextElement();
				out.writeUTF(key);
				out.writeUTF((String)values.get(key));
			}
			out.close();
			store.writeHeader(bytes.toByteArray());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private static Hashtable read(byte[] header) {
		Hashtable values = new Hashtable();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(header, 1, header.length - 1));
			while (in.available() > 0) {
				String key = in.readUTF();
				values.put(key, in.readUTF());
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
		return values;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
