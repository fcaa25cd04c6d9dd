/*
 * Wraps one general-question group of an exam by handle, reading and writing its JSON record
 * through MTOExamStore. It builds display titles from localized strings fetched through the
 * application's static context. title() combines the question type, its answer count and, for
 * material questions, a summary of each sub group taken from getSubs. Score and count accessors
 * default to 0 on missing keys. setRandomCount clamps its value against the filtered question
 * count, so the filtered list must be in place before it is called.
 */
package com.quasavo.mtestm.common;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;

import java.util.Locale;

public class MTOGeneralQuestion {
	/**
	 * Values of the "type" key; generalQuestionTypeTitle maps each one to a localized label.
	 */
	public static final int MTGeneralQuestionType_SingleChoice = 0;
	public static final int MTGeneralQuestionType_MultipleChoice = 1;
	public static final int MTGeneralQuestionType_MultipleChoiceOneOrMore = 2;
	public static final int MTGeneralQuestionType_TrueFalse = 3;
	public static final int MTGeneralQuestionType_FillInBlank = 4;
	public static final int MTGeneralQuestionType_Matching = 5;
	public static final int MTGeneralQuestionType_Correction = 6;
	public static final int MTGeneralQuestionType_ShortAnswer = 7;
	public static final int MTGeneralQuestionType_Essay = 8;
	public static final int MTGeneralQuestionType_Material = 9;
	
	public static final int MTQuestionSelectMode_GeneralType = 0;
	public static final int MTQuestionSelectMode_GeneralTypeAndScore = 1;
	
	private long nativeHandle;
	/**
	 * When true, finalize skips dispose so the handle stays registered.
	 */
	private boolean weakReference;
	
	protected MTOGeneralQuestion(long nativeHandle_) {
		nativeHandle = nativeHandle_;
		weakReference = false;
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}
	
	@Override
	protected void finalize() {
		if(weakReference) {
			return;
		}
		dispose();
	}
	
	/**
	 * Requires MTestMApplication.sContext to be set; any value outside 0..9, e.g. -1, returns an
	 * empty string.
	 */
	public static String generalQuestionTypeTitle(int type) {
		if(type == MTGeneralQuestionType_SingleChoice) {
			return MTestMApplication.sContext.getString(R.string.single_choice);
		}
		else if(type == MTGeneralQuestionType_MultipleChoice) {
			return MTestMApplication.sContext.getString(R.string.multiple_choice);
		}
		else if(type == MTGeneralQuestionType_MultipleChoiceOneOrMore) {
			return MTestMApplication.sContext.getString(R.string.select_one_more_choices);
		}
		else if(type == MTGeneralQuestionType_FillInBlank) {
			return MTestMApplication.sContext.getString(R.string.fill_in_blank);
		}
		else if(type == MTGeneralQuestionType_TrueFalse) {
			return MTestMApplication.sContext.getString(R.string.true_false);
		}
		else if(type == MTGeneralQuestionType_Matching) {
			return MTestMApplication.sContext.getString(R.string.matching);
		}
		else if(type == MTGeneralQuestionType_Correction) {
			return MTestMApplication.sContext.getString(R.string.question_correction);
		}
		else if(type == MTGeneralQuestionType_ShortAnswer) {
			return MTestMApplication.sContext.getString(R.string.short_answer);
		}
		else if(type == MTGeneralQuestionType_Essay) {
			return MTestMApplication.sContext.getString(R.string.essay);
		}
		else if(type == MTGeneralQuestionType_Material) {
			return MTestMApplication.sContext.getString(R.string.question_material);
		}
		else {
			return "";
		}
	}
	
	public String title() {
		StringBuffer t = new StringBuffer();
		// Non-material types show their label, and three of them also append a count. For example,
		// a fill-in-blank question with answerCount 3 gets its label followed by the
		// n_fill_in_blank_items text formatted with 3, in parentheses.
		if(type() != MTGeneralQuestionType_Material) {
			if(type() == MTGeneralQuestionType_FillInBlank) {
				t.append(MTOGeneralQuestion.generalQuestionTypeTitle(type()));
				// Locale.US keeps the digits of the count in ASCII whatever the device locale.
				t.append("(").append(String.format(Locale.US,
						MTestMApplication.sContext.getString(R.string.n_fill_in_blank_items), answerCount())).append(")");
			}
			else if(type() == MTGeneralQuestionType_Matching) {
				t.append(MTOGeneralQuestion.generalQuestionTypeTitle(type()));
				t.append("(").append(String.format(Locale.US,
						MTestMApplication.sContext.getString(R.string.n_matching_items), answerCount())).append(")");
			}
			else if(type() == MTGeneralQuestionType_Correction) {
				t.append(MTOGeneralQuestion.generalQuestionTypeTitle(type()));
				t.append("(").append(String.format(Locale.US,
						MTestMApplication.sContext.getString(R.string.n_correction_items), answerCount())).append(")");
			}
			else {
				t.append(MTOGeneralQuestion.generalQuestionTypeTitle(type()));
			}
		}
		else {
			// Material questions list their sub groups instead: each contributes its count and
			// type label, joined by commas. A null or empty array leaves just "()" after the
			// label.
			t.append(MTestMApplication.sContext.getString(R.string.question_material));
			t.append("(");
			MTOGeneralSubQuestion[] subs = getSubs();
			for(int i = 0;subs != null && i < subs.length;i++) {
				String n = MTOGeneralQuestion.generalQuestionTypeTitle(subs[i].type());
				// This format call uses the default locale, unlike the count formats above.
				t.append(String.format(MTestMApplication.sContext.getString(
						R.string.n_s_general_questions), subs[i].count(), n));
				if(i < subs.length - 1) {
					t.append(",");
				}
			}
			t.append(")");
		}
		return t.toString();
	}
	
