/*
 * The extension is checked against fixed lists in a set order, and the first match decides the
 * drawable. The File and FTPFile overloads just pass a name and a directory flag to the main
 * method, so local and remote entries get the same icons.
 */
package com.obnonor.wistream.file;

import com.mileren.data_reader.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Maps a file to its list icon, an R.drawable id, by the extension of its name (case ignored).
 * The icon is also the file's kind for the rest of the app: image and audio rows, the viewers
 * and the category lists are told apart by it alone. Folders get file_folder, unknown kinds
 * icon_any.
 */
public class FileIconParser {
	/**
	 * The lists hold only lower-case extensions, because the extension is lower-cased before the
	 * lookup.
	 */
	private static final List<String> LST_IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
	private static final List<String> LST_AUDIO = Arrays.asList("mp3", "wav", "wma", "aac", "m4a", "ogg", "flac", "amr", "mid");
	private static final List<String> LST_VIDEO = Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "mpg", "mpeg", "m4v", "rm", "rmvb", "ts");
	private static final List<String> LST_DOC = Arrays.asList("doc", "docx");
	private static final List<String> LST_PPT = Arrays.asList("ppt", "pptx", "pps");
	private static final List<String> LST_XLS = Arrays.asList("xls", "xlsx");
	private static final List<String> LST_HTML = Arrays.asList("htm", "html");
	private static final List<String> LST_ZIP = Arrays.asList("zip", "rar", "7z", "gz");

	public static int parseExtension(String strName, boolean boolIsDirectory) {
		// The flag alone decides a folder, so a folder named "x.jpg" still gets the folder icon.
		if (boolIsDirectory)
			return R.drawable.file_folder;

		// Only the text after the last dot counts. "a.tar.gz" gives "gz", while a name with no
		// dot, or one ending in a dot, keeps the empty extension and falls through to icon_any.
		String strExtension = "";
		int intLastIndex = strName.lastIndexOf(".");
		if (intLastIndex != -1)
			strExtension = strName.substring(intLastIndex + 1).toLowerCase();

		// No extension appears in two lists, so the order of these checks never changes the
		// result.
		if (LST_IMAGE.contains(strExtension))
			return R.drawable.file_image;
		if (LST_AUDIO.contains(strExtension))
			return R.drawable.file_audio;
		if (LST_VIDEO.contains(strExtension))
			return R.drawable.file_video;
		if (LST_DOC.contains(strExtension))
			return R.drawable.file_doc;
		if (strExtension.equals("pdf"))
			return R.drawable.file_pdf;
		if (LST_PPT.contains(strExtension))
			return R.drawable.file_ppt;
		if (LST_XLS.contains(strExtension))
			return R.drawable.file_xls;
		if (strExtension.equals("txt"))
			return R.drawable.file_txt;
		if (LST_HTML.contains(strExtension))
			return R.drawable.file_html;
		if (LST_ZIP.contains(strExtension))
			return R.drawable.file_zip;
		return R.drawable.icon_any;
	}

	public static int parseExtension(File file) {
		return parseExtension(file.getName(), file.isDirectory());
	}

	public static int parseExtension(FTPFile ftpFile) {
		return parseExtension(ftpFile.getName(), ftpFile.isDirectory());
	}
}
