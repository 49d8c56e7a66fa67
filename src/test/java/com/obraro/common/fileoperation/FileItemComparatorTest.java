/*
 * Checks the three file-item comparators on one mixed list: a folder, three files with distinct
 * modification times, and an up row made from a name alone. item() creates a real file, or a
 * folder when the name ends in "/", and then sets its modified time. sorted() sorts a copy and
 * returns only names, so each expected order reads plainly.
 */
package com.obraro.common.fileoperation;

import static org.junit.Assert.assertEquals;

import com.obnonor.wistream.file.NewFileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileItemComparatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private NewFileItem item(String name, long time) throws Exception {
		// A trailing slash marks a folder: "zz/" becomes the folder zz.
		File file = name.endsWith("/") ? tmp.newFolder(name.replace("/", "")) : tmp.newFile(name);
		file.setLastModified(time);
		return new NewFileItem(file);
	}

	private List<String> sorted(List<NewFileItem> items, Comparator<NewFileItem> comparator) {
		// Sorts a copy so each of the three sorts starts from the same order.
		ArrayList<NewFileItem> list = new ArrayList<NewFileItem>(items);
		Collections.sort(list, comparator);
		List<String> names = new ArrayList<String>();
		for (NewFileItem item : list)
			names.add(item.getName());
		return names;
	}

	// The lists are shown with the up row first (select-all swaps it): every sort keeps it there,
	// then folders, then files by the key.
	@Test
	public void upRowFirstThenFoldersThenFilesByKey() throws Exception {
		List<NewFileItem> items = Arrays.asList(item("b.txt", 1000000000L), item("A.mp3", 3000000000L),
				item("zz/", 4000000000L), item("c.avi", 2000000000L), new NewFileItem("Up to Home"));

		assertEquals(Arrays.asList("Up to Home", "zz", "A.mp3", "b.txt", "c.avi"), sorted(items, new FileItemComparatorName()));
		// By type the extensions order the files: avi, mp3, txt gives c.avi, A.mp3, b.txt.
		assertEquals(Arrays.asList("Up to Home", "zz", "c.avi", "A.mp3", "b.txt"), sorted(items, new FileItemComparatorType()));
		// Ascending times 1e9, 2e9, 3e9 give b.txt, c.avi, A.mp3, while zz at 4e9 still comes
		// first as a folder.
		assertEquals(Arrays.asList("Up to Home", "zz", "b.txt", "c.avi", "A.mp3"), sorted(items, new FileItemComparatorDate()));
	}
}
