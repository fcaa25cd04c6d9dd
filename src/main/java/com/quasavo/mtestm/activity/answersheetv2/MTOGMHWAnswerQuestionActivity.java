/*
 * Answer-question screen variant that shows its pages with MTOGMHWAnswerQuestionFragment and reads
 * two optional boolean flags from the launching intent. onCreate loads the structure and pages
 * only when they are not loaded yet, then starts answering. Each step runs only when the one
 * before returned 0, and any nonzero code shows the manager's error and exits. A more-menu offers
 * larger or smaller text, each followed by recreating the activity, and a settings screen. On exit
 * the current page is saved first, and the result intent reports whether data was modified.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.listenerinterface.AppBackFrontListener;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;

import java.util.ArrayList;
import java.util.List;

public class MTOGMHWAnswerQuestionActivity extends MTOAnswerQuestionActivity implements
        MTOAnswerQuestionVMInterface, AppBackFrontListener {
    public static final String ARG_Is_MarkScore = "ARG_Is_MarkScore";
    public static final String ARG_Include_QuestionStatis = "ARG_Include_QuestionStatis";

    PopMenu mPopMenu;
    boolean mDataIsModified, mIsMarkScore, mIncludeQuestionStatis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so it is already set while the base class's onCreate
        // runs.
        this.fragmentClass = MTOGMHWAnswerQuestionFragment.class;

        super.onCreate(savedInstanceState);
        // The base onCreate may have finished the activity; nothing below should run then.
        if (this.isFinishing())
            return;

        int result;
        this.mDataIsModified = false;
        this.mIsMarkScore = false;
        this.mIncludeQuestionStatis = false;
        Bundle extras = this.getIntent().getExtras();
        // Both flags default to false when their keys are missing.
        if(extras.containsKey(ARG_Is_MarkScore))
            this.mIsMarkScore = extras.getBoolean(ARG_Is_MarkScore);
        if(extras.containsKey(ARG_Include_QuestionStatis))
            this.mIncludeQuestionStatis = extras.getBoolean(ARG_Include_QuestionStatis);

        // Result codes chain the setup: 0 means success, and a nonzero code from loadStruct skips
        // initPages and startAnswer.
        if (!asManager().pageIsLoaded()) {
            result = asManager().loadStruct();
            if (result == 0) result = asManager().initPages();
        }else{
            result = 0;
        }
        if (result == 0) result = asManager().startAnswer();

        // The pager is refreshed before the error check, so it reflects whatever pages were set up
        // even on failure.
        this.mVPQuestion.getAdapter().notifyDataSetChanged();
        if(result != 0) {
            // On failure the dialog's button leaves through exitAcvitity(true), and onCreate
            // returns before any page is selected.
            alertMessage(asManager().getError().getLocalizedMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitAcvitity(true);
                }
            });
            return;
        }

        this.mVPQuestion.setCurrentItem(this.getViewModel().asManager().getCurPageNo(), true);
        updateAnswerSheetUI();
    }

    /**
     * Its value is put into the result under "data_is_modified" by doBeforeFinish.
     */
    public void setDataIsModified(boolean flag) {
        mDataIsModified = flag;
    }

    public boolean isMarkScore(){
        return mIsMarkScore;
    }

    public boolean isIncludeQuestionStatis(){
        return mIncludeQuestionStatis;
    }

    @Override
    public void moreAction(){
        this.mPopMenu = new PopMenu(this);
        List<PopMenuItem> menuList = new ArrayList<>();
        menuList.add(new PopMenuItem(R.mipmap.icn_increase_text, getString(R.string.increase_text)));
        menuList.add(new PopMenuItem(R.mipmap.icn_decrease_text, getString(R.string.decrease_text)));
        menuList.add(new PopMenuItem(R.mipmap.icn_detailmore_settings, getString(R.string.more_settings)));
        int popWidth = Globals.dpToPx(180);
        // The height is 20dp of padding plus 44dp per entry, so three entries give 152dp.
        int height = Globals.dpToPx(20 + 44 *(menuList.size()));
        // The x offset of -180dp + 45dp = -135dp shifts the 180dp-wide popup left of the anchor's
        // left edge.
        mPopMenu.setHeight(height)
                .setWidth(popWidth)
                .showIcon(true)
                .dimBackground(true)
                .needAnimationStyle(true)
                .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                .addMenuList(menuList)
                .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position) {
                        // Positions follow the order entries were added: 0 is larger text, 1 is
                        // smaller text, 2 is settings.
                        if(position == 0){
                            if(getViewModel().canIncreaseExamFontSizeRatio()) {
                                getViewModel().increaseExamFontSizeRatio();
                                recreateMe();
                            }
                        }else if(position == 1){
                            if(getViewModel().canDecreaseExamFontSizeRatio()) {
                                getViewModel().decreaseExamFontSizeRatio();
                                recreateMe();
                            }
                        }else if(position == 2){
                            Intent intent = new Intent();
                            intent.setClass(MTOGMHWAnswerQuestionActivity.this, MTOAQSettingsActivity.class);
                            // The key string equals MTOAnswerSheetVM.ARG_ASMANAGER.
                            intent.putExtra("ARG_ASMANAGER", getViewModel().asManager());
                            startActivity(intent);
                        }
                    }
                }).showAsDropDown(this.mMoreBarArea,  - Globals.dpToPx(180) + Globals.dpToPx(45), 0);
    }

    @Override
    public void exitAcvitity(boolean turnIn) {
        // The current page's answers are filled into the manager before the base exit logic runs.
        fillData(asManager().getCurPageNo());
        super.exitAcvitity(turnIn);
    }

    @Override
    public void doBeforeFinish(){
        // As in the answer sheet, the launching intent is reused as the result, and the extra is
        // added after setResult on that same object.
        Intent result = this.getIntent();
        setResult(RESULT_OK, result);
        result.putExtra("data_is_modified", mDataIsModified);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
