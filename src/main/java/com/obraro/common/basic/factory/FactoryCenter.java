/*
 * Static factory for copy and authentication objects. Both methods return the no-op
 * implementations, and neither reads the IntReader or IntWiBackUp constants.
 */
package com.obraro.common.basic.factory;

import com.obraro.common.basic.AbsAuthentication;
import com.obraro.common.basic.AbsCopy;
import com.obraro.common.basic.impl.AuthenticationEmptyImpl;
import com.obraro.common.basic.impl.CopyEmptyImpl;
import com.obnonor.wistream.file.NewFileItem;

import java.util.ArrayList;

public class FactoryCenter {
	
	public static final int IntReader = 0;
	public static final int IntWiBackUp = 1;
	
	public static AbsCopy getCopy(ArrayList<NewFileItem> lstCopyItemInput, String strTargetPathInput)
	{
		// The list and path are passed through, but the returned object's execute always returns
		// false.
		return new CopyEmptyImpl(lstCopyItemInput, strTargetPathInput);
	}
	
	public static AbsAuthentication getAuthentication()
	{
		return new AuthenticationEmptyImpl();
	}
}
