/*
 * Shows a list of properties, each with an editable field, and reports every text change made by
 * the user, with the property's id, to the owner. Each inflated row gets one text watcher that
 * reads the holder's current property when it fires, so it follows the row through recycling.
 * getView clears that property, loads the new title, hint, input type and value, and only then
 * sets the property again, so text loaded during binding is not reported.
 */
package com.quasavo.mtestm.adapter.editexam;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.MTOProperty;

import java.util.ArrayList;

/**
 * One editable row per property: its title and a field with its value. Every edit is passed to
 * the callback with the property's id; "integer" properties take digits only.
 */
public class EditPropertyAdapter extends BaseAdapter {

    public interface EditPropertyAdapterCallBack {
        /**
         * Receives the property's id from propertyId(), paired with the full new text.
         */
        void propertyValueChanged(String propertyName, String value);
    }

    private LayoutInflater mInflater;
    EditPropertyAdapterCallBack mCallBack;
    /**
     * Starts empty so the list can be drawn before any setItems call.
     */
    ArrayList<MTOProperty> mItems = new ArrayList<MTOProperty>();

    public EditPropertyAdapter(Context context, EditPropertyAdapterCallBack callBack) {
        mCallBack = callBack;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list; edits are not written into it here but passed only through the
     * callback.
     */
    public void setItems(ArrayList<MTOProperty> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return mItems == null ? 0 : mItems.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_edit_property, parent, false);
            holder.titleTV = (TextView) convertView.findViewById(R.id.value_title);
            holder.valueET = (EditText) convertView.findViewById(R.id.edit_value);
            // Added once per inflated row; adding it on every bind would stack watchers on
            // recycled fields.
            holder.valueET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Null while the row is being bound, so only the user's edits are reported.
                    if (holder.property != null) {
                        mCallBack.propertyValueChanged(holder.property.propertyId(), s.toString());
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MTOProperty property = mItems.get(position);
        holder.property = null;
        holder.titleTV.setText(property.title());
        holder.valueET.setHint(property.placeholder());
        // An exact "integer" type switches to the numeric keyboard; any other type, null included,
        // gives plain text.
        holder.valueET.setInputType("integer".equals(property.type()) ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        // Runs while holder.property is null, so the watcher ignores this text.
        holder.valueET.setText(property.value());
        // Set last, so later edits in this recycled field report this property and not the one
        // shown there before.
        holder.property = property;
        return convertView;
    }

    public class ViewHolder {
        TextView titleTV;
        EditText valueET;
        MTOProperty property;
    }
}
