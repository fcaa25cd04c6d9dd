/*
 * Has two callbacks without arguments: one after the SMS code request and one after verification.
 */
package com.quasavo.mtestm.viewinterface;

public interface IVerifyMobileView extends IBaseView {
	void getSMSVerifyCodeSuccess();
	void verifyMobileCompleted();
}
