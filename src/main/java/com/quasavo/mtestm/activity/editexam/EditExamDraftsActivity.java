/*
 * Lists saved exam drafts from the view model, one row per draft with its title, modified date and
 * a "new" marker. Tapping a row asks the view model to recover that draft and then opens
 * EditExamActivity. The original exam id is passed along only when it is positive. The list is
 * reloaded on every onResume, so drafts saved in the editor show up when the user returns.
 */
package com.quasavo.mtestm.activity.editexam;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.viewinterface.editexam.IEditExamDraftsView;
import com.quasavo.mtestm.viewmodel.editexam.EditExamDraftsViewModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class EditExamDraftsActivity extends BaseActivity<IEditExamDraftsView, EditExamDraftsViewModel>
        implements IEditExamDraftsView {

    ListView mMainView;
    /**
     * Each row map holds "id", "title", "date", "new" and "original_id"; only the middle three are
     * displayed, and the click handler reads the rest.
     */
    ArrayList<HashMap<String, Object>> mItems;
    SimpleAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_exam);
        ButterKnife.bind(this);

        // List
        mMainView = (ListView) findViewById(R.id.list_view_main);

        // Items
        mItems = new ArrayList<HashMap<String, Object>>();

        // Adapter
        mAdapter = new SimpleAdapter(this, mItems, R.layout.listitem_edit_exam_draft, new String[]{"title", "date", "new"},
                new int[]{R.id.value_title, R.id.value_date, R.id.value_new}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses convertView when available and binds all three text fields directly from
                // mItems at this position.
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(EditExamDraftsActivity.this).
                            inflate(R.layout.listitem_edit_exam_draft, null);
                }
                TextView title = (TextView) view.findViewById(R.id.value_title);
                TextView date = (TextView) view.findViewById(R.id.value_date);
                TextView newFlag = (TextView) view.findViewById(R.id.value_new);

                title.setText((String) mItems.get(position).get("title"));
                date.setText((String) mItems.get(position).get("date"));
                newFlag.setText((String) mItems.get(position).get("new"));

                return view;
            }
        };
        mMainView.setAdapter(mAdapter);

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, 0, getString(R.string.recent_edit_exam_drafts));

        setNavigationLeftBarButton(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes mItems directly, so mItems must match what the adapter
                // shows.
                String examId = (String) mItems.get(position).get("id");
                String originalExamId = (String) mItems.get(position).get("original_id");
                String newFlag = (String) mItems.get(position).get("new");
                // The draft is recovered in the view model before the editor starts.
                getViewModel().recoverDraftEditExam(examId);
                Intent intent = new Intent();
                intent.setClass(EditExamDraftsActivity.this, EditExamActivity.class);
                // Zero or a negative value means the draft has no original exam, so no ARG_EXAM_ID
                // extra is sent; for example "42" is passed but "0" is not.
                if (Integer.parseInt(originalExamId) > 0) {
                    intent.putExtra(EditExamActivity.ARG_EXAM_ID, originalExamId);
                }
                startActivity(intent);
            }
        });

        setModelView(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getViewModel().reloadData();
    }

    @Override
    public Class<EditExamDraftsViewModel> getViewModelClass() {
        return EditExamDraftsViewModel.class;
    }

    @Override
    public void showExams(MTOExam[] exams) {
        // Rebuilds the rows from scratch; a null array produces an empty list.
        mItems.clear();
        DateFormat formatter = DateFormat.getDateInstance();
        for (int i = 0; exams != null && i < exams.length; i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            MTOExam exam = exams[i];
            item.put("id", exam.Id());
            String title = exam.title();
            // A blank or whitespace-only title is replaced by a bracketed placeholder.
            if (title.trim().length() == 0) {
                title = getString(R.string.no_title_with_brackets);
            }
            item.put("title", title);
            // Formats the modified time as a date in the default locale's date style.
            item.put("date", formatter.format(exam.modified()));
            // The new flag and the original id are looked up by index i, so the view model's
            // per-draft data must follow the same order as the exams array.
            item.put("new", getViewModel().isNew(i) ? getString(R.string.value_new) : "");
            item.put("original_id", getViewModel().getOriginalExamId(i));
            mItems.add(item);
        }
        mAdapter.notifyDataSetChanged();
    }
}
