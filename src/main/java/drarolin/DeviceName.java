/*
 * Wraps one device name so that names sort in case-sensitive String order.
 */
package drarolin;

/**
 * Holds one device name of the "My Device" box. Sorts by name.
 */
class DeviceName implements Comparable<DeviceName>
{
	String name;
	DeviceName(String name)
	{
		this.name = name;
	}
	@Override
	public int compareTo(DeviceName other)
	{
		return name.compareTo(other.name);
	}
}
