package app;

import java.util.Enumeration;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

import unnamed.RecordComparatorHandle;
import unnamed.RecordStoreHandle;
import unnamed.RecordTemplate;

/**
 * Helper class to manage standard record store operations.
 *
 * It depends on the definitions to be stored in the records and
 * a record store instance.
 *
 */
public class RecordManager {

    private RecordStoreHandle recordStore;
    private RecordTemplate template;
    private int maxRecords;

    /**
     * Leaves the store and template null, so every other method fails until they are assigned.
     */
    public RecordManager() {
    }

    /**
     * Always returns 3, whatever init does.
     */
    public int initRecords() {
        this.recordStore.init(template);
        return 3;
    }

    public void close() {
        recordStore.close();
    }

    public Enumeration enumerate(RecordFilter filter, RecordComparator comparator) {
        return recordStore.enumerate(filter, comparator);
    }

    public RecordTemplate getTemplate() {
        return template;
    }

    /**
     * Decode into given items.
     *
     * @param id
     * @param template
     * @return
     */
    public Item[] decodeItems(Object id, RecordTemplate template) {
        // Decodes with the template passed in, not the one held by this manager.
        byte[] data = recordStore.getRecord(id);
        return template.decode(data);
    }

    /**
     * Convenience method for decoding and getting one item; -1 selects the first item.
     *
     * @param id
     * @param itemIndex
     * @return
     */
    public Item getItem(Object id, int itemIndex) {

        // Only -1 is remapped; other negative indexes pass through unchanged.
        if (itemIndex == -1) {
            itemIndex = 0;
        }
        byte[] data = recordStore.getRecord(id);
        // Uses the manager's own template, unlike decodeItems.
        return template.decodeItem(data, itemIndex);
    }

    public int getRecordId() {
        return recordStore.getRecordId();
    }

    /**
     * Convenience method for encoding items and adding them to the store
     *
     * @param items
     * @return
     */
    public Object addRecord(RecordTemplate template, Item[] items) {
        try {
            // A count equal to maxRecords is rejected, so a maxRecords of 0 refuses every add.
            if (recordStore.getNumRecords() >= maxRecords) {
                throw new Exception("A maximum of " + maxRecords + " records is allowed.");
            }
            byte[] data = template.encode(items);
            return recordStore.addRecord(data);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Convenience method for encoding items and updating them to the store
     *
     * @param recordId
     * @param template
     * @param items
     */
    public void updateRecord(Object recordId, RecordTemplate template, Item[] items) {

        // No limit check here, since an existing record is replaced.
        byte[] data = template.encode(items);
        recordStore.setRecord(recordId, data);
    }

    /**
     * Convenience method for deleting a record from the store
     */
    public void deleteRecord(Object recordId) {

        recordStore.deleteRecord(recordId);
    }

    /**
     * Convenience method for deleting all records from the store.
     */
    public void deleteAll() {

        recordStore.deleteAll();

    }

    public Item createLabel(String s) {
        return RecordStoreHandle.createLabel(s);
    }

    public RecordComparatorHandle getRecordComparator() {
        return recordStore.getRecordComparator();
    }

    public void removeRecord(int recordId) {
        recordStore.removeRecord(recordId);
    }

    /**
     * Create a manager with the default dependencies
     *
     * @param rs
     * @param template
     * @param maxRecords
     */
    public RecordManager(RecordStoreHandle rs, RecordTemplate template, int maxRecords) {

        this.recordStore = rs;
        this.template = template;
        this.maxRecords = maxRecords;

    }

    public RecordStoreHandle getRecordStore() {
        return recordStore;
    }

    public void writeItems(Object recordId, RecordTemplate template, Item[] items) {
        // Reads the stored bytes into the given items; the store itself is not written.
        byte[] data = recordStore.getRecord(recordId);
        template.fillItems(data, items);
    }

    public int getNumRecords() {
        return recordStore.getNumRecords();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
