/*
 * Record template that switches the item layout used for encoding and decoding. The items given at
 * construction are the default, and selectDefinition swaps in the array a RecordDefinitionRegistry
 * holds for an index. The registry field is static, so each new instance replaces it for every
 * instance.
 */
package unnamed;

import javax.microedition.lcdui.Item;

public final class ItemRecordTemplate extends RecordTemplate {
  private byte recordIndex;
  private static RecordDefinitionRegistry registry;
  private Item[] items;
  
  public ItemRecordTemplate(final RecordDefinitionRegistry registry, final Item[] items) {
    ItemRecordTemplate.registry = registry;
    this.items = items;
    this.setItems(this.items);
  }
  
  /**
   * Passing -1 restores the constructor's items. An index the registry does not know raises an
   * exception, which is rethrown unchecked without calling setItems, so the previous layout stays
   * active.
   */
  public final void selectDefinition(int recordIndex) {
    try {
      this.recordIndex = (byte)recordIndex;
      if (recordIndex == -1) {
        this.setItems(this.items);
        return;
      }
      final Item[] itemsByIndex = ItemRecordTemplate.registry.getItems(this.recordIndex);
      if (itemsByIndex == null)
        throw new Exception(new StringBuffer().append("Invalid recordDefinitionIndex ").append(recordIndex).toString());
      this.setItems(itemsByIndex);
    }
    catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }
  
  public final byte[] encode(final Item[] array) {
    return super.encode(array);
  }
  
  protected final int getIndexSize() {
    return 0;
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
