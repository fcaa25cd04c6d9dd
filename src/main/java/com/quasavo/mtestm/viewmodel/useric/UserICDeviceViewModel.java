/*
 * Builds the device-information rows shown to the user: device model, OS version, Android ID and
 * client IP. Each row is a map with id, title, purpose, scenario, collect_count and content keys.
 * The values are read fresh on each reloadData call, and the list goes to the bound view through
 * showView.
 */
package com.quasavo.mtestm.viewmodel.useric;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.util.StringUtil;
import com.quasavo.mtestm.viewinterface.useric.IUserICDeviceView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class UserICDeviceViewModel extends AbstractViewModel<IUserICDeviceView> {

    ArrayList<HashMap<String, Object>> mItems;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mItems = new ArrayList<>();
    }

    @Override
    public void onBindView(IUserICDeviceView view) {
        super.onBindView(view);
    }

    public void reloadData() {
        String clientIp = Globals.account().clientIp();
        // Only the output of StringUtil.maskString is kept for the IP and the Android ID; the raw
        // strings never reach the items.
        clientIp = StringUtil.maskString(clientIp, 4, 0);
        // Read through the application context held in MTestMApplication.sContext, so it does not
        // depend on a bound view.
        String androidId = Settings.Secure.getString(MTestMApplication.sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        androidId = StringUtil.maskString(androidId, 2, 2);
        String deviceModel = Build.MODEL;
        String osVersion = Build.VERSION.RELEASE;

        mItems.clear();
        HashMap<String, Object> item;

        item = new HashMap<>();
        item.put("id", "device_model");
        item.put("title", "设备型号");
        item.put("purpose", "账号安全、兼容性判断");
        item.put("scenario", "用户每次使用App时");
        // The first three rows always count 1; only the IP row can be 0.
        item.put("collect_count", 1);
        item.put("content", deviceModel);
        mItems.add(item);

        item = new HashMap<>();
        item.put("id", "os_version");
        item.put("title", "操作系统版本");
        item.put("purpose", "账号安全、兼容性判断");
        item.put("scenario", "用户每次使用App时");
        item.put("collect_count", 1);
        item.put("content", osVersion);
        mItems.add(item);

        item = new HashMap<>();
        item.put("id", "androidid");
        item.put("title", "AndroidId");
        item.put("purpose", "识别设备，账号安全");
        item.put("scenario", "用户每次使用App时");
        item.put("collect_count", 1);
        item.put("content", androidId);
        mItems.add(item);

        item = new HashMap<>();
        item.put("id", "ip_address");
        item.put("title", "IP地址");
        item.put("purpose", "账号安全、产生IP归属地");
        item.put("scenario", "用户每次使用App时");
        // Tested after masking, so a null or empty masked IP gives a count of 0 along with that
        // null or empty content.
        item.put("collect_count", clientIp != null && clientIp.length() > 0 ? 1 : 0);
        item.put("content", clientIp);
        mItems.add(item);

        // With no bound view the rows are only kept in mItems until the next reload.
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
