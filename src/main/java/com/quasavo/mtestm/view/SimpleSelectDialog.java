/*
 * Shows a bottom-anchored single-choice list dialog. The caller fills it with setList, may set a
 * title, button texts, listeners and a preselected row, and then calls show. Tapping a row stores
 * its index in both the position field and the adapter, and the redraw marks only that row with
 * its image. OK closes the dialog and reports the stored index with its item. Cancel closes it and
 * reports -1 with null.
 */
package com.quasavo.mtestm.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.GenericBaseAdapter;

import java.util.List;

public class SimpleSelectDialog<T> {

	protected Dialog              dialog;
	protected TextView            tvTitle;
	protected TextView            okButton;
	protected TextView            cancelButton;
	protected ListView            listView;
	protected SelectAdapter<T>    adapter;
	protected GenericOnItemClickListener<T> okListener;
	protected GenericOnItemClickListener<T> cancelListener;
	protected String              title;
	protected String              okName;
	protected String              cancelName;
	protected Activity            activity;
	/**
	 * Index of the chosen row. It starts at 0, so the first row counts as chosen until the user
	 * taps a row or setPosition is called. It is kept equal to the adapter's curPosition.
	 */
	protected int                 position = 0              ;

	

	public SimpleSelectDialog(Activity activity) {
		this.activity = activity;
		init();
	}

	private void init() {
		dialog = new Dialog(activity, R.style.dialog_noBg);
		// An outside tap closes the dialog without calling either listener, since no cancel or
		// dismiss listener is set on the Dialog.
		dialog.setCanceledOnTouchOutside(true);

		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_simple_select, null, false);
		tvTitle = (TextView) view.findViewById(R.id.select_dialog_title);
		okButton = (TextView) view.findViewById(R.id.select_dialog_ok);
		cancelButton = (TextView) view.findViewById(R.id.select_dialog_cancel);	
		listView = (ListView) view.findViewById(R.id.select_dialog_listview);
		dialog.setContentView(view);

		adapter = new SelectAdapter<T>(activity);

		listView.setAdapter(adapter);
		// The click callback's own position parameter shadows the field, so the outer instance is
		// reached through this reference.
		final SimpleSelectDialog<T> that = this;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				that.position = position;
				adapter.setPosition(position);
				adapter.notifyDataSetChanged();
			}
		});
	}

	public SimpleSelectDialog<T> setList(List<T> list) {

		adapter.addAll(list);
		adapter.notifyDataSetChanged();
		return this;
	}

	public final SimpleSelectDialog<T> setOkButton(String name, GenericOnItemClickListener<T> listener) {
		this.okName = name;
		this.okListener = listener;
		return this;
	}

	public SimpleSelectDialog<T> setCancelButton(String name, GenericOnItemClickListener<T> listener) {
		this.cancelName = name;
		this.cancelListener = listener;
		return this;
	}

	public SimpleSelectDialog<T> setOkButton(GenericOnItemClickListener<T> listener) {
		this.okListener = listener;
		return this;
	}

	public SimpleSelectDialog<T> setCancelButton(GenericOnItemClickListener<T> listener) {
		this.cancelListener = listener;
		return this;
	}

	public void show() {
		// With no items nothing is shown, so setList must be called before show.
		if (adapter.getCount() == 0) {
			return;
		}

		bottom(dialog, adapter.getCount());

		// Button texts are applied only here, so texts set after show take effect on the next
		// show.
		if (okName != null) {
			okButton.setText(okName);
		}
		if (cancelName != null) {
			cancelButton.setText(cancelName);
		}

		// The listeners are rebuilt on each show and read okListener, cancelListener and position
		// when clicked, so later setter calls still take effect.
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (okListener != null) {
					// If no row was tapped and setPosition was never called, this reports row 0.
					okListener.onItemClick(position, adapter.getItem(position));
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (cancelListener != null) {
					cancelListener.onItemClick(-1, null);
				}
			}
		});

		dialog.show();
	}
	
	public SimpleSelectDialog<T> setTitle(String title){
		this.title = title;
		// Unlike the button texts, the title is written to the view at once.
		tvTitle.setText(this.title);
		return this;
	}
	
	/**
	 * This should index an existing row, since OK passes it to adapter.getItem.
	 */
	public SimpleSelectDialog<T> setPosition(int position){
		this.position = position;
		this.adapter.setPosition(position);
		adapter.notifyDataSetChanged();
		return this;
	}
	
	/**
	 * Caches a row's views in its tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView img;
		TextView name;
	}
	
	public class SelectAdapter<L> extends GenericBaseAdapter<L> {

		private Activity activity;
		private int curPosition = 0;
		public SelectAdapter(Activity activity) {
			this.activity = activity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder managerViewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.listitem_simple_select, parent, false);
				managerViewHolder = new ViewHolder();
				managerViewHolder.name = (TextView) convertView.findViewById(R.id.dialog_select_direct_item_name_tv);
				managerViewHolder.img = (ImageView) convertView.findViewById(R.id.dialog_select_direct_item_img);
				convertView.setTag(managerViewHolder);
			} else {
				managerViewHolder = (ViewHolder) convertView.getTag();
			}
			Object item = list.get(position);
			// Only the row whose index equals curPosition shows the image. Setting GONE on the
			// other rows also clears a mark left on a recycled view.
			if(position == curPosition){
				managerViewHolder.img.setVisibility(View.VISIBLE);
			}else{
				managerViewHolder.img.setVisibility(View.GONE);				
			}
			// The row text comes from the item's toString, so a null item throws here.
			managerViewHolder.name.setText(item.toString());
			return convertView;
		}
		public void setPosition(int position){
			this.curPosition = position;
		}
	}

	private static void bottom(Dialog dialog, int count) {
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		// The height is a fixed 400 dp whatever the item count. The width fills the screen and the
		// window sits at the bottom.
		params.height = Globals.dpToPx(400.0);
		params.gravity = Gravity.BOTTOM;
		params.windowAnimations = R.style.bottomAnimation;
		window.setAttributes(params);
	}
}
