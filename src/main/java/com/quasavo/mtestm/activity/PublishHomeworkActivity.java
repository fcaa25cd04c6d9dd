/*
 * Builds the screen where a homework is set up and published, backed by PublishHomeworkViewModel.
 * onCreate looks up every view, fills the title, description and score fields from the view model,
 * and wires listeners. Checkboxes and the two app-switch spinners write to the view model as soon
 * as they change. The text fields and the other three spinners are copied only when the publish
 * button is pressed, just before publishHomework is called. setGroup fills the group list.
 * setSwitch receives each group toggle from the adapter, and publishSuccess confirms success and
 * closes the screen.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.PublishHomeworkAdapter;
import com.quasavo.mtestm.model.ChooseGroup;
import com.quasavo.mtestm.view.TimeSelector;
import com.quasavo.mtestm.viewinterface.IPublishHomeworkView;
import com.quasavo.mtestm.viewmodel.PublishHomeworkViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PublishHomeworkActivity extends BaseActivity<IPublishHomeworkView, PublishHomeworkViewModel> implements IPublishHomeworkView, PublishHomeworkAdapter.MyCallBack{

    /**
     * Passed to setResult only when the user presses OK in the success dialog, so the caller sees
     * this code only after a homework was published.
     */
    public static final int RESULT_CODE = 1;

    TextView mPublishTime;

    TextView mDeadlineTime;

    EditText mTitle;

    EditText mDesc;

    TextView mMaxScore;

    EditText mPassScore;

    EditText mDuration;

    Spinner mSpinnerOptionType;

    Spinner mSpinnerRedoMode;

    Spinner mSpinnerSeeResult;

    CheckBox mCBRandomQuestions;

    CheckBox mCBRankExcluded;

    CheckBox mCBHideCorrectAnswer;

    CheckBox mCBRedoCanGiveHint;

    CheckBox mCBCannotQuitHalfway;

    Spinner mSpinnerSwitchAppTimes;

    Spinner mSpinnerOneSwitchDuration;

    View mLayoutOneSwitchDuration;

    ListView listView;

    PublishHomeworkAdapter mAdapter;

    Button mPublish;

    @Override
    public Class<PublishHomeworkViewModel> getViewModelClass() {
        return PublishHomeworkViewModel.class;
    }

    /**
     * Views are looked up first because every later step reads or wires them. setModelView comes
     * last, after all listeners are in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_homework);
        ButterKnife.bind(this);
        mPublishTime = findViewById(R.id.tv_publish_time);
        mDeadlineTime = findViewById(R.id.tv_deadline_time);

        mTitle = findViewById(R.id.edit_title);
        mDesc = findViewById(R.id.edit_desc);
        mMaxScore = findViewById(R.id.max_score_text_view);
        mPassScore = findViewById(R.id.pass_score_text_view);
        mDuration = findViewById(R.id.edit_duration);

        mSpinnerOptionType = findViewById(R.id.spinner_optiontype);
        mSpinnerRedoMode = findViewById(R.id.spinner_redo_mode);
        mSpinnerSeeResult = findViewById(R.id.spinner_see_result);

        mCBRandomQuestions = findViewById(R.id.checkbox_random_questions);
        mCBRankExcluded = findViewById(R.id.checkbox_rank_excluded);
        mCBHideCorrectAnswer = findViewById(R.id.checkbox_hide_correct_answer);
        mCBRedoCanGiveHint = findViewById(R.id.checkbox_redo_can_give_hint);
        mCBCannotQuitHalfway = findViewById(R.id.checkbox_cannot_quit_halfway);

        mSpinnerSwitchAppTimes = findViewById(R.id.spinner_switch_app_times);
        mSpinnerOneSwitchDuration = findViewById(R.id.spinner_one_switch_duration);
        mLayoutOneSwitchDuration = findViewById(R.id.layout_one_switch_duration);

        listView = findViewById(R.id.list_view_main);
        mPublish = findViewById(R.id.btn_publish);

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.assign_homework));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.option_no_type, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerOptionType.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(this, R.array.redo_mode, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerRedoMode.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(this, R.array.option_see_result, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerSeeResult.setAdapter(adapter);

        // Puts the view model's title in the field and moves the cursor to the end of the text.
        // The instanceof check guards the cast, since Selection needs a Spannable.
        mTitle.setText(getViewModel().getTitle());
        CharSequence text = mTitle.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable)text;
            Selection.setSelection(spanText, text.length());
        }
        mDesc.setText(getViewModel().getDesc());
        mMaxScore.setText(getViewModel().getMaxScore());
        // The pass score is a float in the view model but is shown as a whole number. Math.round
        // turns 59.6 into 60, and concatenating with "" makes it a String.
        mPassScore.setText("" + Math.round(getViewModel().getPassScore()));
        mDuration.setText("" + getViewModel().getDuration());

        // Created here but only attached to the list in setGroup, once group data arrives.
        mAdapter = new PublishHomeworkAdapter(this, this);

        mPublishTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current time and the view model's current start date are both handed to the
                // picker.
                Date currentDate = new Date();

                TimeSelector selector = new TimeSelector(PublishHomeworkActivity.this, new TimeSelector.ResultHandler() {
                    @Override
                    public void handle(Date date) {
                        // Picking a date also clears the start-now flag. The label then shows the
                        // view model's formatted start string, not the raw Date.
                        getViewModel().setStarted(date);
                        getViewModel().setStartNow(false);
                        mPublishTime.setText(getViewModel().getStartedStr());
                    }
                }, currentDate, null, getViewModel().started());
                selector.show();
            }
        });

        mDeadlineTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the start picker, this one gets the chosen start date where the start
                // picker gets the current time.
                TimeSelector selector = new TimeSelector(PublishHomeworkActivity.this, new TimeSelector.ResultHandler() {
                    @Override
                    public void handle(Date date) {
                        getViewModel().setEnded(date);
                        mDeadlineTime.setText(getViewModel().getEndedStr());
                    }
                }, getViewModel().started(), null, getViewModel().ended());
                selector.show();
            }
        });

        mPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Title, description and maximum score reach the view model only here, at publish
                // time. Typing alone never updates them.
                getViewModel().setTitle(mTitle.getText().toString());
                getViewModel().setDesc(mDesc.getText().toString());
                getViewModel().setMaxScore(mMaxScore.getText().toString());
                // If either number fails to parse, the click ends silently and nothing is
                // published. An empty or non-numeric pass score or duration, such as "abc",
                // triggers this. The title, description and maximum score set above stay written
                // to the view model.
                try {
                    getViewModel().setPassScore(Float.parseFloat(mPassScore.getText().toString()));
                    getViewModel().setDuration(Integer.parseInt(mDuration.getText().toString()));
                } catch (NumberFormatException e) {
                    return;
                }
                // Raw spinner positions are stored, so the order of the entries in the array
                // resources decides which value each position means.
                getViewModel().setOptionNoType(mSpinnerOptionType.getSelectedItemPosition());
                getViewModel().setRedoMode(mSpinnerRedoMode.getSelectedItemPosition());
                getViewModel().setSeeResult(mSpinnerSeeResult.getSelectedItemPosition());

                getViewModel().publishHomework();
            }
        });

        // Each checkbox pushes its new state to the view model on every change, so no checkbox
        // reading is needed at publish time.
        mCBRandomQuestions.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean check) {
                        getViewModel().setRandomQuestions(check);
                    }
                }
        );

        mCBRankExcluded.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean check) {
                        getViewModel().setRankExcluded(check);
                    }
                }
        );

        mCBHideCorrectAnswer.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean check) {
                        getViewModel().setHideCorrectAnswer(check);
                    }
                }
        );

        mCBRedoCanGiveHint.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean check) {
                        getViewModel().setRedoCanGiveHint(check);
                    }
                }
        );

        mCBCannotQuitHalfway.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean check) {
                        getViewModel().setCannotHalfwayQuit(check);
                    }
                }
        );

        // Entry 0 is the "not required" label and entry i reads as i times. The position therefore
        // equals the switch count, which lets setSelection take maxSwitchAppTimes directly.
        String items[] = new String[11];
        items[0] = getString(R.string.force_hand_in_not_required);
        for (int i = 1; i < 11; ++i)
            items[i] = String.format(Locale.US, getString(R.string.n_times), i);

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerSwitchAppTimes.setAdapter(adapter2);
        mSpinnerSwitchAppTimes.setSelection(getViewModel().maxSwitchAppTimes());
        // The per-switch duration row is shown only while a switch limit above zero is set, and
        // the same check runs again on each selection.
        if (getViewModel().maxSwitchAppTimes() > 0)
            mLayoutOneSwitchDuration.setVisibility(View.VISIBLE);
        else
            mLayoutOneSwitchDuration.setVisibility(View.GONE);

        mSpinnerSwitchAppTimes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected position is stored as the maximum switch count, then the duration
                // row's visibility is updated from the stored value.
                getViewModel().setMaxSwitchAppTimes(position);
                if (getViewModel().maxSwitchAppTimes() > 0)
                    mLayoutOneSwitchDuration.setVisibility(View.VISIBLE);
                else
                    mLayoutOneSwitchDuration.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Entry i shows i + 5 seconds, so the 11 entries cover 5 to 15 seconds.
        String items2[] = new String[11];
        for (int i = 0; i < 11; ++i)
            items2[i] = String.format(Locale.US, getString(R.string.n_secs), i + 5);

        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items2);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerOneSwitchDuration.setAdapter(adapter3);
        // A stored duration outside 5 to 15 falls back to 5. It is then shifted to a spinner
        // position, so 12 selects position 7, and 0 or 20 select position 0.
        int duration = getViewModel().oneSwitchDuration();
        if (duration < 5 || duration > 15)
            duration = 5;
        duration -= 5;
        mSpinnerOneSwitchDuration.setSelection(duration);

        mSpinnerOneSwitchDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reverses the offset used to build the list: position 3 is stored as 8 seconds.
                getViewModel().setOneSwitchDuration(position + 5);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        setModelView(this);
    }

    /**
     * Called by PublishHomeworkAdapter through MyCallBack when a group's switch is toggled. It
     * forwards the row position and the new state to the view model.
     */
    public void setSwitch(int position, boolean state) {
        getViewModel().setIsChoose(position, state);
    }

    /**
     * Replaces the adapter's rows, attaches the adapter to the list, and then resizes the list.
     * The resize must follow setAdapter, because the helper reads the adapter back from the list.
     */
    public void setGroup ( ArrayList<ChooseGroup> data )
    {
        mAdapter.setItems(data);
        listView.setAdapter(mAdapter);
        setListViewHeightBasedOnChildren(listView);
    }

    /**
     * Shows a themed message dialog. Only its OK button sets RESULT_CODE and finishes, so
     * dismissing the dialog another way leaves the screen open.
     */
    public void publishSuccess()
    {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setResult(RESULT_CODE);
                finish();
            }
        };

        // The dialog theme comes from the DialogTheme attribute, resolved through
        // getAttrResourceId and wrapped around this activity's context.
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        alertDialog.setMessage(getString(R.string.homework_released_success));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Ok), okListener);
        alertDialog.show();
    }

    /**
     * Sets the list's height to the sum of all row heights plus the dividers between them, so
     * every row takes space at once. With 3 rows of 100 px and a 2 px divider, the height becomes
     * 300 + 2 × 2 = 304.
     */
    private void setListViewHeightBasedOnChildren( ListView listView )
    {
        PublishHomeworkAdapter listAdapter = (PublishHomeworkAdapter)listView.getAdapter();
        // Returns without change when no adapter is attached yet.
        if ( listAdapter == null ) return;

        int totalHeight = 0;
        int count = listAdapter.getCount();
        for ( int i = 0; i < count; ++i )
        {
            // A null convertView makes the adapter build a fresh row for each position. measure(0,
            // 0) passes UNSPECIFIED for both dimensions, so each row reports its natural height.
            View listItem = listAdapter.getView( i, null, listView );
            listItem.measure( 0, 0 );
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one fewer divider than there are rows, hence getCount() - 1.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
}
