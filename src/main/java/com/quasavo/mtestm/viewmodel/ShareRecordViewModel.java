/*
 * Binds an IShareRecord view and adds nothing to AbstractViewModel.
 */
package com.quasavo.mtestm.viewmodel;

import com.quasavo.mtestm.viewinterface.IShareRecord;

import eu.inloop.viewmodel.AbstractViewModel;

public class ShareRecordViewModel extends AbstractViewModel<IShareRecord> {
}
