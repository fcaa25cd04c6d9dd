package com.quasavo.mtestm.viewmodel;

import com.quasavo.mtestm.viewinterface.IUserIDVerifyDetailView;

import eu.inloop.viewmodel.AbstractViewModel;

/**
 * The screen keeps no state in its view model; it only needs one bound to its view.
 */
public class UserIDVerifyDetailViewModel extends AbstractViewModel<IUserIDVerifyDetailView> {
}
