/*
 * Public-field pair of a server user and that user's thumbnail string.
 */
package com.quasavo.mtestm.model;

import com.quasavo.mtestm.common.MTOUser;

public class ServerContact {
	public MTOUser user;
	public String userThumbnail;
}
