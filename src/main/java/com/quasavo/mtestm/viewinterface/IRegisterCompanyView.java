/*
 * Extends IBaseView with three callbacks that take no arguments, the same set that IRegisterView
 * declares.
 */
package com.quasavo.mtestm.viewinterface;

public interface IRegisterCompanyView extends IBaseView {
	
	public void sendSuccess();
	
	public void registerPhoneSuccess();
	
	public void registerEmailSuccess();

}
