/*
 * The whole record is written and read as one object. Each save replaces the file's previous
 * contents.
 */
package com.obnonor.wistream.downloadrecorder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves and loads the download record with Java serialization. Neither method throws: a failed
 * save is only logged, and a missing or unreadable file loads as null, which every reader takes
 * as "no record".
 */
public class SerializeUtil {
	public static void serializable(String strFilePath, DownloadRecord downloadRecord) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(strFilePath));
			try {
				out.writeObject(downloadRecord);
			} finally {
				// The finally closes the stream even when writeObject fails, and the exception
				// still reaches the outer catch.
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static DownloadRecord deserializable(String strFilePath) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(strFilePath));
			try {
				// A file that holds a different type fails this cast, and the catch turns that
				// into null as well.
				return (DownloadRecord) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
