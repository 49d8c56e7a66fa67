package com.obnonor.reader.view;

/**
 * A page's content view, filled by the adapter's loadContent.
 */
public interface PageContent {
	public PageContentHelper getHelper();

	public int getWidth();
}
