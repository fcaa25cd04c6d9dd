/*
 * Serializable copy of an exam's server listing data, filled once in the constructor from an
 * MTOExam and then read through public fields; authorIdIs checks a caller's id against the stored
 * author id.
 */
package com.quasavo.mtestm.model;

import com.quasavo.mtestm.common.MTOExam;

import java.io.Serializable;
import java.util.Date;

public class ServerExam implements Serializable {
	public String Id;
	public String title;
	public String serverId;
	public int    questionsCount;
	public String realMaximumScore;
	public int    duration;
	public long   storage;
	public boolean isPrivate;
	public boolean isLocal;
	public String  authorId;
	public String  authorName;
	public String  categoryTitle;
	public String  version;
	public Date    modified;
	public String  desc;
	public String  lastUpdates;
	public int status;
	public boolean isExpired;
	public Date expired;
	public boolean isLevelExam;
	public int  levelsCount;
	public String ipRegion;
	
	/**
	 * Every field comes from the matching MTOExam accessor at construction time and none is
	 * recomputed afterwards.
	 */
	public ServerExam(MTOExam srcExam) {
		Id = srcExam.Id();
		title = srcExam.title();
		serverId = srcExam.serverId();
		questionsCount  = srcExam.questionsCount();
		realMaximumScore = srcExam.realMaximumScore();
		duration = srcExam.duration();
		storage = srcExam.storage();
		isPrivate = srcExam.isPrivate();
		isLocal = srcExam.isLocal();
		authorId = srcExam.authorId();
		authorName = srcExam.authorName("");
		categoryTitle = srcExam.categoryTitle();
		version = srcExam.version();
		modified = srcExam.modified();
		desc = srcExam.desc();
		lastUpdates = srcExam.lastUpdates();
		status = srcExam.status();
		isExpired = srcExam.isExpired();
		expired = srcExam.expired();
		isLevelExam = srcExam.isLevelExam();
		levelsCount = srcExam.levelsCount();
		ipRegion = srcExam.ipRegion();
	}
	
	/**
	 * Uses ownerId.equals, so a null ownerId throws NullPointerException while a null authorId
	 * just yields false; the match is exact and case-sensitive.
	 */
	public boolean authorIdIs(String ownerId) {
		if(ownerId.equals(authorId))
			return true;
		else
			return false;
	}
}
