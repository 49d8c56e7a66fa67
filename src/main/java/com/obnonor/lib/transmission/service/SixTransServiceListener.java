/*
 * Callback that receives the transfer pool's task list whenever it changes.
 */
package com.obnonor.lib.transmission.service;

import java.util.ArrayList;

public interface SixTransServiceListener {
	public void onTransChanged(ArrayList<SixTransTask> list);
}
