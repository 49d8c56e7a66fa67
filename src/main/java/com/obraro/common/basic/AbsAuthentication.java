/*
 * Template base class: execute() only delegates to the subclass's authenticate() hook.
 */
package com.obraro.common.basic;

public abstract class AbsAuthentication {
	
	public void execute()
	{
		authenticate();
	}
	
	public abstract void authenticate();
}
