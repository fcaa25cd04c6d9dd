/*
 * Public-field record of a share target: id, name, thumbnail and a thumbnail flag.
 */
package com.quasavo.mtestm.model;

public class ShareRecipient {
	public String mId;
	public String mName;
	public String thumbnail;
	public boolean hasThumbnail;
}
