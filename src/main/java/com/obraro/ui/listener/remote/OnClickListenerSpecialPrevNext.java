/*
 * Forwards a click to WiStreamActivity.loadSpecialPage with the fixed page step given at
 * construction, so one class serves both buttons.
 */
package com.obraro.ui.listener.remote;

import android.view.View;

import com.obnonor.wistream.remote.WiStreamActivity;

/**
 * The Prev (-1) and Next (+1) buttons of a category's pager row.
 */
public class OnClickListenerSpecialPrevNext implements View.OnClickListener {

	private WiStreamActivity _wiStreamActivity = null;
	private int _intMovePageNumber = 0;

	public OnClickListenerSpecialPrevNext(WiStreamActivity wiStreamActivity, int intMovePageNumber) {
		_wiStreamActivity = wiStreamActivity;
		_intMovePageNumber = intMovePageNumber;
	}

	@Override
	public void onClick(View view) {
		// The step is passed as it is; loadSpecialPage turns it into a page.
		_wiStreamActivity.loadSpecialPage(_intMovePageNumber);
	}
}
