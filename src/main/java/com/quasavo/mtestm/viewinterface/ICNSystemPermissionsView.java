/*
 * Shows entries as key-value maps and answers whether a named permission is granted.
 */
package com.quasavo.mtestm.viewinterface;

import java.util.ArrayList;
import java.util.HashMap;

public interface ICNSystemPermissionsView extends IBaseView {
    void showItems(ArrayList<HashMap<String, Object>> items);
    boolean hasPermission(String permission);
}
