/*
 * Turns the transfer task list into list rows, one per task, each with the file's icon and name, a
 * direction arrow, a progress bar and a status text. Two switches run in turn: the file's Status
 * sets the arrow and a first bar visibility, then the task state overrides the bar and the text.
 * Rows of running tasks hand the adapter's Handler to their file item so progress can reach the
 * owning screen, and the other states detach it. An error row may raise an alert, after which the
 * task's error flag is cleared.
 */
package com.obnonor.wistream.transferstatus;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obraro.common.util.CommonCaller;
import com.mileren.data_reader.R;
import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.transmission.service.SixTransTask;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.file.Status;

import java.util.ArrayList;

public class TransferAdapter extends BaseAdapter {

	private Context mContext = null;
	private ArrayList<SixTransTask> mItems = null;
	/**
	 * Null when built with the single-argument constructor; running rows then attach no handler.
	 */
	private Handler mHandler;
	
	public TransferAdapter(Context context) {
		mContext = context;
	}

	public TransferAdapter(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Keeps the caller's list by reference; the caller must call notifyDataSetChanged afterwards.
	 */
	public void setListItems(ArrayList<SixTransTask> list) {
		mItems = list;
	}

	public int getCount() {
		return (mItems == null) ? 0 : mItems.size();
	}

	public Object getItem(int position) {
		return (mItems == null) ? null : mItems.get(position);
	}

	public long getItemId(int position) {
		// The row position doubles as the id.
		return (mItems == null) ? -1 : position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(mContext);
		SixTransTask task = mItems.get(position);
		NewFileItem fileItem = (NewFileItem) task.item;
		View view = null;

		if (convertView == null)
			view = inflater.inflate(R.layout.transfer_listitem, null);
		else
			view = convertView;

		ImageView imgView = (ImageView) view.findViewById(R.id.imgTaskIcon);
		ImageView imgTransfer = (ImageView) view.findViewById(R.id.imgTransfer);
		TextView txtName = (TextView) view.findViewById(R.id.txtTaskName);
		TextView txtStatus = (TextView) view.findViewById(R.id.txtTaskStatus);
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.pbTask);
		// Reset because a recycled row keeps the bar of the task it showed before.
		pb.setMax(100);
		pb.setProgress(0);

		imgView.setImageResource(fileItem.getIconID());
		txtName.setText(fileItem.getName());
		txtStatus.setText(R.string.download_staut_info);

		switch (fileItem.getStatus()) {
		case Upload:
			pb.setVisibility(View.VISIBLE);
			imgTransfer.setVisibility(View.VISIBLE);
			imgTransfer.setImageResource(R.drawable.wi_status_upload);
			break;
		case Download:
			pb.setVisibility(View.VISIBLE);
			imgTransfer.setVisibility(View.VISIBLE);
			imgTransfer.setImageResource(R.drawable.wi_status_download);
			break;
		default:
			imgTransfer.setVisibility(View.GONE);
			pb.setVisibility(View.GONE);
			break;
		}

		// EXECUTING and COPY rows show the percentage, e.g. progress 42 gives 42%, and only they
		// are given mHandler.
		switch (task.state) {
		case WAITING:
			pb.setVisibility(View.VISIBLE);
			pb.setProgress(fileItem.getProgress());
			fileItem.setDownloadHandler(null);
			break;
		case EXECUTING: {
			int progress = fileItem.getProgress();
			pb.setVisibility(View.VISIBLE);
			pb.setProgress(progress);
			txtStatus.setText(progress + "%");
			fileItem.setDownloadHandler(mHandler);
		}
			break;
		case COMPLETED:
			pb.setVisibility(View.VISIBLE);
			pb.setProgress(100);
			fileItem.setDownloadHandler(null);
			txtStatus.setText(AppConfig.STR_DONE);
			break;
		case STOPPED:
			pb.setVisibility(View.VISIBLE);
			pb.setProgress(fileItem.getProgress());
			fileItem.setDownloadHandler(null);
			txtStatus.setText(mContext.getString(R.string.msg_paused));
			break;

		case ERROR:
			pb.setVisibility(View.INVISIBLE);
			fileItem.setDownloadHandler(null);
			txtStatus.setText(mContext.getString(R.string.msg_error));
			//Show error message
			if (isShowErrorMessageByCopyTask(task)) {
				// A COPY task alerts with its own error message.
				CommonCaller.alertMessage(mContext, AppConfig.APP_NAME, task.getErrorMessage());
				task.boolOtherException = false;
			} else if (isShowErrorMessage(task, fileItem)) {
				// Otherwise the alert needs the shared upload lock, which is cleared here so later
				// error rows stay silent.
				CommonCaller.boolShowUploadLock = false;
				CommonCaller.alertMessage(mContext, AppConfig.APP_NAME, fileItem.getExceptionMessage());
			}
			// Clearing the flag keeps repeated getView calls from showing the same alert again.
			task.boolOtherException = false;
			break;

		case COPY: {
			int progress = fileItem.getProgress();
			pb.setVisibility(View.VISIBLE);
			pb.setProgress(progress);
			txtStatus.setText(progress + "%");
			fileItem.setDownloadHandler(mHandler);

		}
			break;
		}
		return view;
	}
	
	/**
	 * True only for a COPY task that is flagged and has a non-empty error message.
	 */
	private boolean isShowErrorMessageByCopyTask(SixTransTask task) {
		return task.taskType == SixTransTask.SixTransTaskType.COPY && task.boolOtherException && !"".equals(task.getErrorMessage());
	}
	
	private boolean isShowErrorMessage(SixTransTask task, NewFileItem fileItem) {
		return CommonCaller.boolShowUploadLock && task.boolOtherException && !"".equals(fileItem.getExceptionMessage());
	}
}
