/*
 * A comparator for the type sort, built on FileItemComparatorName.compareGroup and NewFileItem's
 * own order.
 */
package com.obraro.common.fileoperation;

import com.obnonor.wistream.file.NewFileItem;

import java.util.Comparator;

/**
 * The rows of FileItemComparatorName's kinds in its order, then by extension, then by name.
 */
public class FileItemComparatorType implements Comparator<NewFileItem> {

	@Override
	public int compare(NewFileItem item1, NewFileItem item2) {
		int intResult = FileItemComparatorName.compareGroup(item1, item2);
		if (intResult != 0 || item1.isBack())
			return intResult;
		// Case is ignored, so "JPG" and "jpg" tie and fall through to the name order. getExtension
		// must not return null.
		intResult = item1.getExtension().compareToIgnoreCase(item2.getExtension());
		return intResult != 0 ? intResult : item1.compareTo(item2);
	}
}
