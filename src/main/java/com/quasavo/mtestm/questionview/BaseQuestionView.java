/*
 * Builds the shared view base for one numbered question or section, and turns arrays of
 * description items into a vertical stack of text, HTML, image, GIF, audio and video views.
 * Everything host-specific, including the font scale and how attachment paths resolve, comes from
 * the IQuestionView given to the constructor. Audio and video players created while building
 * descriptions are kept in two lists. willDisappear stops and empties those lists, so it needs to
 * run when the view goes away. Theme-aware color helpers and a height formula let subclasses size
 * and color their own parts.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.PhotoViewActivity;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswerMM;
import com.quasavo.mtestm.common.MTOQuestionDesc;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * T is the host interface type, so a subclass that binds T to a richer interface can call its
 * extra methods without casts.
 */
public class BaseQuestionView<T extends IQuestionView> extends LinearLayout {
	/**
	 * Question number handed back to the host when resolving image paths.
	 */
	int mNo;
	T mQVInterface;
	/**
	 * Exactly one of mQuestion and mSection is set, depending on which constructor ran; the other
	 * stays null.
	 */
	protected MTOQuestion mQuestion;
	protected MTOQuestionSection mSection;

	protected Context mContext;
	/**
	 * Read once from the host in the constructor, so later changes to the host's ratio don't reach
	 * an existing view.
	 */
	float mTextSizeRatio;
	
	/**
	 * Filled by createDescViewWith so willDisappear can stop each player; every call to
	 * createDescViewWith adds to these lists rather than replacing them.
	 */
	private ArrayList<VideoPlayerView> mVideoPlayerViews;
	private ArrayList<AudioPlayerView> mAudioPlayerViews;

	private MTOQuestionAnswerMM mAnswerMM;

	/**
	 * The host interface must not be null, because its font ratio is read here.
	 */
	public BaseQuestionView(Context context, int no, MTOQuestion question,
			T questionViewInterface) {
		super(context);

		mNo = no;
		mQVInterface = questionViewInterface;
		mQuestion = question;
		mSection = null;

		mContext = context;
		mTextSizeRatio = (float) mQVInterface.getFontSizeRatio();

		mVideoPlayerViews = new ArrayList<VideoPlayerView>();
		mAudioPlayerViews = new ArrayList<AudioPlayerView>();
	}

	/**
	 * This constructor creates both the video and the audio list; willDisappear still checks both
	 * lists for null.
	 */
	public BaseQuestionView(Context context, int no, MTOQuestionSection section,
			T questionViewInterface) {
		super(context);

		mNo = no;
		mQVInterface = questionViewInterface;
		mSection = section;
		mQuestion = null;

		mContext = context;
		mTextSizeRatio = (float) mQVInterface.getFontSizeRatio();

		mVideoPlayerViews = new ArrayList<VideoPlayerView>();
		mAudioPlayerViews = new ArrayList<AudioPlayerView>();
	}

	public void fillData() {

	}

	public void reloadData() {

	}

	public void choosedImageFile(String filePath) {

	}

	/**
	 * Each of these color helpers asks getAttrColor for a theme attribute and passes a color
	 * resource as the second argument; textColorRed and textColorGreen read their resource
	 * directly instead.
	 */
	public int textColorDark() {
		return MTestMApplication.getInstance().getAttrColor(
				R.attr.mt_text_dark, Globals.getColor(R.color.mt_text_dark));
	}

	public int textColorLight() {
		return MTestMApplication.getInstance().getAttrColor(
				R.attr.mt_text_light, Globals.getColor(R.color.mt_text_light));
	}

	public int textColorRed() {
		return Globals.getColor(R.color.red);
	}

	public int textColorBlue() {
		return MTestMApplication.getInstance().getAttrColor(
				R.attr.light_blue, Globals.getColor(R.color.light_blue));
	}

	public int textColorGreen() {
		return Globals.getColor(R.color.green);
	}

	public int textColorWhite() {
		return MTestMApplication.getInstance().getAttrColor(R.attr.white,
				Globals.getColor(R.color.white));
	}

	public int viewBackgroundColor() {
		return MTestMApplication.getInstance().getAttrColor(R.attr.mt_view_bg,
				Globals.getColor(R.color.white));
	}

	public int titleBackgroundColor() {
		return MTestMApplication.getInstance().getAttrColor(
				R.attr.question_title_bg,
				Globals.getColor(R.color.question_title_bg));
	}

