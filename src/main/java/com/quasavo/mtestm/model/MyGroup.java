/*
 * Named group of member ids; totalCount returns 0 for a null array, otherwise its length.
 */
package com.quasavo.mtestm.model;

public class MyGroup {
    public String mGroupId;
    public String mGroupName;
    public String[] mMemberIds;

    public MyGroup() {}

    public int totalCount() {
        if (mMemberIds == null) {
            return 0;
        }
        return mMemberIds.length;
    }
}
