/*
 * Record filter that keeps records whose bytes, decoded with the default charset and lowercased,
 * contain the lowercased query.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 * Does a case-insensitive substring match
 */
public final class SubstringFilter implements RecordFilter {
  private String query;
  
  public SubstringFilter(String query) {
    // Lowercasing here once spares matches from doing it per record; query must not be null.
    this.query = query.toLowerCase();
  }
  
  public final boolean matches(final byte[] array) {
    final String lowerCase = new String(array).toLowerCase();
    return lowerCase.indexOf(this.query) >= 0;
  }
}
