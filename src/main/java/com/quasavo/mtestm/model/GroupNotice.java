/*
 * Serializable public-field record of one group notice, with a pinned flag, the read state and a
 * read count.
 */
package com.quasavo.mtestm.model;

import java.io.Serializable;
import java.util.Date;

public class GroupNotice implements Serializable {
    public String id;
    public String title;
    public String body;
    public String authorName;
    public boolean isTop;
    public Date created;
    public String groupName;
    public boolean isRead;
    public int readCount;
}
