/*
 * Stand-in for the device's category listing, FILE_LIST.chipsipcmd?category=Videos&section=sda1&page=1
 * as WiReaderHTTPXMLAgent asks it: the files of one partition in one category, a page at a time.
 * The files are sorted into Videos, Photos, Music and Documents by the app's own FileIconParser.
 */
package standin;

import com.mileren.data_reader.R;
import com.obnonor.wistream.file.FileIconParser;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Category {
	static final int PAGE_SIZE = 30;

	/** The XML page; a page past the end gives the last one. */
	static byte[] list(File storage, String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : (query == null ? "" : query).split("&")) {
			int index = pair.indexOf('=');
			if (index > 0)
				params.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
		}
		String category = params.getOrDefault("category", "");
		List<File> files = new ArrayList<File>();
		collect(new File(storage, params.getOrDefault("section", "")), category, files);
		files.sort(Comparator.comparing(File::getPath));

		int pages = Math.max(1, (files.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		int page = Math.max(1, Math.min(pages, Integer.parseInt(params.getOrDefault("page", "1"))));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<filelist category=\""
				+ escape(category) + "\" section=\"" + escape(params.getOrDefault("section", "")) + "\" page=\"" + page
				+ "\" pages=\"" + pages + "\">\n");
		for (File file : files.subList((page - 1) * PAGE_SIZE, Math.min(files.size(), page * PAGE_SIZE))) {
			String path = "/" + storage.toPath().relativize(file.getParentFile().toPath()).toString().replace(File.separatorChar, '/');
			xml.append("<file name=\"" + escape(file.getName()) + "\" path=\"" + escape(path) + "\" size=\"" + file.length()
					+ "\" time=\"" + file.lastModified() + "\"/>\n");
		}
		return xml.append("</filelist>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Walks the folder, hidden entries left out. */
	private static void collect(File folder, String category, List<File> files) {
		File[] children = folder.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (child.getName().startsWith("."))
				continue;
			if (child.isDirectory())
				collect(child, category, files);
			else if (category.equals(category(FileIconParser.parseExtension(child))))
				files.add(child);
		}
	}

	/** The kinds the app opens as documents are doc, xls, pdf, ppt and txt. */
	private static String category(int icon) {
		if (icon == R.drawable.file_video)
			return "Videos";
		if (icon == R.drawable.file_image)
			return "Photos";
		if (icon == R.drawable.file_audio)
			return "Music";
		if (icon == R.drawable.file_doc || icon == R.drawable.file_xls || icon == R.drawable.file_pdf
				|| icon == R.drawable.file_ppt || icon == R.drawable.file_txt)
			return "Documents";
		return null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
