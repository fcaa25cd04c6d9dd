/*
 * Builds the list of runtime permissions that the permissions screen describes, and hands it to
 * the bound view. reloadData shows a progress indicator and fills mItems on a pool thread, one map
 * per permission. Back on the main thread it stops the indicator and calls showView, which passes
 * mItems to the view. onCreate must run before reloadData, because onCreate creates the list that
 * reloadData clears.
 */
package com.quasavo.mtestm.viewmodel;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.viewinterface.ICNSystemPermissionsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class CNSystemPermissionsViewModel extends AbstractViewModel<ICNSystemPermissionsView> {
    /**
     * Holds one map per permission in a fixed order: external storage read, camera, then
     * microphone. Every map has the keys name, short_title, title, detail, question, answer and
     * allowed, all holding strings.
     */
    ArrayList<HashMap<String, Object>> mItems;

    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        this.mItems = new ArrayList();
    }

    public void onBindView(ICNSystemPermissionsView view) {
        super.onBindView(view);
    }

    public void reloadData() {
        if (this.getView() != null) {
            this.getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Void, Void>() {
            int ret;
            @Override
            protected Void doInBackground(Void... params) {
                // The view is read on the pool thread. When none is bound, the method returns
                // before clearing, so mItems keeps its previous entries and onPostExecute still
                // runs.
                final ICNSystemPermissionsView view = getView();
                if (view == null) {
                    return null;
                }
                // Clearing first makes each reload replace the list instead of appending three
                // more entries to it.
                mItems.clear();
                HashMap<String, Object> map2 = new HashMap<String, Object>();
                map2.put("name", Manifest.permission.READ_EXTERNAL_STORAGE);
                map2.put("short_title", "读取外置存储");
                map2.put("title", "允许磨题帮App访问读取外置存储权限");
                map2.put("detail", "实现导入题库、为题目添加图片、音频、视频内容等");
                map2.put("question", "为什么需要获取我的读取外置存储权限？");
                map2.put("answer", "我们访问读取外置存储权限是为了能让您从手机里读取题库文件，完成本地导入题库操作；在编辑题目的时候，读取本地文件，为题目添加图片、音频、视频内容；在更换个人头像时读取本地图片文件内容完成头像设置");
                // allowed holds the text "True" or "False" rather than a Boolean, taken from the
                // view's check of the permission named under the name key.
                map2.put("allowed", (view.hasPermission((String) map2.get("name")) ? "True" : "False"));
                mItems.add(map2);
                HashMap<String, Object> map3 = new HashMap<String, Object>();
                map3.put("name", Manifest.permission.CAMERA);
                map3.put("short_title", "相机");
                map3.put("title", "允许磨题帮App访问相机权限");
                map3.put("detail", "实现题目添加图片内容、个人信息中设置头像");
                map3.put("question", "为什么需要获取我的相机？");
                map3.put("answer", "我们访问相机是为了您使用相机为题目添加图片内容、个人信息中设置头像等");
                map3.put("allowed", (view.hasPermission((String) map3.get("name")) ? "True" : "False"));
                mItems.add(map3);
                HashMap<String, Object> map4 = new HashMap();
                map4.put("name", Manifest.permission.RECORD_AUDIO);
                map4.put("short_title", "麦克风");
                map4.put("title", "允许磨题帮App访问麦克风权限");
                map4.put("detail", "为题目添加音频内容");
                map4.put("question", "为什么需要访问麦克风？");
                map4.put("answer", "我们访问麦克风是为了您使用麦克风为题目添加音频内容");
                map4.put("allowed", (view.hasPermission((String) map4.get("name")) ? "True" : "False"));
                mItems.add(map4);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) {
                    getView().stopIndicator();
                }
                showView();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing when no view is bound; otherwise it passes the mItems list object itself to
     * showItems.
     */
    void showView() {
        if (getView() == null) {
            return;
        }
        getView().showItems(mItems);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    public void onDestroy() {
        super.onDestroy();

    }

}
