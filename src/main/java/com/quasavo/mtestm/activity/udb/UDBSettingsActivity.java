/*
 * Edits the user question-bank settings: whether wrong answers are added automatically, and two
 * limits on consecutive wrong and correct counts chosen from 1 to 10. Controls start from the view
 * model's MTOUDBParam, and each change is pushed to the view model at once. The back button asks
 * the view model to save, and saveUdbSettingsSuccess closes the screen only after that reports
 * success.
 */
package com.quasavo.mtestm.activity.udb;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.common.MTOUDBParam;
import com.quasavo.mtestm.viewinterface.udb.IUDBSettingsView;
import com.quasavo.mtestm.viewmodel.udb.UDBSettingsViewModel;

public class UDBSettingsActivity extends BaseActivity<IUDBSettingsView, UDBSettingsViewModel>
  implements IUDBSettingsView {

  static final String TAG = "UDBSettingsActivity";

  CheckBox mCBAutoAddWrongs;
  Spinner mSpinnerContWrongTimes;
  Spinner mSpinnerContCorrectTimes;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.udb_activity_settings);
    ButterKnife.bind(this);

    mCBAutoAddWrongs = (CheckBox) findViewById(R.id.checkbox_auto_add_wrongs);
    mSpinnerContWrongTimes = (Spinner) findViewById(R.id.spinner_cont_wrong);
    mSpinnerContCorrectTimes = (Spinner) findViewById(R.id.spinner_cont_correct);

    createNavigationBar(R.layout.actionbar_back_title,
      R.id.navigation_titleview, R.id.navigation_left_touch_area,
      0, getString(R.string.settings));

    // Registers this activity as the view model's view before the settings are read below.
    setModelView(this);

    setNavigationLeftBarButton(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Back does not finish directly. The screen closes only when the view model calls
        // saveUdbSettingsSuccess.
        getViewModel().saveUdbSettings();
      }
    });

    MTOUDBParam udbParam = getViewModel().getUdbParam();

    mCBAutoAddWrongs.setChecked(udbParam.autoAddWrongs());
    mCBAutoAddWrongs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        getViewModel().setAutoAddWrongs(b);
      }
    });

    // limit cont wrong
    Integer[] array_cont_wrong = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    // One adapter over the values 1 to 10 is shared by both spinners.
    ArrayAdapter<Integer> arrayAdapter =
      new ArrayAdapter<Integer>(this,
        android.R.layout.simple_spinner_item,
        array_cont_wrong);

    // dropdownview
    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mSpinnerContWrongTimes.setAdapter(arrayAdapter);
    // Index 1, which holds the value 2, is the fallback. A saved value outside 1 to 10, such as 0
    // or 15, leaves 2 selected, because the loop below finds no match.
    mSpinnerContWrongTimes.setSelection(1);

    // set selection according to saved value
    for(int i = 0; i < mSpinnerContWrongTimes.getCount(); ++i) {
      // Matches by value rather than index, so a saved 4 selects index 3.
      Integer value = (Integer) mSpinnerContWrongTimes.getItemAtPosition(i);
      if (udbParam.limitContWrongTimes() == value.intValue()) {
        mSpinnerContWrongTimes.setSelection(i);
        break;
      }
    }

    // limit cont correct
    mSpinnerContCorrectTimes.setAdapter(arrayAdapter);
    // Same fallback as the wrong-count spinner: index 1, the value 2, remains when the saved value
    // is not in the list.
    mSpinnerContCorrectTimes.setSelection(1);

    // set selection according to saved value
    for(int i = 0; i < mSpinnerContCorrectTimes.getCount(); ++i) {
      Integer value = (Integer) mSpinnerContCorrectTimes.getItemAtPosition(i);
      if (udbParam.limitContCorrectTimes() == value.intValue()) {
        mSpinnerContCorrectTimes.setSelection(i);
        break;
      }
    }

    // The listeners are attached after the initial selections are set. Each pick passes the chosen
    // Integer straight to the view model.
    mSpinnerContWrongTimes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Integer target = (Integer) parent.getItemAtPosition(position);
        getViewModel().setLimitContWrongTimes(target);
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    mSpinnerContCorrectTimes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Integer target = (Integer) parent.getItemAtPosition(position);
        getViewModel().setLimitContCorrectTimes(target);
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
  }

  @Override
  public Class<UDBSettingsViewModel> getViewModelClass() {
    return UDBSettingsViewModel.class;
  }

  /**
   * Called by the view model once saving succeeds, which closes the screen.
   */
  @Override
  public void saveUdbSettingsSuccess() {
    finish();
  }
}
