/*
 * Lists payment records, each row showing a summary, creation time, payment method name and
 * amount. setItems replaces the rows with a fresh list holding the given records, addItems appends
 * more, and both refresh the view. Depending on Globals.isMTestMCN(), the amount is either
 * formatted from a whole number divided by 100 or taken as already localized text.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.PayDetail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PayDetailAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;

	/**
	 * Null until the first setItems or addItems call; getCount treats that state as empty.
	 */
	ArrayList<PayDetail> mItems;

	public PayDetailAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	public void setItems(ArrayList<PayDetail> payDetailArray) {
		// Copies the references into a new list, so later changes to the caller's list do not
		// alter the rows; null input leaves zero rows.
		ArrayList<PayDetail> pdNewArray = new ArrayList<PayDetail>();

		if (payDetailArray != null) {
			for (int i = 0; i < payDetailArray.size(); i++) {
				PayDetail pdNew = payDetailArray.get(i);

				pdNewArray.add(pdNew);
			}
		}
		mItems = pdNewArray;

		notifyDataSetChanged();
	}

	public void addItems(PayDetail[] payDetails) {
		if (payDetails == null) {
			return;
		}

		// Lets addItems be the first call, before any setItems.
		if (mItems == null) {
			mItems = new ArrayList<PayDetail>();
		}

		for (int i = 0; i < payDetails.length; i++) {
			mItems.add(payDetails[i]);
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (mItems == null)
			return 0;
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.listitem_pay_detail,
					parent, false);
			
			holder.mSummary = (TextView) convertView
					.findViewById(R.id.tv_summary);
			holder.mPayMethod = (TextView) convertView
					.findViewById(R.id.tv_pay_method);
			holder.mCreated = (TextView) convertView
					.findViewById(R.id.tv_created);
			holder.mAmount = (TextView) convertView
					.findViewById(R.id.tv_amount);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mSummary.setText(mItems.get(position).summary());
		
		// A new formatter is built for each row, using the default locale, with year-month-day
		// followed by 24-hour hours and minutes.
		SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		holder.mCreated.setText(formatTime.format(mItems.get(position).created()));
		
		int payMethod = mItems.get(position).payMethod();
		String payMethodString = "";
		// Codes 1 to 4 each pick a string from the application context; any other code leaves the
		// method column blank.
		switch (payMethod) {
		case 1:
			payMethodString = MTestMApplication.sContext.getString(R.string.pay_method_alipay);
			break;
		case 2:
			payMethodString = MTestMApplication.sContext.getString(R.string.pay_method_weixin);
			break;
		case 3:
			payMethodString = MTestMApplication.sContext.getString(R.string.pay_method_apple);
			break;
		case 4:
			payMethodString = MTestMApplication.sContext.getString(R.string.pay_method_google);
			break;
			
		default:
			break;
		}
		
		holder.mPayMethod.setText(payMethodString);
		
		String amountString = "";
		if (Globals.isMTestMCN()) {
			// Divides by 100.00 and keeps two decimals in US format, so 1234 shows as "12.34" and
			// 5 as "0.05".
			amountString = String.format(Locale.US, "%.2f", mItems.get(position).amount()/100.00);
		} else {
			amountString = mItems.get(position).localizedAmount();
		}
		holder.mAmount.setText(amountString);
		
		return convertView;
	}

	public class ViewHolder {
		TextView mSummary;
		TextView mCreated;
		TextView mPayMethod;
		TextView mAmount;
	}
}
