/*
 * Checks under Robolectric that the compiled resources agree with the committed R class, and that
 * every screen and menu the app uses inflates with the views and items the code looks up. The
 * single test runs three passes in order. First it compares each field of R's nested classes with
 * the id the resource table gives for the same name. Then it inflates each LAYOUTS row and finds
 * each listed id. Finally it inflates each MENUS row into a PopupMenu and finds its item.
 */
package com.mileren.data_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupMenu;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application replaces the app's own, so no app start-up code runs before the checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
	// each layout or menu, then the ids the code looks up in it
	private static final int[][] LAYOUTS = {
		{ R.layout.collection_file_list, R.id.collectionListFile, R.id.collectionCreateFolder, R.id.collectionMultiSelection, R.id.collectionTxtTitle },
		{ R.layout.file_list, R.id.txtTitle, R.id.createFolder, R.id.multiSelection, R.id.listFile },
		{ R.layout.file_listitem, R.id.FileListItem, R.id.FileListItemImage, R.id.imgIcon, R.id.imgStatus, R.id.txtName, R.id.txtSize, R.id.txtTime },
		{ R.layout.gridview, R.id.gridView1, R.id.imgClose },
		{ R.layout.local_dir_popup, R.id.upload, R.id.renamedir, R.id.move, R.id.deletedir, R.id.cancel },
		{ R.layout.local_file_popup, R.id.upload, R.id.export, R.id.rename, R.id.move, R.id.delete, R.id.cancel },
		{ R.layout.local_multi_popup, R.id.upload, R.id.moveMulti, R.id.deleteMulti, R.id.cancel },
		{ R.layout.login, R.id.btnLogin, R.id.txtServerHost, R.id.txtUsername, R.id.txtPassword, R.id.txtHttpPath, R.id.txtFtpPath },
		{ R.layout.login_dialog, R.id.et_login_username, R.id.et_login_password, R.id.btn_login_ok, R.id.btn_login_cancle },
		{ R.layout.music_player, R.id.obnonor_music_player_song_progress, R.id.obnonor_music_player_song_duration, R.id.obnonor_music_player_song_progress_bar,
			R.id.obnonor_music_player_song_name, R.id.obnonor_music_player_play_or_pause, R.id.obnonor_music_player_previous_song, R.id.obnonor_music_player_next_song },
		{ R.layout.operation_popup, R.id.create_new_folder, R.id.sort_by_name, R.id.sort_by_type, R.id.sort_by_date },
		{ R.layout.photo_view, R.id.pageReader1, R.id.txtPageCount, R.id.imgGridView, R.id.linearLayout1 },
		{ R.layout.prev_next, R.id.btnPrevBatch, R.id.btnNextBatch },
		{ R.layout.remote_dir_popup, R.id.download, R.id.downloadSdCard, R.id.renamedir, R.id.move, R.id.deletedir, R.id.cancel, R.id.copy },
		{ R.layout.remote_file_popup, R.id.download, R.id.downloadSdCard, R.id.export, R.id.rename, R.id.move, R.id.delete, R.id.cancel, R.id.copy },
		{ R.layout.remote_multi_popup, R.id.download, R.id.downloadSdCard, R.id.moveMulti, R.id.deleteMulti, R.id.cancel, R.id.copy },
		{ R.layout.sdcard_file_list, R.id.multiSelection, R.id.txtSDTitle, R.id.btnSDUpload, R.id.btnSDCancel, R.id.btnChangeFolder, R.id.lvSDFolder },
		{ R.layout.select_path, R.id.txtlocatTitle, R.id.btnUpload, R.id.selectPathTextView, R.id.btnCancel, R.id.lvFolder },
		{ R.layout.setting, R.id.btnChange, R.id.txtAppVersion, R.id.btnAbout, R.id.btnFeedBack, R.id.btnDeviceSetting, R.id.btnCleanCache, R.id.btnCheckSpace, R.id.btnLogout },
		{ R.layout.splashscreen },
		{ R.layout.tab_indicator, R.id.tab_title, R.id.tab_icon },
		{ R.layout.tabview, android.R.id.tabhost, android.R.id.tabs, android.R.id.tabcontent },
		{ R.layout.toast_layout, R.id.toast_layout_root, R.id.text },
		{ R.layout.transfer_listitem, R.id.imgTaskIcon, R.id.imgTransfer, R.id.txtTaskName, R.id.txtTaskStatus, R.id.pbTask },
		{ R.layout.transfer_status, R.id.btnClear, R.id.listTransferStatus },
	};
	/**
	 * Each row is one menu and the one item id looked for; the resume and retry menus are both
	 * expected to hold retryitem.
	 */
	private static final int[][] MENUS = {
		{ R.menu.trans_pause_menu, R.id.pauseitem },
		{ R.menu.trans_remove_menu, R.id.removeitem },
		{ R.menu.trans_resume_menu, R.id.retryitem },
		{ R.menu.trans_retry_menu, R.id.retryitem },
	};

	// The compiled resources must keep the committed R's ids, and the screens must inflate with
	// the views the code looks up.
	@Test
	public void compiledResourcesMatchRAndInflate() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Resources res = context.getResources();
		// getClasses returns R's public nested classes, such as layout, id and menu, whose public
		// static int fields are the ids.
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				// getIdentifier returns 0 for a name the resource table lacks; those fields are
				// skipped, so only names present in both are compared.
				int id = res.getIdentifier(field.getName(), type.getSimpleName(), context.getPackageName());
				if (id != 0)
					assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
			}
		}
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int[] layout : LAYOUTS) {
			// A null root is enough for findViewById; only the root's layout params are dropped.
			View view = inflater.inflate(layout[0], null);
			// Index 0 is the layout, so lookups start at 1, and splashscreen, with no ids, only
			// has to inflate. The message names both entries, for example "file_list txtTitle".
			for (int i = 1; i < layout.length; i++)
				assertNotNull(res.getResourceEntryName(layout[0]) + " " + res.getResourceEntryName(layout[i]), view.findViewById(layout[i]));
		}
		for (int[] menu : MENUS) {
			// A throwaway View serves as the anchor; the popup is never shown.
			PopupMenu popup = new PopupMenu(context, new View(context));
			popup.inflate(menu[0]);
			// Only index 1 of each row is checked.
			assertNotNull(res.getResourceEntryName(menu[0]), popup.getMenu().findItem(menu[1]));
		}
	}
}
