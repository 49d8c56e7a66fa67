package drarolin;

/**
 * Holds one device name of the "My Device" box. Sorts by name.
 */
class Title_Temp implements Comparable<Title_Temp>
{
	String name;
	Title_Temp(String name)
	{
		this.name = name;
	}
	@Override
	public int compareTo(Title_Temp other)
	{
		return name.compareTo(other.name);
	}
}
