/*
 * Lists folders and exams for bulk selection and lets the user delete or move the selected items.
 * LocalExamBSelectViewModel keeps the selection by list position and sends rows through showItems,
 * which rebuilds mItems as one map per row. The adapter reads those maps and asks the view model
 * for each row's checked state. Delete asks the user to confirm first; move first gets a
 * destination from ChooseFolderActivity and acts in onActivityResult. Both call the view model and
 * then post MainListener's update callback, and moveSelectedSuccess leaves the page the way back
 * does.
 */
package com.quasavo.mtestm.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamFolder;
import com.quasavo.mtestm.common.MTOFolderItem;
import com.quasavo.mtestm.model.Folder;
import com.quasavo.mtestm.viewinterface.ILocalExamBSelectView;
import com.quasavo.mtestm.viewmodel.LocalExamBSelectViewModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

// Local Exams page (bulk select)
// showing folders and exams
public class LocalExamBSelectActivity extends BaseActivity<ILocalExamBSelectView, LocalExamBSelectViewModel>
        implements ILocalExamBSelectView  {

    //-----------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------

    final String TAG = getClass().getSimpleName();
    /**
     * This request code links the ChooseFolderActivity result to a move in onActivityResult.
     */
    static final int REQUEST_CHOOSE_FOLDER = 1001;

    //-----------------------------------------------------------------------
    // Data Members
    //-----------------------------------------------------------------------

    private SimpleAdapter mAdapter = null;
    ListView mMainView;
    Button mMoveButton;
    Button mDeleteButton;

    /**
     * The adapter and showItems share this list. Each map holds id, title, date and is_folder;
     * exam rows also hold author, count and status.
     */
    ArrayList<HashMap<String, Object>> mItems;

    //-----------------------------------------------------------------------
    // Overrides
    //-----------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_exam_bselect);
        ButterKnife.bind(this);

        // Find Views
        mMainView = (ListView) findViewById(R.id.list_view_main);
        mMoveButton = (Button)findViewById(R.id.button_move);
        mDeleteButton = (Button)findViewById(R.id.button_delete);

        // Navigation bar
        createNavigationBar(R.layout.actionbar_local_exam_bselect, R.id.navigation_titleview,
                R.id.navigation_select_all, R.id.navigation_cancel, getString(R.string.bulk_select));
        // The left bar button selects every row. The selection lives in the view model, so the
        // adapter is refreshed to rebind each checkbox from getSelected.
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().selectAll();
                mAdapter.notifyDataSetChanged();
            }
        });
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setModelView(this);

        // Adapter and models
        mItems = new ArrayList<>();
        // getView below is overridden without calling super, so each row is bound by hand there
        // rather than through the key and id arrays given here.
        mAdapter = new SimpleAdapter(this, mItems,
                R.layout.listitem_local_exam_bselect,
                new String[]{"title", "status", "date", "author"},
                new int[]{R.id.value_title, R.id.value_status, R.id.value_date, R.id.value_author}
        ) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A recycled row is reused when one is passed in. Otherwise the row layout is
                // inflated without a parent.
                if (convertView == null) {
                    convertView = LayoutInflater.from(LocalExamBSelectActivity.this)
                            .inflate(R.layout.listitem_local_exam_bselect,null);
                }

                final ImageView icon = (ImageView)convertView.findViewById(R.id.icon_folder);
                final CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
                final TextView title = (TextView)convertView.findViewById(R.id.value_title);
                final TextView date = (TextView)convertView.findViewById(R.id.value_date);
                final TextView status = (TextView)convertView.findViewById(R.id.value_status);
                final TextView author = (TextView)convertView.findViewById(R.id.value_author);

                // The selection is tracked by position in the view model. A recycled checkbox is
                // therefore reset here, and its listener is replaced so a click passes this row's
                // position to setSelected, not the position the view showed before.
                checkBox.setChecked(getViewModel().getSelected(position));
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getViewModel().setSelected(position);
                    }
                });
                title.setText((String)mItems.get(position).get("title"));
                date.setText((String)mItems.get(position).get("date"));
                // Every row map must hold is_folder, because a missing value would throw when
                // unboxed. Folders hide author and status and get a bold title; exams show both.
                boolean isFolder = (boolean)(mItems.get(position).get("is_folder"));
                if (isFolder) {
                    icon.setImageResource(R.mipmap.icn_papers_folder);
                    author.setVisibility(View.INVISIBLE);
                    status.setVisibility(View.INVISIBLE);
                    title.getPaint().setFakeBoldText(true);
                } else {
                    icon.setImageResource(getAttrResourceId(R.attr.icn_papers_paper));
                    author.setVisibility(View.VISIBLE);
                    status.setVisibility(View.VISIBLE);
                    title.getPaint().setFakeBoldText(false);
                    author.setText((String)mItems.get(position).get("author"));

                    // Status image to the left of the text; status 2 means uploaded.
                    int statusType = (int)mItems.get(position).get("status");
                    // Any other status hides the status text completely.
                    if (statusType == MTOExam.MTExamStatus_Uploaded) {
                        status.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_uploaded, 0, 0, 0);
                    } else {
                        status.setVisibility(View.INVISIBLE);
                    }
                }
                return convertView;
            }
        };
        mMainView.setAdapter(mAdapter);

        // Tapping on the folder/paper item
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String itemId = (String)mItems.get(position).get("id");
                // Tapping on an item in the list of either folder or paper will do nothing in a multiselection mode.
            }
        });

        // Bottom buttons
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both bottom buttons refuse to act on an empty selection and show the
                // select_folders_exams_first message instead.
                if (getViewModel().getSelectedCount() == 0) {
                    alertMessage(getString(R.string.select_folders_exams_first));
                    return;
                }
                // Nothing is deleted unless the user presses yes in the confirmation. The update
                // callback follows deleteSelected in the same handler.
                alertMessage(getString(R.string.really_delete_folders_exams),
                        getString(R.string.yes), getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getViewModel().deleteSelected();
                                MainListener.getInstance().postExamOrFolderUpdatedCallback();
                            }
                        });
            }
        });
        mMoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getViewModel().getSelectedCount() == 0) {
                    alertMessage(getString(R.string.select_folders_exams_first));
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(LocalExamBSelectActivity.this, ChooseFolderActivity.class);
                // The chooser receives ARG_CHOOSE_FOLDER_ONLY set to true. Its answer arrives in
                // onActivityResult under REQUEST_CHOOSE_FOLDER.
                intent.putExtra("ARG_CHOOSE_FOLDER_ONLY", true);
                startActivityForResult(intent, REQUEST_CHOOSE_FOLDER);
            }
        });
    }

    //-----------------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Class<LocalExamBSelectViewModel> getViewModelClass() {
        return LocalExamBSelectViewModel.class;
    }

    //-----------------------------------------------------------------------
    // ILocalExamBSelectView Implementations
    //-----------------------------------------------------------------------

    @Override
    public void showItems(MTOFolderItem[] items) {
        // The list is rebuilt from scratch on each call. A null array leaves it empty, and the
        // adapter is notified once at the end.
        mItems.clear();

        // Dates use the default-locale medium date style that DateFormat.getDateInstance returns.
        DateFormat df = DateFormat.getDateInstance();
        for (int i=0; items!=null && i<items.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            MTOFolderItem item = items[i];
            // is_folder is stored for every row because getView unboxes it without a check.
            map.put("is_folder", new Boolean(item.getIsFolder()));
            if (item.getIsFolder()) {
                MTOExamFolder folder = items[i].getExamFolder();
                map.put("id", folder.Id());
                map.put("title", folder.name());
                map.put("date", df.format(folder.modified()));
            } else {
                MTOExam exam = items[i].getExam();
                map.put("id", exam.Id());
                map.put("title", exam.titleAndVersion());
                map.put("date", df.format(exam.modified()));
                map.put("author", exam.author());
                // The question count is formatted with Locale.US, so the digits stay ASCII
                // whatever the device locale.
                map.put("count", String.format(Locale.US, "%d", exam.questionsCount()));
                // status is stored as an Integer and compared in getView with
                // MTOExam.MTExamStatus_Uploaded.
                map.put("status", new Integer(exam.status()));
            }
            mItems.add(map);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer from the folder chooser moves anything. data must then hold a
        // Serializable Folder under ARG_FOLDER, and its id is the destination.
        if (REQUEST_CHOOSE_FOLDER == requestCode && resultCode == Activity.RESULT_OK) {
            Folder destinationFolder = (Folder)data.getExtras().getSerializable("ARG_FOLDER");
            getViewModel().moveSelected(destinationFolder.id());
            MainListener.getInstance().postExamOrFolderUpdatedCallback();
        }
    }

    @Override
    public void moveSelectedSuccess() {
        // Calls the superclass back handling directly, so the page is left just as the back key
        // would leave it.
        super.onBackPressed();
    }
}
