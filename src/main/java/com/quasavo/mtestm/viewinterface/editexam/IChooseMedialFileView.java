/*
 * Marker view type that adds no methods beyond those inherited from IBaseView.
 */
package com.quasavo.mtestm.viewinterface.editexam;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IChooseMedialFileView extends IBaseView {

}
