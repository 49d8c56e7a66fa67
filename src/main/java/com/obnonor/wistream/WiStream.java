/*
 * Application subclass whose constructor sets up process-wide state before any activity runs. It
 * turns on verbose logging, registers a CollectionManager in CommonResource, creates the temp
 * folder on external storage, loads the saved download record and builds the two image helpers
 * that the getters return. All of this happens in the constructor, so it runs once per process and
 * before onCreate.
 */
package com.obnonor.wistream;

import android.app.Application;
import android.os.Environment;

import com.obnonor.lib.utils.LogUtil;
import com.obnonor.util.net.ImageConcentrationCamp;
import com.obnonor.util.net.SixImagePool;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.downloadrecorder.SerializeUtil;
import com.obnonor.wistream.local.CollectionManager;

public class WiStream extends Application
{
	private static final String TAG = "MARKLIN";
	private ImageConcentrationCamp mICC = null;
	private SixImagePool mImagePool = null;

	public WiStream()
	{
		// enable log
		LogUtil.setup(LogUtil.DebugLevel.VERBOSE, TAG);

		CommonResource.setCollectionManager(new CollectionManager());
		CommonResource.createDirectory(AppConfig.DEFAULT_TEMP_STORAGE_PATH);

		mICC = new ImageConcentrationCamp(15, 50);
		loadDownloadRecord();

		mImagePool = new SixImagePool();
	}

	public ImageConcentrationCamp getImageConcentrationCamp()
	{
		return mICC;
	}

	public SixImagePool getImagePool()
	{
		return mImagePool;
	}

	private void loadDownloadRecord()
	{
		// Called only for its side effect of creating "Android/data/<package>" if it is missing.
		// Its return value is not used.
		CommonResource.getPackageDir();
		String sdpath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// With the default package name this gives "<external
		// storage>/Android/data/test/record.data".
		String filePath = sdpath + "/" + "Android/data/" + AppConfig.DEFAULT_PACKAGE_NAME + "/" +"record.data";
		CommonResource.setDownloadRecord(SerializeUtil
				.deserializable(filePath));
	}
}
