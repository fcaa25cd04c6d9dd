/*
 * Browses a tree of exam folders and exams, letting the user open folders and climb back out.
 * showItems turns an MTOFolderItem array into mItems, a list of key-value maps backing a
 * SimpleAdapter whose getView is overridden to bind each row by hand. Tapping a folder row passes
 * its id and name to selectFolder on ChooseExamViewModel. Back moves up to the parent folder, or
 * closes the screen at the root.
 */
package com.quasavo.mtestm.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamFolder;
import com.quasavo.mtestm.common.MTOFolderItem;
import com.quasavo.mtestm.viewinterface.IChooseExamView;
import com.quasavo.mtestm.viewmodel.ChooseExamViewModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ChooseExamActivity extends BaseActivity<IChooseExamView, ChooseExamViewModel> implements IChooseExamView {
    @Override
    public Class<ChooseExamViewModel> getViewModelClass() {
        return ChooseExamViewModel.class;
    }

    ListView mMainView;

    /**
     * Each map holds is_folder, id, title and date for every row, plus author, count and status
     * for exams; getView and the click listener cast these values back.
     */
    ArrayList<HashMap<String, Object>> mItems;
    SimpleAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_exam);
        ButterKnife.bind(this);

        mMainView = (ListView)findViewById(R.id.list_view_main);
        mItems = new ArrayList<>();
        mAdapter = new SimpleAdapter(this, mItems, R.layout.listitem_choose_exam,
                new String[] {"title", "status", "count", "date", "author" },
                new int[] {R.id.value_title, R.id.value_status, R.id.value_count, R.id.value_date, R.id.value_author}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so both branches below set every visibility and the bold
                // flag; otherwise a folder row reused for an exam would keep its hidden fields.
                if (convertView==null)
                    convertView = LayoutInflater.from(ChooseExamActivity.this).inflate(R.layout.listitem_choose_exam, null);

                ImageView imageViewFolder = (ImageView)convertView.findViewById(R.id.icon_folder);
                TextView tvTitle = (TextView)convertView.findViewById(R.id.value_title);
                TextView tvDate = (TextView)convertView.findViewById(R.id.value_date);
                TextView tvStatus = (TextView)convertView.findViewById(R.id.value_status);
                TextView tvAuthor = (TextView)convertView.findViewById(R.id.value_author);
                TextView tvCount = (TextView)convertView.findViewById(R.id.value_count);
                TextView tvExpand = (TextView)convertView.findViewById(R.id.value_expand);
                View viewActionArea = (View)convertView.findViewById(R.id.local_exam_action);
                TextView expandTouchArea1 = (TextView) convertView.findViewById(R.id.expand_touch_area_1);
                TextView expandTouchArea2 = (TextView) convertView.findViewById(R.id.expand_touch_area_2);

                tvTitle.setText((String)mItems.get(position).get("title"));
                tvDate.setText((String)mItems.get(position).get("date"));
                // Unboxing cannot fail here because showItems puts is_folder into every map.
                boolean isFolder = (boolean)mItems.get(position).get("is_folder");
                if (isFolder) {
                    imageViewFolder.setImageResource(R.mipmap.icn_papers_folder);
                    tvAuthor.setVisibility(View.INVISIBLE);
                    tvCount.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.INVISIBLE);
                    tvTitle.getPaint().setFakeBoldText(true);
                } else {
                    imageViewFolder.setImageResource(getAttrResourceId(R.attr.icn_papers_paper));
                    tvTitle.getPaint().setFakeBoldText(false);
                    tvAuthor.setVisibility(View.VISIBLE);
                    tvCount.setVisibility(View.VISIBLE);
                    tvStatus.setVisibility(View.VISIBLE);
                    tvAuthor.setText((String)mItems.get(position).get("author"));
                    tvCount.setText((String)mItems.get(position).get("count"));
                }

                return convertView;

            }
        };

        mMainView.setAdapter(mAdapter);
        // The title is a fixed literal string rather than a resource.
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, "中级班2016");

        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                String paperId = (String)mItems.get(position).get("id");
                boolean isFolder = (boolean)mItems.get(position).get("is_folder");
                // Only folder rows react; tapping an exam row does nothing.
                if (isFolder) {
                    String folderId = (String)mItems.get(position).get("id");
                    String folderName = (String)mItems.get(position).get("title");
                    getViewModel().selectFolder(folderId, folderName);
                }
            }});

       // Attached last, after the adapter and item listener are in place.
       setModelView(this);
    }

    public void createActionBar() {

    }

    @Override
    public void showItems(MTOFolderItem[] items) {
        mItems.clear();

        // Dates are formatted in the default locale's date style.
        DateFormat df = DateFormat.getDateInstance();

        // A null array leaves the list empty after the clear above.
        for (int i = 0; items != null && i < items.length; i++){
            HashMap<String, Object> map = new HashMap<>();

            MTOFolderItem item = items[i];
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
                // Locale.US keeps the digits ASCII on any device locale; for example, 12 questions
                // becomes "12".
                map.put("count", String.format(Locale.US, "%d", exam.questionsCount()));
                map.put("status", new Integer(exam.status()));
            }

            mItems.add(map);
        }

        // A single refresh runs after the whole list has been rebuilt.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // At the root, back closes the screen; below the root, back moves up one folder instead.
        if (getViewModel().isRoot()) {
            finish();
        } else {
            getViewModel().backToParent();
        }
    }
}
