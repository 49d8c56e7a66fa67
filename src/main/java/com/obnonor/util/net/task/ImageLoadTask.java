package com.obnonor.util.net.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.obnonor.util.net.callback.FailCallback;
import com.obnonor.util.net.callback.ImageLoadSuccessCallback;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoadTask extends BackgroundTask
{
	protected String mUrl = null;
	protected ImageLoadSuccessCallback mOnSuccess = null;
	protected FailCallback mOnFail = null;
	/**
	 * Target size in pixels. Each is a divisor in the sample-size ratio, and the smaller of the
	 * two quotients decides how far the image is scaled down.
	 */
	protected int mWidth, mHeight;
	
	public ImageLoadTask(final String url, final ImageLoadSuccessCallback onSuccess, final FailCallback onFail, final int width, final int height)
	{
		mUrl = url;
		mOnSuccess = onSuccess;
		mOnFail = onFail;
		mWidth = width;
		mHeight = height;
	}	
	
	@Override
	public void work(Runnable onFinish)
	{
		// decode image size
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		// This pass fills outWidth and outHeight without decoding pixels or returning a bitmap.
		opts.inJustDecodeBounds = true;
	    // The return value is dropped, since a bounds-only decode yields no bitmap. If this pass
	    // fails, BitmapFactory reports -1 for both sizes, so the ratio goes negative and the
	    // second pass uses a sample size of 1.
	    loadBitmap(opts);
	    int width = opts.outWidth;
	    int height = opts.outHeight;
	    // decode image with specific size
		opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		// Ends up as the largest power of two not above ratio, and 1 when ratio is 0 or 1. For a
		// 1600x1200 image and a 200x200 target, ratio = min(8, 6) = 6 and the loop stops at 4.
		int ratio = (int)Math.min((float)width/mWidth, (float)height/mHeight);
		opts.inSampleSize = 1;
		while(opts.inSampleSize <= ratio/2)
		{
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
	    Bitmap bm = loadBitmap(opts);
	    if(bm != null)
	    {
	    	mOnSuccess.onSuccess(new BitmapDrawable(bm));
	    	
	    }	    
	    else
	    {
	    	mOnFail.onFail();
	    }
		// Runs after whichever callback fired, on the same thread, so the task counts as finished
		// only once the result has been delivered.
		onFinish.run();
	}
	
	/**
	 * Once the wrapped stream reports end of data, every later read returns -1 without touching
	 * that stream again. Only the three-argument read is overridden.
	 */
	final class DoneHandlerInputStream extends FilterInputStream {
	    private boolean done;
	 
	    public DoneHandlerInputStream(InputStream in) {
	      super(in);
	    }
	    @Override
	    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
	      if (!done) {
	        int read = super.read(buffer, byteOffset, byteCount);
	 
	        if (read != -1) {
	          return read;
	        }
	      }
	 
	      done = true;
	 
	      return -1;
	    }
	  }
	
	protected Bitmap loadBitmap(BitmapFactory.Options opts)
	{
		Bitmap bm = null;
		if(mUrl.startsWith("http://"))
		{
			try {
				 
	            HttpClient client = new DefaultHttpClient();
	            HttpGet get = new HttpGet(mUrl);
	            HttpResponse response = client.execute(get);
	            InputStream is = response.getEntity().getContent();
	            bm = BitmapFactory.decodeStream(is, null, opts);
	            is.close();
	            // Each load builds its own client and shuts its connection manager down here, so
	            // no connections are shared between passes.
	            client.getConnectionManager().shutdown();
	        } catch (Exception e) {
	            Log.e("ImageLoadTask", e.toString());
	        }
		}
		else
		{
			try{
			  bm = BitmapFactory.decodeFile(mUrl, opts);
			} catch(Exception e) {
				Log.e("ImageLoadTask", e.toString());
			}		
		}
		return bm;
	}

	@Override
	public void setTaskID(int ID) {
		// mTaskID is an inherited field; this class only reads and writes it.
		mTaskID = ID;
		
	}

	@Override
	public int getTaskID() {
		return mTaskID;
	}
	
}
