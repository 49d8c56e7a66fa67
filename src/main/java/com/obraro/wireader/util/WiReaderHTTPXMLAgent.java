/*
 * Builds the rows of a paged category listing from the device's XML reply. The agent keeps the
 * current page and the page count between calls. The two-argument getCurrentFileList starts at
 * page 1, the stepping overload moves within the count from the last reply, and both hand off to
 * loadPage, which sends the request and lays out the rows. parseFileList overwrites the page and
 * count with what the device answered, and any failure resets both to 1, so hasPreviousPage and
 * hasNextPage always reflect the last load.
 */
package com.obraro.wireader.util;

import android.util.Log;
import android.util.Xml;

import com.obraro.common.net.HttpCommand;
import com.obraro.common.util.Utils;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.file.NewFileItem;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.net.ftp.FTPFile;
import org.xmlpull.v1.XmlPullParser;

/**
 * Lists one category (Videos, Photos, Music or Documents) of a partition, a page at a time, as the
 * device sorts its files into them. Request and reply:
 *
 * GET <DEFAULT_HTTPPATH>/FILE_LIST.chipsipcmd?category=Videos&section=sda1&page=1
 *
 * <filelist category="Videos" section="sda1" page="1" pages="3">
 * <file name="a.mp4" path="/sda1/movies" size="1048576" time="1361342400000"/>
 * </filelist>
 *
 * path is the FTP folder holding the file, size is in bytes and time in ms since 1970. The device
 * decides the page size and answers the last page for a page past the end.
 */
public class WiReaderHTTPXMLAgent {

	private static final String STR_NO_FILE = "No File";
	/**
	 * Wait in ms for the listing request, twice the CommonCaller status timeout.
	 */
	private static final int INT_TIMEOUT = 6000;

	private int _intPage = 1;
	private int _intPageCount = 1;

	/**
	 * The first page of the category.
	 */
	public ArrayList<NewFileItem> getCurrentFileList(String strCategory, String strSection) {
		// The page count is left as it was; the reply sets it.
		_intPage = 1;
		return loadPage(strCategory, strSection);
	}

	/**
	 * The page intAddPage (-1 or +1) away from the one shown.
	 */
	public ArrayList<NewFileItem> getCurrentFileList(String strCategory, String strSection, int intAddPage) {
		// Clamped to 1..count from the last reply: on page 3 of 3, +1 stays 3; on page 1, -1 stays
		// 1.
		_intPage = Math.max(1, Math.min(_intPage + intAddPage, _intPageCount));
		return loadPage(strCategory, strSection);
	}

	/**
	 * The pager row enables its Prev button on true (ListViewGenerator), so true means a page
	 * comes before this one.
	 */
	public boolean hasPreviousPage() {
		return _intPage > 1;
	}

	/**
	 * The pager row enables its Next button on true, so true means a page comes after this one.
	 */
	public boolean hasNextPage() {
		return _intPage < _intPageCount;
	}

	/**
	 * Row 0 leads back to the root menu, row 1 is the pager when there is more than one page, and
	 * a message row stands in for an empty category or a failed request. Never null.
	 */
	private ArrayList<NewFileItem> loadPage(String strCategory, String strSection) {
		ArrayList<NewFileItem> lstNewFileItem = new ArrayList<NewFileItem>();
		lstNewFileItem.add(new NewFileItem(AppConfig.STR_UPTO + AppConfig.APP_NAME));

		String strUrl = AppConfig.DEFAULT_HTTPPATH + "/FILE_LIST.chipsipcmd?category=" + Utils.getUrlString(strCategory)
				+ "&section=" + Utils.getUrlString(strSection) + "&page=" + _intPage;
		HttpCommand httpCommand = new HttpCommand();
		String strXml = httpCommand.command(strUrl, INT_TIMEOUT);

		ArrayList<NewFileItem> lstFile = new ArrayList<NewFileItem>();
		String strMessage = STR_NO_FILE;
		try {
			// Any exception lands in the catch below, including a null reply (new
			// StringReader(null) throws), malformed XML, or a missing or non-numeric attribute.
			parseFileList(strXml, lstFile);
		} catch (Exception e) {
			Log.d("WiReaderHTTPXMLAgent", strUrl + " " + e.toString());
			// Resetting the page state hides the pager row and makes the next step request page 1.
			_intPage = 1;
			_intPageCount = 1;
			// Files parsed before the failure are dropped, so the list holds either a whole page
			// or no files.
			lstFile.clear();
			strMessage = AppConfig.STR_NOT_CONNECTED;
		}

		// Example: page="2" pages="3" with ten files gives the up row, a "2/3" row of type 1, then
		// the ten files.
		if (_intPageCount > 1) {
			NewFileItem pageItem = new NewFileItem(_intPage + "/" + _intPageCount);
			pageItem.setItemType(1);
			pageItem.setIsShowMessage(true);
			lstNewFileItem.add(pageItem);
		}

		// An empty page shows "No File" and a failed request shows the not-connected text, both as
		// a type 99 row after any pager row.
		if (lstFile.size() == 0) {
			NewFileItem messageItem = new NewFileItem(strMessage);
			messageItem.setItemType(99);
			messageItem.setIsShowMessage(true);
			lstNewFileItem.add(messageItem);
		}
		lstNewFileItem.addAll(lstFile);

		return lstNewFileItem;
	}

	private void parseFileList(String strXml, ArrayList<NewFileItem> lstFile) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(strXml));

		boolean boolFound = false;
		// Only start tags matter; text, end tags and other events are skipped.
		for (int intEvent = parser.getEventType(); intEvent != XmlPullParser.END_DOCUMENT; intEvent = parser.next()) {
			if (intEvent != XmlPullParser.START_TAG)
				continue;

			if ("filelist".equals(parser.getName())) {
				boolFound = true;
				// A missing page or pages attribute gives null, and Integer.parseInt throws on it.
				_intPage = Integer.parseInt(parser.getAttributeValue(null, "page"));
				_intPageCount = Integer.parseInt(parser.getAttributeValue(null, "pages"));
			} else if ("file".equals(parser.getName())) {
				FTPFile ftpFile = new FTPFile();
				ftpFile.setType(FTPFile.FILE_TYPE);
				ftpFile.setName(parser.getAttributeValue(null, "name"));
				ftpFile.setSize(Long.parseLong(parser.getAttributeValue(null, "size")));
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(Long.parseLong(parser.getAttributeValue(null, "time")));
				ftpFile.setTimestamp(calendar);

				// The folder comes from the path attribute, not from the name, and goes with the
				// FTPFile into the NewFileItem.
				lstFile.add(new NewFileItem(ftpFile, parser.getAttributeValue(null, "path"), true));
			}
		}

		// A well-formed reply without a filelist element still counts as a failure, so such an
		// answer shows the not-connected row.
		if (!boolFound)
			throw new IllegalArgumentException("no filelist");
	}
}
