/*
 * Serializable settings-list row, either a section header or a selectable item with an id and icon
 * id, decided by which constructor is used.
 */
package com.quasavo.mtestm.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SettingItem implements Serializable {
	int     mId;
	String  mTitle;
	int     mIconId;
	boolean mIsSection;
	
	/**
	 * Header form: id and icon id are 0 and mIsSection is true.
	 */
	public SettingItem(String title) {
		mId   = 0;
		mTitle = title;
		mIconId  = 0;
		mIsSection = true;
	}
	
	public SettingItem(int id, String title, int iconId) {
		mId = id;
		mTitle = title;
		mIconId = iconId;
		mIsSection = false;
	}
	
	public int getId() {
		return mId;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public int getIconId() {
		return mIconId;
	}
	
	public boolean getIsSection() {
		return mIsSection;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
	    out.defaultWriteObject();
	    out.writeInt(mId);
	    out.writeObject(mTitle);
	    out.writeInt(mIconId);
	}
	
	/**
	 * Reads the extra values in the order writeObject writes them (id, title, icon id); changing
	 * one method without the other corrupts the stream.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	    in.defaultReadObject();
	    mId = in.readInt();
	    mTitle = (String)in.readObject();
	    mIconId = in.readInt();
	}
}
