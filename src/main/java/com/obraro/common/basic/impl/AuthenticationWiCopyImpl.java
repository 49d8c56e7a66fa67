/*
 * Sends the version command to the device over HTTP and records in AppConfig whether the reply is
 * the exact marker string.
 */
package com.obraro.common.basic.impl;

import com.obraro.common.basic.AbsAuthentication;
import com.obraro.common.net.HttpCommand;
import com.obraro.common.util.CommonCaller;
import com.obnonor.wistream.AppConfig;

public class AuthenticationWiCopyImpl extends AbsAuthentication{


	@Override
	public void authenticate() {
        HttpCommand httpCommand = new HttpCommand();
        String strHTML = httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/VSTR.chipsipcmd", CommonCaller.getIntTimeout());
        boolean boolIsPro = "<html>Wi-Copy</html>".equals(strHTML);
        // The dialog depends on isLoadComplete() rather than on the reply length. It shows
        // whenever the load completed and the reply is not the marker, even if the body is empty.
        AppConfig.boolIsShowProDialog = httpCommand.isLoadComplete() && !boolIsPro;
        AppConfig.boolIsPro = boolIsPro;
	}
}
