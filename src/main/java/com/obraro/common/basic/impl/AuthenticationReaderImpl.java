/*
 * Sends the version command to the device over HTTP and records in AppConfig whether the reply is
 * the exact Pro marker.
 */
package com.obraro.common.basic.impl;

import com.obraro.common.basic.AbsAuthentication;
import com.obraro.common.net.HttpCommand;
import com.obraro.common.util.CommonCaller;
import com.obnonor.wistream.AppConfig;

public class AuthenticationReaderImpl extends AbsAuthentication{


	@Override
	public void authenticate() {
        HttpCommand httpCommand = new HttpCommand();
        	String strHTML = httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/VSTR.chipsipcmd", CommonCaller.getIntTimeout());
            boolean boolIsPro = "<html>Wi-Reader Pro</html>".equals(strHTML);
            // The dialog flag is set only for a non-empty reply that is not the marker. An empty
            // reply leaves both flags false.
            AppConfig.boolIsShowProDialog = strHTML.length() > 0 && !boolIsPro;
            AppConfig.boolIsPro = boolIsPro;
	}
}
