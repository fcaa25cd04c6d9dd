/*
 * Declares three callbacks that take no arguments, with the same names as those in
 * IRegisterCompanyView.
 */
package com.quasavo.mtestm.viewinterface;

public interface IRegisterView extends IBaseView {
	
	public void sendSuccess();
	
	public void registerPhoneSuccess();
	
	public void registerEmailSuccess();

}