	/**
	 * Each sub wrapper owns the handle made for it, so collecting a sub disposes that handle.
	 * An empty handle array gives an empty result.
	 */
	public MTOGeneralSubQuestion[] getSubs() {
		long[] handles = getSubHandles();
		MTOGeneralSubQuestion[] subs = new MTOGeneralSubQuestion[handles.length];
		for(int i = 0;i < handles.length;i++) {
			MTOGeneralSubQuestion sub = new MTOGeneralSubQuestion(handles[i]);
			sub.setWeakReference(false);
			subs[i] = sub;
		}
		return subs;
	}
	
	/**
	 * Registers the question's own record under one new handle, so getSubs yields a single sub
	 * view over this same record.
	 */
	protected long[] getSubHandles() {
		return new long[]{MTOHandleRegistry.put(MTOExamStore.json(nativeHandle))};
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	public int type() {
		return MTOExamStore.json(nativeHandle).optInt("type");
	}

	public int questionsCount() {
		return MTOExamStore.array(MTOExamStore.json(nativeHandle), "questions").length();
	}

	public int answerCount() {
		return MTOExamStore.json(nativeHandle).optInt("answerCount");
	}

	public float questionScore() {
		return (float) MTOExamStore.json(nativeHandle).optDouble("questionScore", 0);
	}

	public float eachScore() {
		return (float) MTOExamStore.json(nativeHandle).optDouble("eachScore", 0);
	}

	public float eachPartScore() {
		return (float) MTOExamStore.json(nativeHandle).optDouble("eachPartScore", 0);
	}

	public int seqFrom() {
		return MTOExamStore.json(nativeHandle).optInt("seqFrom");
	}

	public void setSeqFrom(int seqFrom) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "seqFrom", seqFrom);
	}

	public int seqTo() {
		return MTOExamStore.json(nativeHandle).optInt("seqTo");
	}

	public void setSeqTo(int seqTo) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "seqTo", seqTo);
	}

	public int randomCount() {
		return MTOExamStore.json(nativeHandle).optInt("randomCount");
	}

	public int filteredQuestionsCount() {
		return MTOExamStore.array(MTOExamStore.json(nativeHandle), "filtered").length();
	}

	/**
	 * Counts entries of "filtered" whose "wronged" flag is true, e.g. flags true, false, true give
	 * 2.
	 */
	public int filteredWrongedCount() {
		org.json.JSONArray filtered = MTOExamStore.array(MTOExamStore.json(nativeHandle), "filtered");
		int n = 0;
		for (int i = 0; i < filtered.length(); i++)
		    n += filtered.optJSONObject(i).optBoolean("wronged") ? 1 : 0;
		return n;
	}

	/**
	 * Derived, not stored: randomCount 5 with eachScore 2.5 gives 12.5.
	 */
	public float randomQuestionsTotalScore() {
		return randomCount() * eachScore();
	}

	public void setEachScore(float score) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "eachScore", score);
	}

	public void setEachPartScore(float score) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "eachPartScore", score);
	}

	/**
	 * Writes both keys in one call, reading the record anew for each put.
	 */
	public void setAllEachScore(float score, float partScore) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "eachScore", score);
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "eachPartScore", partScore);
	}

	/**
	 * Clamps into 0..filteredQuestionsCount(). With 10 filtered questions, 15 stores 10 and -3
	 * stores 0; with none filtered, every value stores 0.
	 */
	public void setRandomCount(int random) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "randomCount", Math.max(0, Math.min(random, filteredQuestionsCount())));
	}
	
	public String uniqueKey() {
		return MTOExamStore.json(nativeHandle).optString("key");
	}
}
