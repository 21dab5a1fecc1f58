/*
 * Plain holder of a name, version, integer code and destination, printed as "name version/code
 * (destination)".
 */
package ccc71.pmw.data;

public class pmw_backup_data {
	public String destination;
	public String name;
	public String version;
	public int code;
	
	@Override
	public String toString() {
		return this.name + " " + this.version + "/" + this.code + " (" +destination +")";
	}
}
