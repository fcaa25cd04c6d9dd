/*
 * Feeds a list view with the messages of one feedback thread. Each row shows who wrote the
 * message, when, its text with clickable links, and three strips for images, videos and other
 * files. When an attachment has no local path, getView starts a background download through the
 * exam manager and updates that row's widgets when the download finishes. Video downloads also
 * read the duration and first frame, which are cached per attachment id in two maps shared by
 * worker threads and the UI thread under one lock. Tapping an image or video opens it through the
 * hosting activity, and tapping a file opens a menu to preview or import it.
 */
package com.quasavo.mtestm.activity.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.ImportMainActivity;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOFeedbackSession;
import com.quasavo.mtestm.common.MTOFeedbackSessionAttachment;
import com.quasavo.mtestm.model.SDFile;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.util.ScreenUtil;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class UserFeedbackSessionAdapter extends BaseAdapter {
	ArrayList<MTOFeedbackSession> mItems;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Root directory passed to every download call. After a download, the code reads the
	 * attachment's local path again to learn whether a file arrived.
	 */
	String mAttachmentRootFilePath;
	/**
	 * Holds first frames keyed by attachment id, typed as Object and cast to Bitmap when read.
	 * This map's monitor also guards mVideoDurations.
	 */
	HashMap<String, Object> mVideoFirstFrames;
	/**
	 * Holds localized duration strings keyed by attachment id, written together with
	 * mVideoFirstFrames.
	 */
	HashMap<String, String> mVideoDurations;
	
	public UserFeedbackSessionAdapter(Context context, String attachmentRootFilePath) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAttachmentRootFilePath = attachmentRootFilePath;
		mContext = context;
		
		mVideoFirstFrames = new HashMap<>();
		mVideoDurations = new HashMap<>();
	}

	/**
	 * Holds the cached child views of one row, kept in the row's tag so that recycled rows skip
	 * the lookups.
	 */
	public class ViewHolder {
		TextView mTVTitle;
		TextView mTVDetail;
		TextView mTVDesc;
		LinearLayout mLayoutImages;
		LinearLayout mLayoutVideos;
		LinearLayout mLayoutAttachments;
	}
	
	/**
	 * Copies the elements into a fresh list. A null argument leaves zero rows, and
	 * notifyDataSetChanged makes the list rebind.
	 */
	public void setItems(ArrayList<MTOFeedbackSession> items) {
		mItems = new ArrayList<MTOFeedbackSession>();
		if (items != null) {
			for(int i = 0; i < items.size(); i++) {
				mItems.add(items.get(i));
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if (mItems == null) {
			return 0;
		}
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are only stable while the list order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		// A null convertView means no recycled row exists, so one is inflated and its holder
		// stored as the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.listitem_user_feedback_session, parent, false);
			holder.mTVTitle = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.mTVDetail = (TextView) convertView
					.findViewById(R.id.tv_detail);
			holder.mTVDesc = (TextView) convertView
					.findViewById(R.id.tv_desc);
			holder.mLayoutImages = (LinearLayout) convertView
					.findViewById(R.id.layout_images);
			holder.mLayoutVideos = (LinearLayout) convertView
					.findViewById(R.id.layout_videos);
			holder.mLayoutAttachments = (LinearLayout) convertView
					.findViewById(R.id.layout_attachments);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final MTOFeedbackSession item = mItems.get(position);
		
		// type 0 is the user's own feedback, anything else is a reply
		String strTitle = "";
		if (item.type() == MTOFeedbackSession.MTFeedbackSessionType_Ask) {
			strTitle = MTestMApplication.sContext.getString(R.string.your_feedback);
		} else {
			// Replies pick one of two title strings depending on Globals.isMTestMCN().
			if (Globals.isMTestMCN()) {
				strTitle = MTestMApplication.sContext.getString(R.string.reply_from_motibang);
			} else {
				strTitle = MTestMApplication.sContext.getString(R.string.reply_from_mtestm);
			}
		}
		holder.mTVTitle.setText(strTitle);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        holder.mTVDetail.setText(sdf.format(item.created()));
        
        holder.mTVDesc.setText(item.description());
        Linkify.addLinks(holder.mTVDesc, Linkify.WEB_URLS);

		// 设置自定义的scheme
		Pattern pattern = Pattern.compile("motibang://[a-zA-Z0-9?=&_/.-]+");
		Linkify.addLinks(holder.mTVDesc, pattern,
				"motibang");
		// Without LinkMovementMethod the link spans added above would be drawn but would not
		// respond to taps.
		holder.mTVDesc.setMovementMethod(LinkMovementMethod.getInstance());
		
		if (item.getImagesCount() > 0) {
			
			// The strip is cleared before it is refilled because a recycled row still holds the
			// previous message's thumbnails.
			holder.mLayoutImages.removeAllViews();
			holder.mLayoutImages.setVisibility(View.VISIBLE);
			
			for(int i = 0; i < item.getImagesCount(); i++) {
				final MTOFeedbackSessionAttachment attachment = item.getImage(i);
				
				final String localPath = attachment.localFilePath();
				View view = mInflater.inflate(R.layout.user_feedback_image_load, holder.mLayoutImages, false);
				holder.mLayoutImages.addView(view);
				
				final ImageView imageView = view.findViewById(R.id.iv_image);
				final ProgressBar progressBar = view.findViewById(R.id.pb_loading);
				// An empty local path means the file is not on disk yet, so it is downloaded.
				// Otherwise the image is shown at once.
				if (TextUtils.isEmpty(localPath)) {
					
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
						
						// Holds the download's return code, which is read on the UI thread in
						// onPostExecute.
						int ret = 0;
						
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(Void... params) {
							MTOExamManager examManager = Globals.examManager();
							// A valid account uses the signed-in download call, and any other
							// account uses the guest call. Both receive the same root path, ids
							// and attachment.
							if (Globals.account().isValid() == true) {
								ret = examManager.downloadFeedbackSessionAttachment(mAttachmentRootFilePath, item.feedbackId(), item.sessionId(), attachment);
							} else {
								ret = examManager.downloadGuestFeedbackSessionAttachment(mAttachmentRootFilePath, item.feedbackId(), item.sessionId(), attachment);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							
							// Success needs both a zero return code and a local path. Otherwise
							// the spinner stays visible and no image is set.
							if (ret == 0 && !TextUtils.isEmpty(attachment.localFilePath())) {
								progressBar.setVisibility(View.GONE);
								final String url = attachment.localFilePath();
								imageView.setImageURI(Uri.fromFile(new File(url)));
							}
						}
					};
					// THREAD_POOL_EXECUTOR lets several attachments download in parallel instead
					// of queuing on AsyncTask's serial default executor.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					progressBar.setVisibility(View.GONE);
					imageView.setImageURI(Uri.fromFile(new File(localPath)));
				}

				// The click reads the local path when tapped, not when bound, so an image whose
				// download finished later also opens, and a tap before that does nothing. The cast
				// requires the adapter's context to be a UserFeedbackSessionsActivity.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!TextUtils.isEmpty(attachment.localFilePath())) {
							((UserFeedbackSessionsActivity) mContext).showFullscreenPhoto(attachment.localFilePath());
						}
					}
				});
			}
			
		} else {
			holder.mLayoutImages.setVisibility(View.GONE);
		}
		
		if (item.getVideosCount() > 0) {
			
			holder.mLayoutVideos.removeAllViews();
			holder.mLayoutVideos.setVisibility(View.VISIBLE);
			
			for(int i = 0; i < item.getVideosCount(); i++) {
				final MTOFeedbackSessionAttachment attachment = item.getVideo(i);
				
				final String localPath = attachment.localFilePath();
				View view = mInflater.inflate(R.layout.user_feedback_video_load, holder.mLayoutVideos, false);
				holder.mLayoutVideos.addView(view);
				
				final ImageView imageView = view.findViewById(R.id.iv_image);
				final TextView durationTV = view.findViewById(R.id.tv_duration);
				final ProgressBar progressBar = view.findViewById(R.id.pb_loading);
				if (TextUtils.isEmpty(localPath)) {
					
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

						int ret = 0;

						Bitmap videoFirstFrame = null;
						String durationStr = "";

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(Void... params) {
							MTOExamManager examManager = Globals.examManager();
							if (Globals.account().isValid() == true) {
								ret = examManager.downloadFeedbackSessionAttachment(mAttachmentRootFilePath, item.feedbackId(), item.sessionId(), attachment);
							} else {
								ret = examManager.downloadGuestFeedbackSessionAttachment(mAttachmentRootFilePath, item.feedbackId(), item.sessionId(), attachment);
							}

							// Metadata is read only after a successful download, inside the same
							// background call.
							if (ret == 0 && !TextUtils.isEmpty(attachment.localFilePath())) {

								MediaMetadataRetriever media = new MediaMetadataRetriever();
								try {
									LogUtil.d("TAG", "fileSize = " + new File(attachment.localFilePath()).length());

									media.setDataSource(attachment.localFilePath());
									String duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);//获取时长
									// The duration metadata is in milliseconds, so 125000 becomes
									// 125 seconds before localizedTimerDuration formats it.
									durationStr = MTODataConverter.localizedTimerDuration((int) (Long.parseLong(duration) / 1000));

									// OPTION_CLOSEST asks for the frame nearest time 0 rather than
									// the nearest sync frame.
									videoFirstFrame = media.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);

									// Both maps are written under mVideoFirstFrames' lock, the
									// same lock the cache reads further down take.
									synchronized (mVideoFirstFrames) {
										mVideoFirstFrames.put(attachment.attachmentId(), videoFirstFrame);
										mVideoDurations.put(attachment.attachmentId(), durationStr);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								} finally {
									try {
										media.release();
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}

							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);

							// Unlike the image case, the spinner is hidden even after a failed
							// download, and the duration view is shown, possibly with empty text.
							progressBar.setVisibility(View.GONE);

							if (videoFirstFrame != null) {
								imageView.setImageBitmap(videoFirstFrame);
							}
							durationTV.setText(durationStr);
							durationTV.setVisibility(View.VISIBLE);
						}
					};
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				} else {
					// A file already on disk is not decoded again. Its frame and duration come
					// only from the two maps, so a video never processed by a task in this adapter
					// shows neither.
					progressBar.setVisibility(View.GONE);
					Object firstFrame;
					synchronized (mVideoFirstFrames) {
						firstFrame = mVideoFirstFrames.get(attachment.attachmentId());
					}
					if (firstFrame != null) {
						imageView.setImageBitmap((Bitmap) firstFrame);
					}

					String duration;
					synchronized (mVideoFirstFrames) {
						duration = mVideoDurations.get(attachment.attachmentId());
					}
					if (duration != null) {
						durationTV.setText(duration);
						durationTV.setVisibility(View.VISIBLE);
					}
				}

				// Reads the path at tap time, as the image click does, and needs the same activity
				// type behind mContext.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!TextUtils.isEmpty(attachment.localFilePath())) {
							((UserFeedbackSessionsActivity) mContext).showFullscreenVideo(attachment.localFilePath());
						}
					}
				});
			}
			
		} else {
			holder.mLayoutVideos.setVisibility(View.GONE);
		}
		
		if (item.getAttachmentsCount() > 0) {
			
			holder.mLayoutAttachments.removeAllViews();
			holder.mLayoutAttachments.setVisibility(View.VISIBLE);
			
			for(int i = 0; i < item.getAttachmentsCount(); i++) {
				final MTOFeedbackSessionAttachment attachment = item.getAttachment(i);
				
				final String localPath = attachment.localFilePath();
				View view = mInflater.inflate(R.layout.user_feedback_attachment_load, holder.mLayoutAttachments, false);
				holder.mLayoutAttachments.addView(view);
				
				final ImageView fileTypeIV = view.findViewById(R.id.iv_file_type);
				final TextView fileNameIV = view.findViewById(R.id.tv_file_name);
				final ProgressBar progressBar = view.findViewById(R.id.pb_loading);
				// An empty local path starts a download. A file already on disk gets its name and
				// icon right away.
				if (TextUtils.isEmpty(localPath)) {
					
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
						
						int ret = 0;
						
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(Void... params) {
							MTOExamManager examManager = Globals.examManager();
							if (Globals.account().isValid() == true) {
								ret = examManager.downloadFeedbackSessionAttachment(mAttachmentRootFilePath, item.feedbackId(), item.sessionId(), attachment);
							} else {
								ret = examManager.downloadGuestFeedbackSessionAttachment(mAttachmentRootFilePath, item.feedbackId(), item.sessionId(), attachment);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							
							// The file name and icon appear only after a successful download.
							// Until then the row shows only its spinner.
							if (ret == 0 && !TextUtils.isEmpty(attachment.localFilePath())) {
								progressBar.setVisibility(View.GONE);
								
								final String fileName = attachment.fileName();
								fileNameIV.setText(fileName);
								// Picks the icon by lower-cased extension: .xls or .xlsx, .doc or
								// .docx, and .zip each have one. Any other name keeps the layout's
								// default icon.
								if (fileName.toLowerCase().endsWith(".xls") || fileName.toLowerCase().endsWith(".xlsx")) {
									fileTypeIV.setImageResource(R.mipmap.icn_excel_file);
								} else if (fileName.toLowerCase().endsWith(".doc") || fileName.toLowerCase().endsWith(".docx")) {
									fileTypeIV.setImageResource(R.mipmap.icn_word_file);
								} else if (fileName.toLowerCase().endsWith(".zip")) {
									fileTypeIV.setImageResource(R.mipmap.icn_zip_file);
								}
							}
						}
					};
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					progressBar.setVisibility(View.GONE);
					
					final String fileName = attachment.fileName();
					fileNameIV.setText(fileName);
					// Uses the same extension rules as the post-download branch above.
					if (fileName.toLowerCase().endsWith(".xls") || fileName.toLowerCase().endsWith(".xlsx")) {
						fileTypeIV.setImageResource(R.mipmap.icn_excel_file);
					} else if (fileName.toLowerCase().endsWith(".doc") || fileName.toLowerCase().endsWith(".docx")) {
						fileTypeIV.setImageResource(R.mipmap.icn_word_file);
					} else if (fileName.toLowerCase().endsWith(".zip")) {
						fileTypeIV.setImageResource(R.mipmap.icn_zip_file);
					}
				}

				// The whole attachment row, not just the icon, opens a two-entry menu anchored
				// below the file name. mContext must be an Activity for the PopMenu cast.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PopMenu pm = new PopMenu((Activity) mContext);
						List<PopMenuItem> tags = new ArrayList<PopMenuItem>();
						
						PopMenuItem view1 = new PopMenuItem(mContext.getString(R.string.preview));
						tags.add(view1);
						PopMenuItem view2 = new PopMenuItem(mContext.getString(R.string.import_exam));
						tags.add(view2);
						
						// Computes the height as 10 + 10 dp plus 44 dp per entry, so two entries
						// give 108 dp, then converts it to pixels.
						int height = Globals.dpToPx(10 + 10 + tags.size() * 44);
						ScreenUtil.getInstance(mContext).getScreenWidth();
						
						pm.setHeight(height)
								.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
								.showIcon(false)
								.dimBackground(true)//改变背景颜色的透明度
								.needAnimationStyle(true)//显示动画
								.setAnimationStyle(R.style.POPMENU_ANIM_STYLE)//显示动画样式
								.addMenuList(tags)//快速添加
								.setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
									@Override
									public void onMenuItemClick(int position) {
										// Position 0 is the preview entry and 1 the import entry,
										// in the order they were added to tags.
										if (position == 0) {
											final String fileName = attachment.fileName();
											final String url = attachment.localFilePath();
											// Preview is skipped while the file has no local path.
											if (!TextUtils.isEmpty(url)) {
												previewFile(fileName, url);
											}
											
										} else if (position == 1) {
											// Import wraps the local path in an SDFile, passes it
											// as the ARG_IMPORTED_FILE extra and starts
											// ImportMainActivity.
											SDFile file = new SDFile(attachment.localFilePath());
											Intent i = new Intent();
											i.setClass(mContext, ImportMainActivity.class);
											i.putExtra("ARG_IMPORTED_FILE", file);
											mContext.startActivity(i);
										}
									}
								})//对Item的点击事件监听
								.showAsDropDown(fileNameIV);
					}
				});
			}
			
		} else {
			holder.mLayoutAttachments.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * Maps the extension to a MIME type and hands the file to another app with an ACTION_VIEW
	 * intent. A name with any other extension returns without doing anything.
	 */
	private void previewFile(String fileName, String url) {
		String type = "";
		if (fileName.toLowerCase().endsWith(".xls")) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls");
		} else if (fileName.toLowerCase().endsWith(".xlsx")) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx");
		} else if (fileName.toLowerCase().endsWith(".doc")) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc");
		} else if (fileName.toLowerCase().endsWith(".docx")) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx");
		} else if (fileName.toLowerCase().endsWith(".zip")) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip");
		} else {
			return;
		}

		File file = new File(url);
		Intent intent = new Intent(Intent.ACTION_VIEW);

		// Builds the content URI with the authority package name plus .provider, so a FileProvider
		// with that authority must be declared. The read-permission flag lets the receiving app
		// open the URI.
		Uri uri = FileProvider.getUriForFile(mContext.getApplicationContext(), mContext.getApplicationContext().getPackageName() + ".provider", file);
		intent.setDataAndType(uri, type);

		//授予对该uri的临时读取权限
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		PackageManager packageManager = mContext.getApplicationContext().getPackageManager();
		// A null from resolveActivity means no installed app handles the type, so an alert is
		// shown instead. The cast requires mContext to be a BaseActivity.
		if (intent.resolveActivity(packageManager) != null) {
			mContext.startActivity(intent);
		} else {
			final String promtMsg = mContext.getString(R.string.not_found_app_to_open_file);
			((BaseActivity)mContext).alertMessage(promtMsg);
		}
	}
}
