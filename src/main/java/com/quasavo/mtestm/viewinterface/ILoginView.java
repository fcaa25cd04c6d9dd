/*
 * Extends IBaseView with eight void callbacks. showUserName and onWeixinNotLinked each take one
 * string, and the other six take no arguments.
 */
package com.quasavo.mtestm.viewinterface;

public interface ILoginView extends IBaseView {
	
	void showUserName(String username);
	
	void loginSuccess();

    void callVerifyMobileActivity();

    void callChangePwdActivity();

    void callLoginPostProcessSuccess();

	void facebookLoginFail();

	void googleLoginFail();
	
	void onWeixinNotLinked(String weixinInfo);

}
