/*
 * Declares no methods beyond those inherited from IBaseView.
 */
package com.quasavo.mtestm.viewinterface;

public interface IPaySuccessView extends IBaseView {

}
