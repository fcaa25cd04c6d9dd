/*
 * Lets the user browse exam folders and exams supplied by the view model, pick one entry and
 * return it through the result intent. showItems turns an MTOFolderItem array into row maps, and
 * getView draws folder and exam rows differently and highlights the view model's selected index.
 * Row taps go to didSelectItem and then redraw the list. The choose button fills different result
 * extras depending on which mode flag the view model reports. The back key and the left label step
 * to the parent folder until the root is reached.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamFolder;
import com.quasavo.mtestm.common.MTOFolderItem;
import com.quasavo.mtestm.model.Folder;
import com.quasavo.mtestm.viewinterface.IChooseFolderView;
import com.quasavo.mtestm.viewmodel.ChooseFolderViewModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ChooseFolderActivity extends BaseActivity<IChooseFolderView, ChooseFolderViewModel> implements IChooseFolderView {
    final String TAG = this.getClass().getSimpleName();

    /**
     * Every row has "is_folder", "id", "title" and "date". Exam rows also have "author", "count"
     * (String) and "status" (Integer), which getView reads only for non-folder rows.
     */
    ArrayList<HashMap<String,Object>>     mItems;
    private SimpleAdapter   mAdapter;

    ListView mMainView;
    Button mChooseButton;


    /**
     * Keys the caller reads from the result intent. Which of them are present depends on the view
     * model's mode when the choose button is pressed.
     */
    public static final String ARG_EXAMID = "ARG_EXAMID";
    public static final String ARG_EXAMTITLE = "ARG_EXAMTITLE";
    public static final String ARG_FOLDER = "ARG_FOLDER";
    public static final String ARG_MAX_SCORE = "ARG_MAX_SCORE";
    public static final String ARG_DESC = "ARG_DESC";
    public static final String ARG_DURATION = "ARG_DURATION";
    public static final String ARG_COUNT = "ARG_COUNT";
    public static final String ARG_STORAGE = "ARG_STORAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_folder);
        ButterKnife.bind(this);
        mMainView = (ListView)findViewById(R.id.list_view_main);
        mChooseButton = (Button)findViewById(R.id.button_choose);
        setModelView(this);

        createActionBar();



        // In save mode the button reads "save"; otherwise it keeps the layout's own text.
        if(getViewModel().wouldSave()){
            mChooseButton.setText(getString(R.string.save));
        }

        mItems = new ArrayList<HashMap<String,Object>>();

        // The from/to arrays are not used for binding, because the overridden getView fills every
        // view itself.
        mAdapter = new SimpleAdapter(ChooseFolderActivity.this, mItems,
                R.layout.listitem_choose_folder, new String[]{"title", "status", "count", "date", "author"},
                new int[]{ R.id.value_title, R.id.value_status, R.id.value_count, R.id.value_date, R.id.value_author}){

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = convertView;
                if(view == null)
                {
                    LayoutInflater vi = LayoutInflater.from(ChooseFolderActivity.this);
                    view = vi.inflate(R.layout.listitem_choose_folder, null);
                }

                ImageView icon_folder = (ImageView) view.findViewById(R.id.icon_folder);
                TextView titleView = (TextView) view.findViewById(R.id.value_title);
                TextView dateView = (TextView) view.findViewById(R.id.value_date);
                TextView statusView = (TextView) view.findViewById(R.id.value_status);
                TextView authorView = (TextView) view.findViewById(R.id.value_author);
                TextView countView = (TextView) view.findViewById(R.id.value_count);

                titleView.setText((String)mItems.get(position).get("title"));
                dateView.setText((String)mItems.get(position).get("date"));

                // Folder rows hide author, count and status with INVISIBLE, so rows keep the same
                // layout as exam rows.
                if((Boolean)mItems.get(position).get("is_folder")){
                    icon_folder.setImageResource(R.mipmap.icn_papers_folder);
                    authorView.setVisibility(View.INVISIBLE);
                    countView.setVisibility(View.INVISIBLE);
                    statusView.setVisibility(View.INVISIBLE);

                }else{
                    icon_folder.setImageResource(getAttrResourceId(R.attr.icn_papers_paper));
                    authorView.setVisibility(View.VISIBLE);
                    countView.setVisibility(View.VISIBLE);
                    statusView.setVisibility(View.VISIBLE);
                    authorView.setText((String)mItems.get(position).get("author"));
                    countView.setText((String)mItems.get(position).get("count"));
                    // status 2: exam has been uploaded
                    if((Integer)mItems.get(position).get("status") == MTOExam.MTExamStatus_Uploaded){
                        statusView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_uploaded, 0, 0, 0);
                    }else{
                        statusView.setVisibility(View.INVISIBLE);
                    }
                }
                // Recycled rows are recoloured in both branches, so only the selected index is
                // highlighted. Drawing the selected row is also what re-enables the choose button
                // after showItems disabled it in my-exams mode.
                if(position == getViewModel().getSelectedIndex()){
                    view.setBackgroundColor(getAttrColor(R.attr.profile_section_bg));
                    mChooseButton.setEnabled(true);
                }else{
                    view.setBackgroundColor(getAttrColor(R.attr.profile_bg));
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

                getViewModel().didSelectItem(position);
                // The redraw moves the highlight to the new selection and, through getView,
                // enables the choose button.
                mAdapter.notifyDataSetChanged();
            }
        });


        mChooseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In the three exam-picking modes, a press with no selection (index below 0) does
                // nothing. The default mode returns even with nothing selected.
                if(getViewModel().myExamsOnly() || getViewModel().mMyExamsAndPublic() || getViewModel().mServerExamsOnly()){
                    if(getViewModel().getSelectedIndex() < 0){
                        return;
                    }
                }

                // setResult gets the launching intent before the extras are added. Since the same
                // object is kept, the extras below still reach the caller.
                Intent intent = getIntent();
                setResult(RESULT_OK, intent);

                // Extras per mode. My exams sends folder, id and title. Mine-and-public adds max
                // score, description and duration but no folder. Server adds count and storage on
                // top of that. The default mode sends only the folder and exam id.
                if(getViewModel().myExamsOnly()){
                    intent.putExtra(ARG_FOLDER, getViewModel().currentFolder());
                    intent.putExtra(ARG_EXAMID, getViewModel().getSelectedExamId());
                    intent.putExtra(ARG_EXAMTITLE, getViewModel().getSelectedExamTitle());
                }else if(getViewModel().mMyExamsAndPublic()){
                    intent.putExtra(ARG_EXAMID, getViewModel().getSelectedExamId());
                    intent.putExtra(ARG_EXAMTITLE, getViewModel().getSelectedExamTitle());
                    intent.putExtra(ARG_MAX_SCORE, getViewModel().getMaxScore());
                    intent.putExtra(ARG_DESC, getViewModel().getDesc());
                    intent.putExtra(ARG_DURATION, getViewModel().getDuration());
                }else if(getViewModel().mServerExamsOnly()){
                    intent.putExtra(ARG_EXAMID, getViewModel().getSelectedExamId());
                    intent.putExtra(ARG_EXAMTITLE, getViewModel().getSelectedExamTitle());
                    intent.putExtra(ARG_MAX_SCORE, getViewModel().getMaxScore());
                    intent.putExtra(ARG_DESC, getViewModel().getDesc());
                    intent.putExtra(ARG_DURATION, getViewModel().getDuration());
                    intent.putExtra(ARG_COUNT, getViewModel().getCount());
                    intent.putExtra(ARG_STORAGE, getViewModel().getStorage());
                }else{
                    intent.putExtra(ARG_FOLDER, getViewModel().currentFolder());
                    intent.putExtra(ARG_EXAMID, getViewModel().getSelectedExamId());
                }

                finish();
            }
        });
    }

    /**
     * Rebuilt on every showItems. The title shows the current folder's name, so currentFolder must
     * not be null. The left label names the parent folder and is hidden when there is no parent.
     */
    public void createActionBar(){

        createCustomNavigationBar(R.layout.actionbar_choose_folder);
        ActionBar actionBar = actionBar();
        TextView leftTouchArea = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        Folder currentFolder = getViewModel().currentFolder();
        Folder parentFolder = getViewModel().parentFolder();
        TextView naviagationTitle = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_titleview);
        naviagationTitle.setText(currentFolder.name());

        if(parentFolder == null){
            leftTouchArea.setVisibility(View.INVISIBLE);
        }else{
            leftTouchArea.setVisibility(View.VISIBLE);
            leftTouchArea.setText(parentFolder.name());
            leftTouchArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewModel().backToParent();
                }
            });
        }

        // Cancel always ends the activity with RESULT_CANCELED, whatever the current folder or
        // selection.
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
    public Class<ChooseFolderViewModel> getViewModelClass() {
        return ChooseFolderViewModel.class;
    }

    @Override
    public void showItems(MTOFolderItem[] mtoExamFolder) {

        createActionBar();

        mItems.clear();

        // In my-exams mode the button starts disabled on every listing and is enabled again only
        // when getView draws the selected row.
        if(getViewModel().myExamsOnly()) {
            mChooseButton.setEnabled(false);
        }
        // Dates are shown date-only, in the device's default locale format.
        DateFormat df = DateFormat.getDateInstance();
        for(int i=0; mtoExamFolder!=null && i<mtoExamFolder.length; i++){
            HashMap<String,Object> map = new HashMap<String,Object>();
            MTOFolderItem item = mtoExamFolder[i];
            map.put("is_folder", new Boolean(item.getIsFolder()));
            if(item.getIsFolder()){
                MTOExamFolder folder = mtoExamFolder[i].getExamFolder();
                map.put("id", folder.Id());
                map.put("title", folder.name());
                map.put("date", df.format(folder.modified()));
            }else {
                MTOExam exam = mtoExamFolder[i].getExam();
                map.put("id", exam.Id());
                map.put("title", exam.titleAndVersion());
                map.put("date", df.format(exam.modified()));
                map.put("author", exam.author());
                // Locale.US keeps the question count in ASCII digits whatever the device locale,
                // for example 25 becomes "25".
                map.put("count", String.format(Locale.US,"%d", exam.questionsCount()));
                map.put("status", new Integer(exam.status()));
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
