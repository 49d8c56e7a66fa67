package com.obnonor.lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageUtil {
	/**
	 * Scales to exactly newWidth x newHeight without keeping the aspect ratio. For example,
	 * 400x200 to 100x100 uses factors 0.25 and 0.5.
	 */
	public static Bitmap ResizeBitmap(Bitmap originImage, int newWidth, int newHeight)
	{
		int width = originImage.getWidth();
		int height = originImage.getHeight();
		
		// calculate the scale
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);
		
		
		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(originImage, 0, 0, width, height, matrix, false);
		
		return resizedBitmap;
	}
	/**
	 * Reads only the bounds first, then decodes at a power-of-two sample size. When
	 * keepSampledSize is false, the sampled bitmap is scaled again to the exact size.
	 */
	public static Bitmap ResizeBitmap(String pathOrUrl, int newWidth, int newHeight, boolean keepSampledSize)
	{
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
	
		loadBitmap(pathOrUrl, bmpFactoryOptions);
	
		int inSampleSize = 1;
		
		// Example: 1000x800 into 200x200 halves to 500x400, 250x200, then 125x100, giving a sample
		// size of 8.
		if (bmpFactoryOptions.outWidth > 0 && bmpFactoryOptions.outHeight > 0)
		{
			int width = bmpFactoryOptions.outWidth;
			int height = bmpFactoryOptions.outHeight;
			// double the sample size until the halved image fits into the requested size
			while (width > newWidth || height > newHeight)
			{
				width /= 2;
				height /= 2;
				inSampleSize *= 2;
			}
		}
		else
		{
			// Bounds are unknown, for example because the first load failed, so a fixed sample
			// size of 4 is used.
			inSampleSize = 4;
		}
		
		// Decode it for real
		bmpFactoryOptions.inJustDecodeBounds = false;
		// Clears the bounds from the first pass so they are not read as results of this decode.
		bmpFactoryOptions.outHeight = 0;
		bmpFactoryOptions.outWidth = 0;
		bmpFactoryOptions.inSampleSize = inSampleSize;
		bmpFactoryOptions.inPurgeable = true;
		bmpFactoryOptions.inInputShareable = true;
		
		Bitmap bmp = loadBitmap(pathOrUrl, bmpFactoryOptions); 
		
		if(keepSampledSize == false)
		{
			if(bmp == null) return null;
			return ResizeBitmap(bmp, newWidth, newHeight);
		}
		
		return bmp;
	}
	
	private static Bitmap loadBitmap(String pathOrUrl, BitmapFactory.Options bmpFactoryOptions)
	{
		Bitmap result = null;
		
		if(pathOrUrl.startsWith("http://"))
		{
			InputStream is = null;
			HttpClient httpclient = null;
			try {
			    httpclient = new DefaultHttpClient();
			    
			    // Send the request
			    int endOfDomain = 7+pathOrUrl.substring(7).indexOf("/");
			    String domain = pathOrUrl.substring(0, endOfDomain+1);
			    String path = pathOrUrl.substring(endOfDomain+1);
	    		HttpGet httpget = new HttpGet(domain+UrlUtil.encodePath(path));
			    HttpResponse response;
				response = httpclient.execute(httpget);
	
	            // Get the body of the result
			    HttpEntity entity = response.getEntity();
	
	            // Get a stream for the response contents
			    is = entity.getContent();
	            // Decode the stream into a bitmap
			    result = BitmapFactory.decodeStream(is, null, bmpFactoryOptions);
			}
			catch(Exception e) {
				LogUtil.e("ImageLoadTask", e.toString());
			}
			finally 
			{
				if(is !=null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} 
				if (httpclient != null)
					httpclient.getConnectionManager().shutdown();
			}
		}
		else
		{
			try {
				result = BitmapFactory.decodeFile(pathOrUrl, bmpFactoryOptions);
			} catch (Exception e) {
				LogUtil.e("ImageLoadTask", e.toString());
			} 
		}
		
		return result;	
	}
	
    public static Drawable BitmapToDrawable(Bitmap bitmap) 
    {
    	if(bitmap == null) return null;
    	
    	return new BitmapDrawable(bitmap);
    }
    
    public static Drawable ResizeDrawable(String pathOrUrl, int newWidth, int newHeight, boolean keepSampledSize)
    {
		Bitmap bitmap = ResizeBitmap(pathOrUrl, newWidth, newHeight, keepSampledSize);
		return BitmapToDrawable(bitmap);
    }
}
