/*
 * Serializable public-field record of a user's exam with totals, answered and wrong-answer counts,
 * and homework and level-exam flags.
 */
package com.quasavo.mtestm.model;

import java.io.Serializable;
import java.util.Date;

public class UserExam implements Serializable {
	public String id;
	public String serverId;
	public String title;
	public String version;
	public String author;
	public Date created;
	public long total;
	public long count;
	public int answeredCount;
	public int wrongAnsweredCount;
	public boolean isHomework;
	public boolean isLevelExam;
}
