/*
 * Placeholder copy that does no work: startCopy returns false, and getErrorState stays NoError
 * unless the item list was null.
 */
package com.obraro.common.basic.impl;

import com.obraro.common.basic.AbsCopy;
import com.obnonor.wistream.file.NewFileItem;

import java.util.ArrayList;

public class CopyEmptyImpl extends AbsCopy{

	
	public CopyEmptyImpl(ArrayList<NewFileItem> lstCopyItemInput,
			String strTargetPathInput) {
		super(lstCopyItemInput, strTargetPathInput);
	}

	@Override
	protected boolean execute() {
		return false;
	}

	@Override
	protected void flagErrorState() {
	}
}
