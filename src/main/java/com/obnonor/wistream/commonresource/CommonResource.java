/*
 * Static shared state and helpers for the app. It creates folders on external storage, builds the
 * root menu lists for the remote device, groups file listings into image lists and music albums,
 * shows a custom toast and checks Wi-Fi. initialRootMenu builds the menu items. getRootMenu then
 * hands out those items or edited versions of them, depending on flags read from CommonCaller.
 * generateRemoteAlbum and generateLocalAlbum clear and refill the image lists and music albums.
 * Every field is static, so all callers share one copy and any caller can replace or change it.
 */
package com.obnonor.wistream.commonresource;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obraro.common.fileoperation.FileItemComparatorDate;
import com.obraro.common.fileoperation.FileItemComparatorName;
import com.obraro.common.fileoperation.FileItemComparatorType;
import com.obraro.common.util.CommonCaller;
import com.mileren.data_reader.R;
import com.obnonor.lib.transmission.service.SixTransService;
import com.obnonor.lib.transmission.service.SixTransTask;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.downloadrecorder.DownloadRecord;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.local.CollectionManager;
import com.obnonor.wistream.musicplayer.WiStreamMusicAlbum;
import com.obnonor.wistream.musicplayer.WiStream_MusicItem;
import com.obnonor.wistream.remote.RemoteFileServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class CommonResource {

	public static SixTransService transManager;
	public static int intSortType = 0;
	public static FileItemComparatorName fileItemComparatorName = new FileItemComparatorName();
	public static FileItemComparatorType fileItemComparatorType = new FileItemComparatorType();
	public static FileItemComparatorDate fileItemComparatorDate = new FileItemComparatorDate();
	public static int IntSdaNum = 0;
	public static int IntSdbNum = 0;
	/**
	 * Partition folder names. getMultiPartitionList sorts this list in place each time it runs.
	 */
	public static ArrayList<String> lstStrRemoteFolder = new ArrayList<String>();
	public static RemoteFileServer mTempServerManager;

	/**
	 * Resolved once at class load. getDownloadTempPath returns its absolute path, and the folder
	 * itself is created by the WiStream constructor through createDirectory.
	 */
	private static File root = new File(Environment.getExternalStorageDirectory()
			, AppConfig.DEFAULT_TEMP_STORAGE_PATH);
	private static CollectionManager mCollectionManager;
	/**
	 * Stays null until setServerManager is called.
	 */
	private static RemoteFileServer mServerManager = null;
	public static SixTransTask removeTask = null;
	
	public static String strSingleSection ="sda1";
	
	public static String getDownloadTempPath() {
		return root.getAbsolutePath();
	}

	public static void setServerManager(final RemoteFileServer serverManager) {
		mServerManager = serverManager;
	}

	public static RemoteFileServer getServerManager() {
		return mServerManager;
	}

	public static void setCollectionManager(
			final CollectionManager collectionManager) {
		mCollectionManager = collectionManager;
	}

	public static CollectionManager getCollectionManager() {
		return mCollectionManager;
	}

	/**
	 * Builds "<external storage>/Android/data/<packageName>/files/temp/" and creates it along with
	 * any missing parents. The result of mkdirs is not checked, so the returned File may not
	 * exist.
	 */
	public static File getExtAppCacheDir(final String packageName) {
		String sdpath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String appPath = sdpath + "/" + "Android/data/" + packageName
				+ "/files/temp/";
		File dir = new File(appPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * The same pattern as getExtAppCacheDir, but the folder is
	 * "Android/data/<DEFAULT_PACKAGE_NAME>" with no subfolders.
	 */
	public static File getPackageDir() {

		String sdpath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String appPath = sdpath + "/" + "Android/data/"
				+ AppConfig.DEFAULT_PACKAGE_NAME;
		File dir = new File(appPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		return dir;
	}

	/**
	 * newDir is resolved under the external storage root, and any missing parent folders are
	 * created with it.
	 */
	public static void createDirectory(final String newDir) {
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), newDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * After the folder is ensured, it gets five fixed subfolders. Subfolders that already exist
	 * are left alone, so repeated calls are harmless.
	 */
	public static void createDirectoryWithDefaultFolder(final String newDir) {
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), newDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String strParentFolder = dir.getPath();
		String strFolder[] = { "Videos",
				"Photos",
				"Music",
				"Documents",
				"Other" };
		for (int i = 0; i < strFolder.length; i++) {
			File dir1 = new File(strParentFolder, strFolder[i]);
			if (!dir1.exists()) {
				dir1.mkdirs();
			}
		}
	}

	// 圖片捷徑
	static final ArrayList<NewFileItem> localImageList = new ArrayList<NewFileItem>();
	/**
	 * Both lists are returned by reference. Callers change the shared instance, which the album
	 * builders clear and refill.
	 */
	static final ArrayList<NewFileItem> remoteImageList = new ArrayList<NewFileItem>();

	public static ArrayList<NewFileItem> getLocalImageList() {
		return localImageList;
	}

	public static ArrayList<NewFileItem> getRemoteImageList() {
		return remoteImageList;
	}

	/**
	 * Inflates the app's own toast layout and puts msg in its text view. duration is passed
	 * straight to Toast.setDuration, for example Toast.LENGTH_SHORT.
	 */
	public static void showToast(final Activity activity, final String msg,
			final int duration) {
		// Set the toast and duration
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) activity.findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(msg);

		Toast toast = new Toast(activity.getApplicationContext());
		toast.setDuration(duration);
		toast.setView(layout);

		toast.show();
	}
	
	/**
	 * Same as the String overload, except msg is a string resource ID that TextView.setText(int)
	 * looks up.
	 */
	public static void showToast(final Activity activity, final int msg,
			final int duration) {
		// Set the toast and duration
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) activity.findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(msg);

		Toast toast = new Toast(activity.getApplicationContext());
		toast.setDuration(duration);
		toast.setView(layout);

		toast.show();
	}

	/**
	 * The local and remote albums share a title but are separate objects with separate contents.
	 */
	private static WiStreamMusicAlbum localMusicList = new WiStreamMusicAlbum(
			"Song Album");

	public static WiStreamMusicAlbum getLocalMusicAlbum() {
		return localMusicList;
	}

	public static void addLocalMusicAlbum(WiStream_MusicItem item) {
		localMusicList.addItem(item);
	}

	private static WiStreamMusicAlbum remoteMusicList = new WiStreamMusicAlbum(
			"Song Album");

	public static WiStreamMusicAlbum getRemoteMusicAlbum() {
		return remoteMusicList;
	}

	public static void addRemoteMusicAlbum(WiStream_MusicItem item) {
		remoteMusicList.addItem(item);
	}

	/**
	 * Set by the WiStream constructor from the deserialized "record.data" file.
	 */
	static DownloadRecord mDownloadRecord;

	public static void setDownloadRecord(
			final DownloadRecord downloadRecord) {
		mDownloadRecord = downloadRecord;
	}

	public static DownloadRecord getDownloadRecord() {
		return mDownloadRecord;
	}
	
	static final ArrayList<NewFileItem> Root_Menu = new ArrayList<NewFileItem>();
	static final ArrayList<NewFileItem> Root_Menu_Not_WiReader = new ArrayList<NewFileItem>(); //未檢測到ESP300256的選單
	static final ArrayList<NewFileItem> Root_Menu_OnlyOne = new ArrayList<NewFileItem>();
	
	/**
	 * There are three outcomes. If the multi-partition flag is set, the menu is built fresh from
	 * lstStrRemoteFolder. Otherwise, without special folders, it is the single Folder View item,
	 * and with them it is the five-item menu. When boolFolderModified is false, the shared static
	 * list itself is returned, so a caller that edits it changes the menu for everyone.
	 */
	public static ArrayList<NewFileItem> getRootMenu(boolean boolFolderModified, String strSingleSectionInput){
		if(CommonCaller.getBoolShowMultiPartition())
		{	
			return getMultiPartitionList(boolFolderModified);
		}else if(!CommonCaller.getBoolShowSpecialFolder()){
			return boolFolderModified ? getRootMenuOnlyItem(strSingleSectionInput) :Root_Menu_OnlyOne;
		}else{
			return boolFolderModified ? regetRootMenu(strSingleSectionInput) :Root_Menu;
		}
	}
	
	/**
	 * strSingleSectionInput needs at least three characters for substring. Only those three
	 * characters go into the name, so "sdb1" gives name "SD ", icon sd_ufd and path "/sdb1".
	 */
	public static ArrayList<NewFileItem> getRootMenuOnlyItem(String strSingleSectionInput){
		int intIconId = CommonResource.getRootIconID(strSingleSectionInput);
		String strName = CommonResource.getRootName(strSingleSectionInput.substring(0, 3));
		String strPath= "/" + strSingleSectionInput;
		NewFileItem fileItem = new NewFileItem(intIconId, strName, strPath);
		ArrayList<NewFileItem> lstNewFileItemTemp = new ArrayList<NewFileItem>();
		
		lstNewFileItemTemp.add(fileItem); 
		
		return lstNewFileItemTemp;
	}
	
	/**
	 * Needs initialRootMenu to have filled Root_Menu with five items first, or get throws
	 * IndexOutOfBoundsException. The fifth item is changed in place, and Root_Menu_OnlyOne holds
	 * that same object, so all three lists see the new icon, path and name.
	 */
	public static ArrayList<NewFileItem> regetRootMenu(String strSingleSectionInput){
		ArrayList<NewFileItem> listTemp = new ArrayList<NewFileItem>();
		listTemp.add(Root_Menu.get(0));
		listTemp.add(Root_Menu.get(1));
		listTemp.add(Root_Menu.get(2));
		listTemp.add(Root_Menu.get(3));
		NewFileItem fileItem = Root_Menu.get(4); 
		fileItem.setIconID(CommonResource.getRootIconID(strSingleSectionInput));
		fileItem.setPath("/" + strSingleSectionInput);
		fileItem.setName(CommonResource.getRootName(strSingleSectionInput.substring(0, 3)));
		listTemp.add(fileItem);
		
		return listTemp;
	}
	
	/*多分割條件下，全部要以顯示名稱來設定*/
	public static ArrayList<NewFileItem> getMultiPartitionList(boolean boolFolderModified){
		//進行list排序
		Collections.sort(lstStrRemoteFolder);
		
		// The sort is plain string order, so "sda10" comes before "sda2". New items are built on
		// each call, so the customization below leaves the shared menu lists alone.
		ArrayList<NewFileItem> lstNewFileItemTemp = new ArrayList<NewFileItem>();
		for(String strTemp :lstStrRemoteFolder){
			lstNewFileItemTemp.add(new NewFileItem(strTemp,strTemp,true)); 
		}
		
		// Both branches return the same list; the flag only decides whether raw names like "sdb1"
		// are turned into display names.
		if(boolFolderModified){
			for(NewFileItem newFileItem :lstNewFileItemTemp){
				customized(newFileItem);
			}
			return lstNewFileItemTemp;
		}else{
			return lstNewFileItemTemp;
		}
	}
	
	/*自定義排列*/
	public static void customized(NewFileItem newFileItem){
		// The order matters: the icon and path are taken from the raw name before setName replaces
		// it. For "sdb1" that gives icon sd_ufd, path "/sdb1" and name "SD 1".
		newFileItem.setIconID(getRootIconID(newFileItem.getName()));
		newFileItem.setPath("/" + newFileItem.getName());
		newFileItem.setName(getRootName(newFileItem.getName()));
	}
	
	/**
	 * Any name that contains "sda" gets the hdd icon, and every other name gets sd_ufd.
	 */
	public static int getRootIconID(String strName){
		int intIconId ;
		//自定義icon
		intIconId = (strName.contains("sda")) ? R.drawable.hdd :R.drawable.sd_ufd;
		
		return intIconId;
	}
	
	/**
	 * Only one kind of name is rewritten. If "sda" appears, only it is replaced; otherwise any
	 * "sdb" is replaced. A name with neither comes back unchanged, and "sda1" becomes "USB 1".
	 */
	public static String getRootName(String strName){
		//自定義名稱
		if(strName.contains("sda")){
			strName = strName.replace("sda", AppConfig.STR_SHOWNAME_SDA + " ");
		}else{
			strName = strName.replace("sdb", AppConfig.STR_SHOWNAME_SDB + " ");
		}
		return strName;
	}
	
	/**
	 * Each list is cleared before it is refilled, so calling this again does not duplicate
	 * entries. It must run before getRootMenu or regetRootMenu touch Root_Menu.
	 */
	public static void initialRootMenu() {

		Root_Menu.clear();
		// Root Menu
		NewFileItem item = new NewFileItem(R.drawable.sf_video_icon,
				AppConfig.STR_VIDEOS, AppConfig.DEFAULT_VIDEO_REMOTE_PATH);
		Root_Menu.add(item);

		NewFileItem item1 = new NewFileItem(R.drawable.sf_photo_icon,
				AppConfig.STR_PHOTOS, AppConfig.DEFAULT_PHOTO_REMOTE_PATH);
		Root_Menu.add(item1);

		NewFileItem item2 = new NewFileItem(R.drawable.sf_music_icon,
				AppConfig.STR_MUSIC, AppConfig.DEFAULT_MUSIC_REMOTE_PATH);
		Root_Menu.add(item2);

		NewFileItem item3 = new NewFileItem(R.drawable.sf_doc_icon,
				AppConfig.STR_DOCUMENTS, AppConfig.DEFAULT_DOC_REMOTE_PATH);
		Root_Menu.add(item3);

		NewFileItem item4 = new NewFileItem(R.drawable.sf_folder_icon,
				AppConfig.STR_FOLDER_VIEW, AppConfig.STRING_REMOTE_ROOT_PATH);
		Root_Menu.add(item4);
		
		//無選單
		Root_Menu_OnlyOne.clear();
		// The same item4 object is also in Root_Menu, so changes to one show up in the other.
		Root_Menu_OnlyOne.add(item4);
		
		// 未成功連線到WiReader時的防呆 Menu
		Root_Menu_Not_WiReader.clear();
		NewFileItem item5 = new NewFileItem(AppConfig.STR_NOT_DEVICE);
		item5.setItemType(99);
		item5.setIsShowMessage(true);
		Root_Menu_Not_WiReader.add(item5);
	}
	
	/**
	 * Returns true only when the Wi-Fi network state is CONNECTED. Other network types, mobile
	 * data among them, are not considered.
	 */
	public static boolean checkNetworkInfo(final Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// wifi
		NetworkInfo.State wifi = conMan
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		if (wifi == NetworkInfo.State.CONNECTED) {
			return true;
		}
		return false;
	}
	
	/**
	 * Items are sorted by icon ID alone. Images and audio get separate counters, and each image's
	 * ordinal matches its index in the image list. For a listing of image, audio, image, the
	 * ordinals are 0, 0 and 1.
	 */
	public static void generateRemoteAlbum(ArrayList<NewFileItem> remoteListInput) {

		// Get Photo
		getRemoteImageList().clear();
		int imageOrdinal = 0;
		// Get Music
		getRemoteMusicAlbum().clearMusicItem();
		int musicOrdinal = 0;
		for (NewFileItem newFileItem : remoteListInput) {

			if (newFileItem.getIconID() == R.drawable.file_image) {
				newFileItem.setOrdinal(imageOrdinal);
				imageOrdinal++;
				getRemoteImageList().add(newFileItem);
			}

			if (newFileItem.getIconID() == R.drawable.file_audio) {
				newFileItem.setOrdinal(musicOrdinal);
				musicOrdinal++;
				CommonResource.addRemoteMusicAlbum(newFileItem.getMusicItem());
			}
		}
	}
	
	/**
	 * Mirrors generateRemoteAlbum for local files, filling the local image list and the local
	 * music album.
	 */
	public static void generateLocalAlbum(ArrayList<NewFileItem> localListInput) {
		// --Image--
		// Get Photo
		getLocalImageList().clear();
		int imageOrdinal = 0;
		// Get Music
		getLocalMusicAlbum().clearMusicItem();
		int musicOrdinal = 0;

		for (NewFileItem newFileItem : localListInput) {
			// for local image
			
				if (newFileItem.getIconID() == R.drawable.file_image) {
					newFileItem.setOrdinal(imageOrdinal);
					imageOrdinal++;
					getLocalImageList().add(newFileItem);
				}
			
			
			if (newFileItem.getIconID() == R.drawable.file_audio) {
				newFileItem.setOrdinal(musicOrdinal);
				musicOrdinal++;
				addLocalMusicAlbum(newFileItem.getMusicItem());
			}
		}
	}

}
