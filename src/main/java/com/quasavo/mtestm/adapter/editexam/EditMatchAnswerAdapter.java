/*
 * Builds, from the option labels, the current answers and the match labels, an int array with one
 * entry per option, and lets the user change each entry through a spinner in that option's row.
 * The constructor turns each answer label into a spinner index, with index 0 a blank label meaning
 * no match. The spinners then write their selected index straight back into that array, which
 * getResponses hands out, so the caller reads the edits after the user is done.
 */
package com.quasavo.mtestm.adapter.editexam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.quasavo.mtestm.R;

/**
 * One row per option of a matching question: the option's label and a spinner to pick the
 * matching item (or none). getResponses gives, per option, the 1-based number of the match, 0 for
 * none.
 */
public class EditMatchAnswerAdapter extends BaseAdapter {

    private Context mContext;
    private String[] mOptions;
    /**
     * Blank at index 0 and matches[j] at index j + 1, so a spinner position is the response value
     * itself.
     */
    private String[] mSpinnerLabels;
    /**
     * One entry per option; 0 means no match.
     */
    private int[] mResponses;

    /**
     * answers holds, per option, the label of its current match, "" for none.
     */
    public EditMatchAnswerAdapter(Context context, String[] options, String[] answers, String[] matches) {
        mContext = context;
        mOptions = options;
        // Room for the leading blank label plus every match label.
        mSpinnerLabels = new String[matches.length + 1];
        mSpinnerLabels[0] = "";
        System.arraycopy(matches, 0, mSpinnerLabels, 1, matches.length);
        mResponses = new int[options.length];
        // Bounded by both arrays, so options beyond answers.length start at 0.
        for (int i = 0; i < options.length && i < answers.length; i++) {
            for (int j = 0; j < matches.length; j++) {
                // An empty answer never matches; with duplicate labels the first wins, e.g.
                // matches {"A", "B", "C"} and answer "B" give 2, the "B" position in the spinner.
                if (answers[i].length() > 0 && answers[i].equals(matches[j])) {
                    mResponses[i] = j + 1;
                    break;
                }
            }
        }
    }

    /**
     * Hands out the live array that the spinners write into, not a copy.
     */
    public int[] getResponses() {
        return mResponses;
    }

    @Override
    public int getCount() {
        return mOptions.length;
    }

    @Override
    public Object getItem(int position) {
        return mOptions[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_edit_match_option, parent, false);
            holder.optionTV = (TextView) convertView.findViewById(R.id.value_option);
            holder.matchSpinner = (Spinner) convertView.findViewById(R.id.spinner_match);
            // Every spinner uses the same labels, so its adapter is built once per inflated row
            // and kept when the row is recycled.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, mSpinnerLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.matchSpinner.setAdapter(adapter);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.optionTV.setText(mOptions[position]);
        // The old listener is removed first, so the selection made for this option is never
        // written into the option a recycled row showed before.
        holder.matchSpinner.setOnItemSelectedListener(null);
        // The stored response is the spinner position, shown without animation.
        holder.matchSpinner.setSelection(mResponses[position], false);
        holder.matchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the position directly: 0 for the blank label, j + 1 for matches[j].
                mResponses[position] = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        return convertView;
    }

    public class ViewHolder {
        TextView optionTV;
        Spinner matchSpinner;
    }
}
