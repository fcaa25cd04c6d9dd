/*
 * Has four callbacks without arguments, so results come back carrying no data.
 */
package com.quasavo.mtestm.viewinterface;

public interface IUserProfileView extends IBaseView {
    void showProfile();
    void saveProfileCompleted();
    void addContactCompleted();
    void setGroupAdminSuccess();
}
