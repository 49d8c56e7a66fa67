/*
 * A comparator that ranks rows by kind first, then falls back to NewFileItem's own compareTo
 * within folders and within files.
 */
package com.obraro.common.fileoperation;

import com.obnonor.wistream.file.NewFileItem;

import java.util.Comparator;

/**
 * Up, select-all, pager and message rows (all isBack) stay first in the order they have, then
 * folders, then files, each by name.
 */
public class FileItemComparatorName implements Comparator<NewFileItem> {

	@Override
	public int compare(NewFileItem item1, NewFileItem item2) {
		int intResult = compareGroup(item1, item2);
		// If item1 is isBack here, both rows are, since their groups matched. Returning 0 then
		// keeps their order under a stable sort.
		if (intResult != 0 || item1.isBack())
			return intResult;
		return item1.compareTo(item2);
	}

	/**
	 * Orders rows by kind only: isBack rows, then folders, then files. Rows of one kind give 0.
	 */
	static int compareGroup(NewFileItem item1, NewFileItem item2) {
		// The ranks are 0, 1 and 2, so the difference stays within -2..2 and cannot overflow. For
		// example, a folder against a file gives 1 - 2 = -1.
		return getGroup(item1) - getGroup(item2);
	}

	private static int getGroup(NewFileItem item) {
		if (item.isBack())
			return 0;
		return item.isDirectory() ? 1 : 2;
	}
}
