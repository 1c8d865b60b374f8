/*
 * Assigns each registered definition name a sequential index starting at 0 and keeps its item
 * array under that index.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Item;

public final class RecordDefinitionRegistry {
  private Hashtable itemsByIndex;
  private Vector names;
  
  /**
   * Storage is created on the first call. Names are not checked for duplicates, so registering "a"
   * twice returns 0, then 1.
   */
  public final int register(final String name, final Item[] items) {
    if (this.names == null) {
      this.names = new Vector();
      this.itemsByIndex = new Hashtable();
    }
    this.names.addElement(name);
    final int index = this.names.size() - 1;
    this.itemsByIndex.put(new Integer(index), items);
    return index;
  }
  
  /**
   * An index that was never registered returns null.
   */
  public final Item[] getItems(final int index) {
    return (Item[]) this.itemsByIndex.get(new Integer(index));
  }
}
