/*
 * Formats dates, durations, sizes, counts, scores, relative times and exam statuses as display
 * strings, and makes file names usable. Every method is static. Localized phrases take their
 * format strings from resources of the context that MTOJNICallback.getContext supplies, while
 * numbers are formatted with Locale.US so digits stay fixed. The date methods return "" for null.
 */
package com.quasavo.mtestm.common;

import android.content.Context;

import com.quasavo.mtestm.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 数据转换类
 */
public class MTODataConverter {
	public static String localizedDateFrom(Date date) {
		if (date == null) {
			return "";
		}
    	return DateFormat.getDateInstance().format(date);
	}
	
	public static String localizedDateShortFrom(Date date) {
		if (date == null) {
			return "";
		}
    	return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}
	
	/**
	 * Uses a fixed pattern rather than the locale's style, in the default time zone.
	 */
	public static String localizedDateTimeFrom(Date date) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}
	
	public static String localizedDateTimeShortFrom(Date date) {
		if (date == null) {
			return "";
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
		return sdf.format(date);
	}

	/**
	 * duration is in seconds. Below 200 minutes with leftover seconds, the result is
	 * minutes:seconds, with minutes padded to two digits below 100: 125 gives "02:05" and 6005
	 * gives "100:05". Whole minutes, or 200 minutes and more, use R.string.n_mins with the seconds
	 * dropped, so 12030 gives the n_mins text for 200.
	 */
	public static String localizedDuration(int duration) {
		Context ctx = MTOJNICallback.getContext();
		
		int minutes = duration / 60;
		if (minutes < 200) {
			int seconds = duration % 60;
			if (seconds > 0) {
				if (minutes < 100) {
					return String.format(Locale.US, "%02d:%02d", minutes, seconds);
				}
				else {
					return String.format(Locale.US, "%d:%02d", minutes, seconds);
				}
			}
			else {
				return String.format(Locale.US, ctx.getString(R.string.n_mins), minutes);
			}
		}
		else {
			return String.format(Locale.US, ctx.getString(R.string.n_mins), minutes);
		}
	}
	
	/**
	 * Below an hour the result is mm:ss, so 3599 gives "59:59". Otherwise it is h:mm:ss, so 3725
	 * gives "1:02:05". From 100 hours the hour field is capped as "99+", so 360000 gives
	 * "99+:00:00".
	 */
	public static String localizedTimerDuration(int duration) {
		String hms = "";
		
		int minutes = duration / 60;
		if (minutes < 60) {
			int seconds = duration % 60;
			hms = String.format(Locale.US, "%02d:%02d", minutes, seconds);
			return hms;
		}
		else {
			int hours = minutes / 60;
			duration = duration - (hours * 60 * 60);
			minutes = duration / 60;
			int seconds = duration % 60;
			if (hours < 100) {
				hms = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
			}
			else {
				hms = String.format(Locale.US, "99+:%02d:%02d", minutes, seconds);
			}
		}
		return hms;
	}
	
	/**
	 * KB values are truncated to whole numbers, so 1536 bytes gives 1 and anything under 1024
	 * gives 0. MB and GB pass the exact quotient, so 1572864 bytes gives 1.5 to the storage_mb
	 * format.
	 */
	public static String localizedStorageFrom(long bytes) {
		double mb = 1024 * 1024;
		double gb = 1024 * 1024 * 1024;
		
		Context ctx = MTOJNICallback.getContext();
		if (bytes < mb) {
			return String.format(Locale.US, ctx.getString(R.string.storage_kb),
					(int)(bytes/1024));
		}
		else if (bytes < gb) {
			return String.format(Locale.US, ctx.getString(R.string.storage_mb),
					(double)bytes/mb);
		}
		else {
			return String.format(Locale.US, ctx.getString(R.string.storage_gb),
					(double)bytes/gb);
		}
	}
	
	/**
	 * Thresholds are decimal thousands, shown with one decimal place: 1500 gives "1.5K" and
	 * 2340000 gives "2.3M".
	 */
	public static String localizedCount(int count) {
		if (count < 1000) {
			return String.format(Locale.US, "%d", count);
		}
		else if (count < 1000000) {
			double kcount = (double)count/1000.0;
			return String.format(Locale.US, "%.1fK", kcount);
		}
		else if (count < 1000000000) {
			double mcount = (double)count/1000000.0;
			return String.format(Locale.US, "%.1fM", mcount);
		}
		else {
			double gcount = (double)count/1000000000.0;
			return String.format(Locale.US, "%.1fG", gcount);
		}
	}
	
	/**
	 * Two decimals appear only when the fractional part exceeds 0.1; otherwise %.0f rounds to a
	 * whole number. So 85.5 gives "85.50" and 85.05 gives "85", and isPercent appends "%".
	 */
	public static String localizedScore(float score, boolean isPercent) {
		String percent = "";
		if (isPercent) {
			percent = "%";
		}
		else {
			percent = "";
		}
		
		double dscore = score;
		String fmtP1 = "%.2f%s";
		String fmtP0 = "%.0f%s";
		if (dscore - Math.floor(dscore) > 0.1) {
			return String.format(Locale.US, fmtP1, score, percent);
		}
		else {
			return String.format(Locale.US, fmtP0, score, percent);
		}
	}
	
	/**
	 * Minutes, hours and days are truncated: 90 minutes ahead reports 1 hour, and anything from 36
	 * hours reports days, so 40 hours gives 1 day. A time already passed gives R.string.expired.
	 */
	public static String localizedTimeIntervalTo(Date future) {
		if (future == null) {
			return "";
		}
		
		Date current = new Date();
		Context ctx = MTOJNICallback.getContext();
		
		long fsecs = future.getTime()/1000;
		long csecs = current.getTime()/1000;
		long secs = fsecs - csecs;
		if (secs < 0) {
			return ctx.getString(R.string.expired);
		}
		
		long minutes = secs/60;
		if (minutes < 60) {
			return String.format(Locale.US, ctx.getString(R.string.minutes_left), (float)minutes);
		}
		
		long hours = minutes/60;
		if (hours < 36) {
			return String.format(Locale.US, ctx.getString(R.string.hours_left), (float)hours);
		}
		
		long days = hours/24;
		return String.format(Locale.US, ctx.getString(R.string.days_left), (float)days);
	}
	
	/**
	 * Now or a future time gives "". Days run up to 30, then months (days/30) below 365 days, then years
	 * (days/365). Counts are passed as float, as in localizedTimeIntervalTo.
	 */
	public static String localizedTimeIntervalFrom(Date past) {
		if (past == null) {
			return "";
		}
		
		Date cur = new Date();
		Context ctx = MTOJNICallback.getContext();
		
		long csecs = cur.getTime()/1000;
		long psecs = past.getTime()/1000;
		long secs = csecs - psecs;
		if (secs <= 0) {
			return "";
		}

		long minutes = secs/60;
		if (minutes < 60) {
			return String.format(Locale.US, ctx.getString(R.string.minutes_ago), (float)minutes);
		}
		
		long hours = minutes/60;
		if (hours < 36) {
			return String.format(Locale.US, ctx.getString(R.string.hours_ago), (float)hours);
		}
		
		long days = hours/24;
		if (days < 31) {
			return String.format(Locale.US, ctx.getString(R.string.days_ago), (float)days);
		}
		
		// Months are days/30. Below 365 days the months wording is kept even when months reaches
		// 12, so 364 days gives 12 months, while 400 days gives 1 year.
		long months = days/30;
		if (months < 12 || days < 365) {
			return String.format(Locale.US, ctx.getString(R.string.months_ago), (float)months);
		}
		
		long years = days/365;
		return String.format(Locale.US, ctx.getString(R.string.years_ago), (float)years);
	}
	
	/**
	 * Only codes 0, 3, 9, 10 and 20 have fixed texts, and 0's text is empty. Any other code shows
	 * R.string.status_private when isPrivate is set, and "" otherwise.
	 */
	public static String localizedExamStatus(int status, boolean isPrivate) {
		String statusStr = "";
		Context ctx = MTOJNICallback.getContext();
		switch (status) {
		case 0:
			statusStr = "";
			break;
		case 3:
			statusStr = ctx.getString(R.string.status_wait_for_review);
			break;
		case 10:
			statusStr = ctx.getString(R.string.status_outdated);
			break;
		case 20:
			statusStr = ctx.getString(R.string.status_suspended);
			break;
		case 9:
			statusStr = ctx.getString(R.string.status_deleted);
			break;
		default:
			if (isPrivate) {
				statusStr = ctx.getString(R.string.status_private);
			}
			else {
				statusStr = "";
			}
			break;
		}
		return statusStr;
	}
	
	/**
	 * Each of ? * : \ < > / | is replaced by an underscore, so "a/b:c" becomes "a_b_c".
	 */
	public static String getLegalFileName(String fileName) {
		String[] Illegal_ReplaceList = {
        	  "?","*",":",    
        	  "\\",
        	  "<",">",
        	  "/",
        	  "|",
        };
		for (String illegal : Illegal_ReplaceList) {
			fileName = fileName.replace(illegal.charAt(0), '_');
		}
		return fileName;
	}
}
