/*
 * Contract between a PageReader and its page source: subclasses report a page count and fill
 * PageContent views, and notifyError passes a page's error code to the reader once setReader has
 * linked one.
 */
package com.obnonor.reader.widget;

import com.obnonor.reader.view.PageContent;

public abstract class PageAdapter {
	protected PageReader mPageReader;
	
	public abstract int getPageCount();
	
	public void preparePage(int page) { }
	public abstract boolean loadContent(PageContent pageContent, int page);
	public abstract PageContent createContentView(PageReader pageReader);
	
	void setReader(PageReader pageReader) {
		mPageReader = pageReader;
	}
	
	/**
	 * Call when error occurs. 
	 */
	public void notifyError(int page, int errCode) {
		if (mPageReader != null) {
			mPageReader.notifyPageError(page, errCode);
		}
	}
}
