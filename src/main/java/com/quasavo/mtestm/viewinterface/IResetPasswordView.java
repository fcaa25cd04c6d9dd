/*
 * Extends IBaseView with three callbacks, none of which takes arguments.
 */
package com.quasavo.mtestm.viewinterface;

public interface IResetPasswordView extends IBaseView {
	
	public void sendSuccess();
	
	public void resetPwdSuccessByEmail();
	
	public void resetPwdSuccessByPhone();

}
