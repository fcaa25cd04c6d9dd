/*
 * Declares no methods, so an implementation answers only to IBaseView.
 */
package com.quasavo.mtestm.viewinterface;

public interface IUserIDVerifyView extends IBaseView {
}
