/*
 * Shows one entry as a key-value map and answers whether a given permission is granted.
 */
package com.quasavo.mtestm.viewinterface;

import java.util.HashMap;

public interface ICNSystemPermissionDetailView extends IBaseView {
    void showItem(HashMap<String, Object> item);
    boolean hasPermission(String permission);
}
