/*
 * Has two callbacks without arguments, reporting that the send step and the link step finished.
 */
package com.quasavo.mtestm.viewinterface;

public interface IWeiXinLinkMobileView extends IBaseView {
	void sendSuccess();
	void linkSuccess();
}
