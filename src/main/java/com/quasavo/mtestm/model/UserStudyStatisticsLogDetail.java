/*
 * Read-only copy of one study-statistics log entry, taken from an MTOUserStudyStatisticsLogDetail
 * in the constructor; the private fields are reachable only through same-named getters and are not
 * changed after construction.
 */
package com.quasavo.mtestm.model;

import com.quasavo.mtestm.common.MTOUserStudyStatisticsLogDetail;

public class UserStudyStatisticsLogDetail {
	private int    studyContentType;
	private String serverId;
	private String examTitle;
	private String examVersion;
	private int    duration;
	private int    questions;
	private int    corrects;
	/**
	 * Copied as given by the source, not computed here from corrects and questions.
	 */
	private float  correctRate;

	public UserStudyStatisticsLogDetail(MTOUserStudyStatisticsLogDetail detail) {
		studyContentType = detail.studyContentType();
		serverId = detail.serverId();
		examTitle = detail.examTitle();
		examVersion = detail.examVersion();
		duration = detail.duration();
		questions = detail.questions();
		corrects = detail.corrects();
		correctRate = detail.correctRate();
	}

	public int studyContentType() {
		return studyContentType;
	}

	public String serverId() {
		return serverId;
	}

	public String examTitle() {
		return examTitle;
	}

	public String examVersion() {
		return examVersion;
	}

	public int duration() {
		return duration;
	}

	public int questions() {
		return questions;
	}

	public int corrects() {
		return corrects;
	}

	public float correctRate() {
		return correctRate;
	}
}
