/*
 * Keeps a record store whose definition can be followed by a one-byte marker record naming the
 * record definition its template uses. writeDefinition appends the marker after the superclass's
 * definition and readDefinition reads it back; both then apply the index to the template through
 * persistDefinition.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class DefinedRecordStore extends RecordStoreHandle {
	
	private byte definitionIndex;
	
	public DefinedRecordStore(Platform platform, String baseName, byte recordDefinitionIndex) {
		super(platform, baseName, (byte)10);
		definitionIndex = recordDefinitionIndex;
	}
	
	protected final int writeDefinition() throws RecordStoreException {
		int size = super.writeDefinition();
		if (definitionIndex != -1) {
			if (definitionIndex != 0) {
				System.out.println(this + " ERROR, recordDefinitionIndex:" + (definitionIndex) + " not supported at this time");
				definitionIndex = 0;
			}
			// The high bit flags the byte as a marker and the low seven bits carry the index, so
			// index 0 is stored as 128.
			byte[] record = new byte[]{ (byte)((definitionIndex) | 128) };
			size = this.addRecord(record, 0, record.length);
		}
		this.persistDefinition();
		return size;
	}
	
	protected final int readDefinition() throws RecordStoreException {
		int version = super.readDefinition();
		try {
			// The marker sits in the record just after the one numbered by version. When a marker
			// is found, version moves past it so callers count it as part of the definition. A
			// read failure leaves version as the superclass returned it.
			byte[] record = this.getRecord(version + 1);
			definitionIndex = -1;
			if (record != null && record.length > 0 && (record[0] & 128) != 0) {
				definitionIndex = (byte)(record[0] & 127);
			}
			if (definitionIndex != -1) {
				version++;
			}
		} catch (RecordStoreException ex) {
		}
		this.persistDefinition();
		return version;
	}

	private void persistDefinition() throws RecordStoreException {
		// Any index other than 0 is reset to 0 before the template selects it. A failure here is
		// rethrown as a RecordStoreException carrying only its message.
		ItemRecordTemplate def = (ItemRecordTemplate)super.getDefinition();
		try {
			if (definitionIndex != 0) {
				System.out.println("WARNING Fixing recordDefinitionIndex " + definitionIndex);
				definitionIndex = 0;
			}
			def.selectDefinition(definitionIndex);
		} catch (Exception ex) {
			throw new RecordStoreException(ex.getMessage());
		}
	}

	protected final int getMaxSize() {
		return 700;
	}
	
}
