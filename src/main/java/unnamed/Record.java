/*
 * Plain holder for a record's text fields. toString joins first, second, number, key, third and
 * extra with commas, leaving label out.
 */
package unnamed;

public final class Record {
	
	public String label;
	public Integer number;
	public String key;
	public String extra;
	public String first, second;
	private String third;
	
	public Record(String label, Integer number, String rot13, String extra, String first, String second, String third, String key) {
		this.label = label;
		this.number = number;
		this.key = rot13;
		this.extra = extra;
		this.first = first;
		this.second = second;
		this.third = third;
	}
	
	public final String toString() {
		return first+","+second+","+number+","+key+","+third+","+extra;
	}
}
