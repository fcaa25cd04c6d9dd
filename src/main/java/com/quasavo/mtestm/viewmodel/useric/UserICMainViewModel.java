/*
 * Builds the three fixed summary rows of the personal-information screen (basic info, usage info
 * and device info) and passes them to the bound view. Each row is a map with id, title and detail
 * keys. No account or device value is read, so every reload yields the same text.
 */
package com.quasavo.mtestm.viewmodel.useric;

import android.os.Bundle;

import com.quasavo.mtestm.viewinterface.useric.IUserICMainView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class UserICMainViewModel extends AbstractViewModel<IUserICMainView> {

    ArrayList<HashMap<String, Object>> mItems;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mItems = new ArrayList<>();
    }

    @Override
    public void onBindView(IUserICMainView view) {
        super.onBindView(view);
    }

    public void reloadData() {
        // Cleared and refilled instead of replaced, so the view keeps receiving the same list
        // object.
        mItems.clear();
        HashMap<String, Object> item;

        // A fresh builder is made for each row, so no text carries over from one detail into the
        // next.
        StringBuilder detail = new StringBuilder();
        detail.append("为了支持您创建账号及登录、验证身份及售后服务，我们将在您完善账号信息、进行身份验证时使用您的" +
                "昵称、手机号码及其他基本信息");

        item = new HashMap<String, Object>();
        item.put("id", "basic_info");
        item.put("title", "基本信息");
        item.put("detail", detail.toString());
        mItems.add(item);

        detail = new StringBuilder();
        detail.append("您在使用APP时产生的信息，包括发布的试卷、收藏的试卷、创建的群组、加入的群组" +
                "、添加的联系人、答错的题目、收藏的题目、做的笔记、发表的评论等");

        item = new HashMap<String, Object>();
        item.put("id", "use_process");
        item.put("title", "使用过程信息");
        item.put("detail", detail.toString());
        mItems.add(item);

        detail = new StringBuilder();
        detail.append("为了保障账号及系统运行安全、提供个性话推荐服务、我们将在您启动APP或查看广告时" +
                "收集您的设备型号、AndroidId、IP地址等信息");

        item = new HashMap<String, Object>();
        item.put("id", "device_info");
        item.put("title", "设备信息");
        item.put("detail", detail.toString());
        mItems.add(item);

        showView();
    }

    void showView() {
        if (this.getView() == null) {
            return;
        }

        // Skipped with no bound view. Callers call reloadData again after binding, since
        // onBindView does not.
        this.getView().showItems(mItems);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
