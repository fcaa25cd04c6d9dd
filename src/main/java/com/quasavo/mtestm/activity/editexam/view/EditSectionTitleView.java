/*
 * Edits a section's title: reloadData copies the item's title into the field, and willDisappear
 * writes the typed text back only when it differs from the stored title.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.quasavo.mtestm.R;

public class EditSectionTitleView<T extends IEditQuestionView> extends BaseEditQuestionView<T> {
    final static String TAG = "EditSectionTitleView";
    private EditText mETTitle;

    public EditSectionTitleView(Context context, int viewType, T qInterface) {
        super(context, viewType, qInterface);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mETTitle = (EditText) inflater.inflate(R.layout.listitem_edit_section_title, this).findViewById(R.id.et_section_title);
    }

    @Override
    public void reloadData() {
        mETTitle.setText(mItem.sectionTitle());
    }

    @Override
    public void willDisappear() {
        String orgTitle = mItem.sectionTitle();
        String title = mETTitle.getText().toString();

        // Skips the write when the text is unchanged, so a section whose title was not edited is
        // not touched.
        if (!orgTitle.equals(title)) {
            mItem.setSectionTitle(title);
        }
    }
}
