/*
 * Transfer state of a file item: none, upload or download.
 */
package com.obnonor.wistream.file;

public enum Status {
	None, Upload, Download
}
