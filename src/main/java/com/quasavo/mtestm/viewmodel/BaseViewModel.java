/*
 * Empty view model for IBaseView, with no state or behavior.
 */
package com.quasavo.mtestm.viewmodel;

import com.quasavo.mtestm.viewinterface.IBaseView;

import eu.inloop.viewmodel.AbstractViewModel;

public class BaseViewModel extends AbstractViewModel<IBaseView> {
}
