/*
 * Authentication that does nothing, so execute() returns without effect.
 */
package com.obraro.common.basic.impl;

import com.obraro.common.basic.AbsAuthentication;

public class AuthenticationEmptyImpl extends AbsAuthentication{


	@Override
	public void authenticate() {
	}

}
