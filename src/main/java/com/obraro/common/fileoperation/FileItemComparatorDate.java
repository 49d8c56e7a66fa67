/*
 * A comparator for the date sort, built on FileItemComparatorName.compareGroup and NewFileItem's
 * own order.
 */
package com.obraro.common.fileoperation;

import com.obnonor.wistream.file.NewFileItem;

import java.util.Comparator;

/**
 * The rows of FileItemComparatorName's kinds in its order, then oldest first, then by name.
 */
public class FileItemComparatorDate implements Comparator<NewFileItem> {

	@Override
	public int compare(NewFileItem item1, NewFileItem item2) {
		int intResult = FileItemComparatorName.compareGroup(item1, item2);
		// When both rows are isBack the result is 0, so a stable sort keeps those rows in their
		// given order.
		if (intResult != 0 || item1.isBack())
			return intResult;
		// Long.compare avoids the overflow that subtracting two times could cause.
		intResult = Long.compare(item1.getDateTimeLength(), item2.getDateTimeLength());
		return intResult != 0 ? intResult : item1.compareTo(item2);
	}
}
