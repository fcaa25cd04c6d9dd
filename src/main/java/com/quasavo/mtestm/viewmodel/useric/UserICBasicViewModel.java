/*
 * Builds the basic personal-information rows shown to the user, reading the current account from
 * Globals each time reloadData runs. Each row is a map with the keys id, title, purpose, scenario
 * and collect_count, and the finished list goes to the bound view through showView. Binding a view
 * does not build the list; callers must call reloadData.
 */
package com.quasavo.mtestm.viewmodel.useric;

import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOUserCompany;
import com.quasavo.mtestm.viewinterface.useric.IUserICBasicView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class UserICBasicViewModel extends AbstractViewModel<IUserICBasicView> {

    ArrayList<HashMap<String, Object>> mItems;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        // Created once and then cleared and refilled by reloadData, so the view always receives
        // this same list object.
        mItems = new ArrayList<>();
    }

    @Override
    public void onBindView(IUserICBasicView view) {
        super.onBindView(view);
    }

    public void reloadData() {
        MTOUserCompany[] companies = Globals.account().getCompanies();

        mItems.clear();
        HashMap<String, Object> item;

        item = new HashMap<String, Object>();
        item.put("id", "nickname");
        item.put("title", "昵称");
        item.put("purpose", "用于完善网络身份标识");
        item.put("scenario", "用户创建账号时");
        // The nickname row always counts 1. The other account rows count 1 only when the account
        // holds the value; for example, an empty mobile() string gives 0.
        item.put("collect_count", 1);
        mItems.add(item);

        item = new HashMap<String, Object>();
        item.put("id", "user_desc");
        item.put("title", "个人签名");
        item.put("purpose", "完善账户信息");
        item.put("scenario", "用户主动填写时");
        item.put("collect_count", Globals.account().desc().length() > 0 ? 1 : 0);
        mItems.add(item);

        item = new HashMap<String, Object>();
        item.put("id", "thumbnail");
        item.put("title", "头像");
        item.put("purpose", "完善账户信息");
        item.put("scenario", "用户主动设置时");
        item.put("collect_count", Globals.account().hasThumbnail() ? 1 : 0);
        mItems.add(item);

        item = new HashMap<String, Object>();
        item.put("id", "mobile");
        item.put("title", "手机号码");
        item.put("purpose", "创建账号、身份验证、安全验证");
        item.put("scenario", "用户创建账号或绑定手机号码时");
        item.put("collect_count", Globals.account().mobile().length() > 0 ? 1 : 0);
        mItems.add(item);

        item = new HashMap<String, Object>();
        item.put("id", "emailaddress");
        item.put("title", "邮箱");
        item.put("purpose", "创建账号、安全验证");
        item.put("scenario", "用户创建账号或绑定邮箱时");
        item.put("collect_count", Globals.account().emailAddress().length() > 0 ? 1 : 0);
        mItems.add(item);

        item = new HashMap<>();
        item.put("id", "bind_account");
        item.put("title", "第三方账户");
        item.put("purpose", "将第三方账户与用户账号关联");
        item.put("scenario", "用户创建账号或绑定第三方账户时");
        // Only linkedWeixin() decides this count.
        item.put("collect_count", Globals.account().linkedWeixin() ? 1 : 0);
        mItems.add(item);

        item = new HashMap<>();
        item.put("id", "companies");
        item.put("title", "企业信息");
        item.put("purpose", "完善企业账户信息");
        item.put("scenario", "创建企业账号或加入企业账号时");
        // Counts the companies themselves: three companies give 3, while a null or empty array
        // gives 0.
        item.put("collect_count", companies != null && companies.length > 0 ? companies.length : 0);
        mItems.add(item);

        // Runs synchronously on the caller's thread; with no bound view the rows are only kept in
        // mItems.
        showView();
    }

    void showView() {
        if (this.getView() == null) {
            return;
        }

        this.getView().showItems(mItems);
    }

    @Override
    public  void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
