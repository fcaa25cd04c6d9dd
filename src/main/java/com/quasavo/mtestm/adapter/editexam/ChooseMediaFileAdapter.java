/*
 * Shows media files as checkable rows with name, size, date and a preview image, so the user can
 * pick files. The list comes with the constructor and can be swapped via setList, which refreshes
 * the view; getCount reads it directly, so it must not be null. The checkbox drawn on each bind
 * mirrors the item's isSelected flag, and a tap on it only reports the row position to
 * ChooseMediaFileCallBack, so what shows after the next refresh is whatever that flag then holds.
 */
package com.quasavo.mtestm.adapter.editexam;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.MediaFile;

import java.io.File;
import java.util.List;

public class ChooseMediaFileAdapter extends BaseAdapter {
    private List<MediaFile> mList;
    private Context mContext;
    ChooseMediaFileCallBack  mCallBack;
    public ChooseMediaFileAdapter(Context context, List<MediaFile> list, ChooseMediaFileCallBack callBack){
        mList = list;
        mContext = context;
        mCallBack = callBack;
    }

    public void setList(List<MediaFile> items){
        mList = items;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public class ViewHolder{
        TextView mDate;
        TextView mName;
        TextView mSize;
        ImageView mFile;
        CheckBox mCheckBox;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        View view = convertView ;
        if (view == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so layout attributes on the row layout's root element
            // are not applied.
            view = LayoutInflater.from(mContext).inflate(R.layout.listitem_media_file, null);
            holder.mName = (TextView)view.findViewById(R.id.list_item_name);
            holder.mSize = (TextView)view.findViewById(R.id.list_item_size);
            holder.mDate = (TextView)view.findViewById(R.id.list_item_date);
            holder.mCheckBox = (CheckBox) view.findViewById(R.id.cbx_choose_file);
            holder.mFile = (ImageView) view.findViewById(R.id.list_item_img);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The checked state is rebound from the item every time so a recycled row does not keep
        // another file's tick.
        holder.mCheckBox.setChecked(mList.get(position).isSelected);
        // Appending "" turns each field into text even when it is not a String, and a null
        // reference shows as "null".
        holder.mName.setText(mList.get(position).fileName + "");
        holder.mSize.setText(mList.get(position).fileSize + "");
        holder.mDate.setText(mList.get(position).fileDate+"");
        // A new listener is attached on every bind so the captured position matches the row now
        // shown, not the row the view was first created for.
        holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallBack.chooseFile(position);
            }
        });
        // mode 1: image file, shown as a thumbnail; anything else gets the audio icon
        if (mList.get(position).mode==1){
            // Glide loads the local file asynchronously into the row's image view as a thumbnail.
            Glide.with(mContext).load(Uri.fromFile(new File(mList.get(position).filePath))).into(holder.mFile);
        }
        else {
            holder.mFile.setImageResource(R.mipmap.icn_audio_default);
        }
        return view;
    }

    public interface  ChooseMediaFileCallBack {
        public void chooseFile(int position);
    }
}
