/*
 * Sets up one partition-to-partition copy in two steps. chooseCopyTargetPath records the context
 * and says whether a new job may start. post then builds a CopyTransTask around the factory's copy
 * operation and publishes it in TransferStatusActivity's static field.
 */
package com.obraro.prcoess.remote;

import android.content.Context;

import com.mileren.data_reader.R;
import com.obraro.common.basic.factory.FactoryCenter;
import com.obraro.common.ext.CopyTransTask;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.transferstatus.TransferStatusActivity;

import java.util.ArrayList;

/**
 * The device copies between its partitions one job at a time. The job is not queued in the
 * transfer service: it is handed to the Status tab, which shows it first and runs it.
 */
public class OperationRemoteCopy {

	private Context _context = null;

	/**
	 * False while the Status tab still shows a copy job; it is hidden once stopped, removed or
	 * cleared.
	 */
	public boolean chooseCopyTargetPath(Context context, String strSourcePath) {
		// Kept for post, which reads a string through it, so post must follow this call.
		_context = context;
		return TransferStatusActivity.copyTransTask == null || !TransferStatusActivity.copyTransTask.boolShow;
	}

	public void post(String strSourcePath, String strTargetPath, ArrayList<NewFileItem> lstCopyItem) {
		String strName = _context.getString(R.string.copy) + " " + strSourcePath;
		// Assigning the static field replaces any earlier job reference; the task's name is the
		// copy string, a space, then the source path.
		TransferStatusActivity.copyTransTask = new CopyTransTask(strName, strTargetPath, FactoryCenter.getCopy(lstCopyItem, strTargetPath));
	}
}
