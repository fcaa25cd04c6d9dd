/*
 * Extends IBaseView with eight void callbacks. changeThumbnailCompleted receives an Android
 * Bitmap, and the other seven take no arguments.
 */
package com.quasavo.mtestm.viewinterface;

import android.graphics.Bitmap;

public interface IMyProfileView extends IBaseView {

    void showProfile();

    void changeThumbnailCompleted(Bitmap resized);

    void deleteThumbnailCompleted();

    void setHideExamRankSuccess();

    void callDailyRequestSuccess();

    void linkWeiXinSuccess();

    void unlinkWeiXinSuccess();

    void updateProfileCompleted();
}
