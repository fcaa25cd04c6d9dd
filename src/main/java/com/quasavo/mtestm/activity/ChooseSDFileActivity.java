/*
 * Browses folders and files on storage through the view model and hands a chosen file to the
 * import screen. showItems rebuilds the row maps and the action bar for each listing. Tapping a
 * folder lets the view model descend by index, and tapping a file starts ImportMainActivity with
 * that file under "ARG_IMPORTED_FILE". The back key and the left label return to the parent folder
 * until the root is reached, and cancel ends with RESULT_CANCELED.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.SDFile;
import com.quasavo.mtestm.viewinterface.IChooseSDFileView;
import com.quasavo.mtestm.viewmodel.ChooseSDFileViewModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ChooseSDFileActivity extends BaseActivity<IChooseSDFileView, ChooseSDFileViewModel> implements IChooseSDFileView {
    final String TAG = this.getClass().getSimpleName();

    /**
     * Row keys are "is_folder", "name", "modified", and "size" for files only. getView casts
     * "name", "modified" and "size" to String, so those values must be strings.
     */
    ArrayList<HashMap<String,Object>>     mItems;
    private SimpleAdapter   mAdapter;

    ListView mMainView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_sdfile);
        ButterKnife.bind(this);
        mMainView = (ListView)findViewById(R.id.list_view_main);
        setModelView(this);

        createActionBar();

        mItems = new ArrayList<HashMap<String,Object>>();

        // The from/to arrays go unused because getView binds the views itself. New rows are
        // inflated from the sdfile row layout.
        mAdapter = new SimpleAdapter(ChooseSDFileActivity.this, mItems,
                R.layout.listitem_choose_folder, new String[]{"name", "modified", "size"},
                new int[]{ R.id.value_title, R.id.value_date, R.id.value_size}){

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = convertView;
                if(view == null)
                {
                    LayoutInflater vi = LayoutInflater.from(ChooseSDFileActivity.this);
                    view = vi.inflate(R.layout.listitem_choose_sdfile, null);
                }

                ImageView icon_folder = (ImageView) view.findViewById(R.id.icon_folder);
                TextView titleView = (TextView) view.findViewById(R.id.value_title);
                TextView dateView = (TextView) view.findViewById(R.id.value_date);
                TextView sizeView = (TextView) view.findViewById(R.id.value_size);

                titleView.setText((String)mItems.get(position).get("name"));
                dateView.setText((String)mItems.get(position).get("modified"));

                // Folders hide the size with INVISIBLE, so rows of both kinds keep the same
                // layout.
                if((Boolean)mItems.get(position).get("is_folder")){
                    icon_folder.setImageResource(R.mipmap.icn_papers_folder);
                    sizeView.setVisibility(View.INVISIBLE);
                }else{
                    icon_folder.setImageResource(getAttrResourceId(R.attr.icn_papers_paper));
                    sizeView.setVisibility(View.VISIBLE);
                    sizeView.setText((String)mItems.get(position).get("size"));
                }

                return view;
            }

        };

        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String folderId = (String)mItems.get(position).get("id");
                Boolean isFolder = (Boolean)mItems.get(position).get("is_folder");

                // Folders are passed to the view model by index. Files start the import screen
                // without finishing this one, so returning from it lands back in the same folder.
                if(isFolder){
                    getViewModel().didSelectItem(position);
                }else{
                    Intent intent = new Intent();
                    intent.setClass(ChooseSDFileActivity.this, ImportMainActivity.class);
                    intent.putExtra("ARG_IMPORTED_FILE", getViewModel().getItem(position));
                    startActivity(intent);
                }



            }
        });
    }

    /**
     * Called again from each showItems, so the title and left label always match the folder being
     * listed.
     */
    public void createActionBar(){

        createCustomNavigationBar(R.layout.actionbar_choose_folder);
        ActionBar actionBar = actionBar();
        TextView leftTouchArea = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        getViewModel().currentFolder();
        SDFile parentFolder = getViewModel().parentFolder();
        TextView naviagationTitle = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_titleview);

        ViewGroup.LayoutParams params = naviagationTitle.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The title is as wide as the screen minus 200 dp converted to pixels, which leaves room
        // for the left and cancel areas.
        params.width = size.x - Globals.dpToPx(200);
        naviagationTitle.setLayoutParams(params);
        naviagationTitle.setText(getViewModel().currentFolderName());


        // A null parent marks the top folder, so the left label is hidden there.
        if(parentFolder == null){
            leftTouchArea.setVisibility(View.INVISIBLE);
        }else{
            leftTouchArea.setVisibility(View.VISIBLE);
            leftTouchArea.setText(" " + getViewModel().parentFolderName());
            leftTouchArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewModel().backToParent();
                }
            });
        }

        TextView btn_cancel = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        });

        actionBar.show();
    }

    @Override
    public Class<ChooseSDFileViewModel> getViewModelClass() {
        return ChooseSDFileViewModel.class;
    }

    @Override
    public void showItems(SDFile[] files) {

        createActionBar();

        mItems.clear();

        DateFormat.getDateInstance();
        // A null array produces an empty list, and notifyDataSetChanged still clears the screen.
        for(int i=0; files!=null && i<files.length; i++){
            HashMap<String,Object> map = new HashMap<String,Object>();
            SDFile item = files[i];
            map.put("is_folder", new Boolean(item.isFolder()));
            map.put("name", item.name());
            map.put("modified", item.modified());
            if(!item.isFolder()){
                map.put("size", item.size());
            }

            mItems.add(map);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {

        // At the root the back key closes the screen; otherwise it moves up one folder.
        if(getViewModel().isRoot())
        {
            super.onBackPressed();
        }else{
            getViewModel().backToParent();
        }

    }






}
