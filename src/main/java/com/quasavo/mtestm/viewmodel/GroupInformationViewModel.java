/*
 * Empty view model for IGroupInformationView; adds nothing to AbstractViewModel.
 */
package com.quasavo.mtestm.viewmodel;

import com.quasavo.mtestm.viewinterface.IGroupInformationView;

import eu.inloop.viewmodel.AbstractViewModel;

public class GroupInformationViewModel extends AbstractViewModel<IGroupInformationView> {
}
