/*
 * A contract with one no-argument method, run to report a failure.
 */
package com.obnonor.util.net.callback;

/**
 * Called when no image could be loaded; the sibling of ImageLoadSuccessCallback.
 */
public interface FailCallback { 
    
	void onFail(); 
}