	/**
	 * Adds to fontPx - 8 a slant term of 10 times the text ratio times tan 48 degrees (about
	 * 1.11), then rounds half up: fontPx 40 at ratio 1.0 gives 40 - 8 + 11.11 = 43.11, and adding
	 * 0.5 then truncating yields 43.
	 */
	public int calViewHeight(int fontPx) {
		double height = fontPx - 8 + 10 * mTextSizeRatio
				* Math.tan(Math.toRadians(48));
		return (int) (height + 0.5);
	}

	/**
	 * Returns a vertical LinearLayout with one RelativeLayout row per chosen description, in array
	 * order. A descNo of zero or more keeps only descriptions whose no() equals it, and a negative
	 * descNo keeps them all. The center flag only affects images and GIFs, which are then centered
	 * in their row. A row is still added when its media is missing or fails to load, or when its
	 * type matches none of the four branches, so such rows stay empty.
	 */
	public final View createDescViewWith(int layoutWidth, int layoutHeight,
			MTOQuestionDesc[] questionDescs, boolean center, int descNo) {
		LinearLayout linearLayout = new LinearLayout(this.getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth,
				layoutHeight));

		final int dstIndex = descNo;
		for (MTOQuestionDesc questionDesc : questionDescs) {
			if (dstIndex >= 0 && questionDesc.no() != dstIndex) {
				continue;
			}
			RelativeLayout layout = new RelativeLayout(this.getContext());
			layout.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));

			// desc types: 0 text, 1 image, 2 audio, 3 video
			if (questionDesc.type() == MTOQuestion.MTDescType_Text) {
				if (StringUtil.isHTMLString(questionDesc.textDesc())) {
					WebView webView = new WebView(this.getContext());
					// Color 0 is fully transparent, so the row's background shows through the
					// page.
					webView.setBackgroundColor(0);
					
					
					 String mimeType = "text/html";
				        String encoding = "UTF-8";
				        // The page font is 16 times the ratio in CSS pixels, rounded half up:
				        // ratio 1.25 gives 20px, and ratio 1.1 gives 17.6 + 0.5 truncated to 18px.
				        // Locale.US keeps the number in ASCII digits.
				        String htmlText = String.format(Locale.US, "<html style=\"font-size: %dpx\"> <body> %s </body></html>", (int) (16.0f * mTextSizeRatio + 0.5), questionDesc.textDesc());
				        webView.loadDataWithBaseURL(null, htmlText, mimeType, encoding, null);

					RelativeLayout.LayoutParams webViewlayoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					// -1 is the value of RelativeLayout.TRUE, which switches the rule on; the
					// image branches below use the same value.
					webViewlayoutParams
							.addRule(RelativeLayout.CENTER_VERTICAL, -1);
					webView.setMinimumHeight(Globals.dpToPx(42));

					layout.addView(webView, webViewlayoutParams);
				} else {
					TextView textView = new TextView(this.getContext());
					// The one-argument setTextSize works in sp, so plain text is 18sp times the
					// ratio.
					textView.setTextSize(18.0f * mTextSizeRatio);
					textView.setTextColor(MTestMApplication.getInstance().getAttrColor(
							R.attr.mt_text_dark, Globals.getColor(R.color.mt_text_dark)));
					textView.setGravity(Gravity.CENTER_VERTICAL
							| Gravity.LEFT);

					RelativeLayout.LayoutParams textViewlayoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					textViewlayoutParams.topMargin = Globals.dpToPx(0);

					// Only non-empty text gets the 42dp minimum, so an empty description doesn't
					// reserve that height.
					if (!StringUtils.isEmpty(questionDesc.textDesc()))
						textView.setMinimumHeight(Globals.dpToPx(42));

					textView.setText(questionDesc.textDesc());

					layout.addView(textView, textViewlayoutParams);
				}
			} else if (questionDesc.type() == MTOQuestion.MTDescType_Image) {
				// Images resolve through the numbered host lookup using mNo; audio and video below
				// use the one-argument form instead.
				String attachedFilePath = mQVInterface.getAttachedFilePath(
						mNo, questionDesc.imageDesc().url());
				// Decoded for GIFs too, where it only supplies the size; if decoding returns null,
				// both branches fall back to a 200dp square.
				Bitmap bitmap = BitmapFactory.decodeFile(attachedFilePath);
				boolean isGIF = false;
				// The GIF path is chosen by file extension alone, ignoring case.
				if (attachedFilePath.toLowerCase().endsWith(".gif")) {
					isGIF = true;
				}
				if (isGIF) {
					try {
						GifDrawable gifDrawable = new GifDrawable(
								attachedFilePath);
						GifImageView gifImageView = new GifImageView(
								this.getContext());
						gifImageView.setImageDrawable(gifDrawable);

						RelativeLayout.LayoutParams GIFlayoutParams = null;
						if (bitmap != null) {
							float width, height;
							// A width or height of 1 or less counts as unset. With both unset, the
							// bitmap's pixel size is used as dp. With one set, the other is
							// derived from the bitmap's aspect ratio: a 400x300 bitmap with width
							// 200 gets height 200 * 300 / 400 = 150. With both set, they are used
							// as given, and FIT_XY stretches the image to that box.
							if (questionDesc.imageDesc().width() <= 1.0f
									&& questionDesc.imageDesc().height() <= 1.0f) {
								width = bitmap.getWidth();
								height = bitmap.getHeight();
							} else if (questionDesc.imageDesc().width() > 1.0f
									&& questionDesc.imageDesc().height() <= 1.0f) {
								width = questionDesc.imageDesc().width();
								height = (float) (width * 1.0f
										* (double) bitmap.getHeight() / (double) bitmap
										.getWidth());
							} else if (questionDesc.imageDesc().width() <= 1.0f
									&& questionDesc.imageDesc().height() > 1.0f) {
								height = questionDesc.imageDesc().height();
								width = (float) (height * 1.0f
										* (double) bitmap.getWidth() / (double) bitmap
										.getHeight());
							} else {
								width = questionDesc.imageDesc().width();
								height = questionDesc.imageDesc().height();
							}

							// Sizes are truncated to whole dp before conversion, so 150.7 becomes
							// 150dp.
							int widthPx = Globals.dpToPx((int) width);
							int heightPx = Globals.dpToPx((int) height);

							DisplayMetrics dm = getContext().getResources()
									.getDisplayMetrics();
							// Only the width is checked against the screen, and both sides are
							// scaled by the same rate to keep the aspect ratio: 1600px on a
							// 1080px-wide screen gives rate 0.675, so a 1200px height becomes 810.
							if (widthPx > dm.widthPixels) {
								float rate = (float) dm.widthPixels
										/ (float) widthPx;
								widthPx = (int) (widthPx * rate + 0.5);
								heightPx = (int) (heightPx * rate + 0.5);
							}
							GIFlayoutParams = new RelativeLayout.LayoutParams(
									widthPx, heightPx);
							gifImageView.setScaleType(ScaleType.FIT_XY);
						} else {
							GIFlayoutParams = new RelativeLayout.LayoutParams(
									Globals.dpToPx(200), Globals.dpToPx(200));
						}
						if (center) {
							GIFlayoutParams.addRule(
									RelativeLayout.CENTER_IN_PARENT, -1);
						}
						layout.addView(gifImageView, GIFlayoutParams);
					} catch (IOException e) {
						// On failure the GIF view is not added and the row stays empty.
						e.printStackTrace();
					}
				} else {

					ImageView imageView = new ImageView(this.getContext());
					imageView.setImageBitmap(bitmap);

					RelativeLayout.LayoutParams layoutParams = null;
					// Stays 1 unless the image was narrowed to fit the screen; otherwise it holds
					// the shrink factor checked below.
					float rate = 1.0f;
					if (bitmap != null) {
						float width, height;
						// Same sizing rules as the GIF branch above.
						if (questionDesc.imageDesc().width() <= 1.0f
								&& questionDesc.imageDesc().height() <= 1.0f) {
							width = bitmap.getWidth();
							height = bitmap.getHeight();
						} else if (questionDesc.imageDesc().width() > 1.0f
								&& questionDesc.imageDesc().height() <= 1.0f) {
							width = questionDesc.imageDesc().width();
							height = (float) (width * 1.0f
									* (double) bitmap.getHeight() / (double) bitmap
									.getWidth());
						} else if (questionDesc.imageDesc().width() <= 1.0f
								&& questionDesc.imageDesc().height() > 1.0f) {
							height = questionDesc.imageDesc().height();
							width = (float) (height * 1.0f
									* (double) bitmap.getWidth() / (double) bitmap
									.getHeight());
						} else {
							width = questionDesc.imageDesc().width();
							height = questionDesc.imageDesc().height();
						}

						int widthPx = Globals.dpToPx((int) width);
						int heightPx = Globals.dpToPx((int) height);

						DisplayMetrics dm = getContext().getResources()
								.getDisplayMetrics();
						if (widthPx > dm.widthPixels) {
							rate = (float) dm.widthPixels / (float) widthPx;
							widthPx = (int) (widthPx * rate + 0.5);
							heightPx = (int) (heightPx * rate + 0.5);
						}
						layoutParams = new RelativeLayout.LayoutParams(widthPx,
								heightPx);
						imageView.setScaleType(ScaleType.FIT_XY);
					} else {
						layoutParams = new RelativeLayout.LayoutParams(
								Globals.dpToPx(200), Globals.dpToPx(200));
					}
					if (center) {
						layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,
								-1);
					}
					// When rate is under 0.8, meaning the image was cut to less than 80% of its
					// intended width, tapping it opens PhotoViewActivity with this file path. GIFs
					// never get this listener.
					final String filePath = attachedFilePath;
					// strongly shrunk images can be opened full size
					if (rate < 0.8)
						imageView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(getContext(),
										PhotoViewActivity.class);
								intent.putExtra("ARG_PHOTO_FILE_PATH",
										filePath);
								BaseQuestionView.this.getContext().startActivity(
										intent);
							}
						});
					layout.addView(imageView, layoutParams);
				}
			} else if (questionDesc.type() == MTOQuestion.MTDescType_Audio) {
				String filePath = mQVInterface
						.getAttachedFilePath(questionDesc.audioDesc().url());
				System.out.println("filePath = " + filePath);
				if (!FileUtil.existFilePath(filePath)) {
					// if configuration is wrong, this file might not exist.
					// so just not add the AudioPlayerView,
					// but also continue working to show other elements
				} else {
					AudioPlayerView audioPlayerView = new AudioPlayerView(
							this.getContext(), filePath);
					layout.addView(audioPlayerView);
					// Each player is registered so willDisappear can stop it; a missing file
					// registers nothing.
					mAudioPlayerViews.add(audioPlayerView);
				}
			} else if (questionDesc.type() == MTOQuestion.MTDescType_Video) {
				String filePath = mQVInterface
						.getAttachedFilePath(questionDesc.videoDesc().url());

				// Video rows fill the width at a fixed 200dp height.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						Globals.dpToPx(200));
				if (!FileUtil.existFilePath(filePath)) {
					// if configuration is wrong, this file might not exist.
					// so just not add the VideoPlayerView,
					// but also continue working to show other elements
				} else {
					VideoPlayerView videoPlayerView = new VideoPlayerView(
							this.getContext(), filePath);
					layout.addView(videoPlayerView, layoutParams);
					mVideoPlayerViews.add(videoPlayerView);
				}
			}
			linearLayout.addView(layout);
		}
		return linearLayout;
	}

	/**
	 * Same as the full form with center false, so images sit at their row's top-left.
	 */
	public final View createDescViewWith(int layoutWidth, int layoutHeight,
			MTOQuestionDesc[] questionDescs, int descNo) {
		return this.createDescViewWith(layoutWidth, layoutHeight,
				questionDescs, false, descNo);
	}

	/**
	 * Releases every video player and finishes every audio player built so far, then clears both
	 * lists so a later call does not touch the same players again.
	 */
	public void willDisappear() {
		if (mVideoPlayerViews != null) {
			for (VideoPlayerView videoPlayerView : mVideoPlayerViews) {
				videoPlayerView.onRelease();
			}
			mVideoPlayerViews.clear();
		}
		if (mAudioPlayerViews != null) {
			for (AudioPlayerView audioPlayerView : mAudioPlayerViews) {
				audioPlayerView.finishOrOverPlayer();
			}
			mAudioPlayerViews.clear();
		}
	}
	
	/**
	 * Callback passed to IQuestionView.getQuestionUDBOriginExam; its one method carries the exam's
	 * id, title, description and URL on success.
	 */
	public interface OnGetQuestionUDBOriginExamListener {
		public void onGetQuestionUDBOriginExamSuccess(String examId, String examTitle, String examDescription, String examUrl);
	}

	/**
	 * Callback passed to IQuestionView.updateQuestionMastered, notified on success with no data.
	 */
	public interface OnUpdateQuestionMasteredListener {
		public void onUpdateQuestionMasteredSuccess();
	}

}
