/*
 * Receives the image produced by a successful load, already wrapped as a Drawable.
 */
package com.obnonor.util.net.callback;

import android.graphics.drawable.Drawable;

public interface ImageLoadSuccessCallback { 
    
	void onSuccess(Drawable drawable); 
}
