/*
 * Builds a horizontal bar with two tappable actions, favorite and note, for a public question
 * item. Each action is an icon plus a label. The constructor builds the bar only when the item and
 * the manager's public-question interface both exist. Tapping favorite sends users who are not
 * logged in to login; otherwise it flips the item's favorited flag on the server in a background
 * task, then updates the manager and the icon on the UI thread, or shows the error. Tapping note
 * makes the same login check, then opens the note editor, first fetching the question's desc id in
 * the background if it is not yet fetched.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LoginActivity;
import com.quasavo.mtestm.activity.PQEditQuestionNoteActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOAnswerQuestionFragment;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;

public class MTOASCPQFaNoView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

    /**
     * Both are created in createSubViews, and reloadData and the favorite callback dereference
     * them, so those paths rely on createSubViews having run first.
     */
    ImageView favoritedIV, notedIV;

    public MTOASCPQFaNoView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath, T mtoasci) {
        super(context, asManager, indexPath, mtoasci);

        // Subviews are built only when the item and the public-question interface exist; otherwise
        // the view stays empty.
        if (isAvailable()) {
            createSubViews();
        }
    }

    @Override
    public boolean isAvailable() {
        if (item() == null)
            return false;

        if (asManager.publicQuestionASInterface() == null)
            return false;

        return true;
    }

    @Override
    public void createSubViews() {
        // Clearing first lets createSubViews run again without stacking a second copy of both
        // actions.
        removeAllViews();

        if (!isAvailable())
            return;

        setOrientation(LinearLayout.HORIZONTAL);

        // The bar height is the base view's calViewHeight(40) converted from dp to pixels; the 8dp
        // top padding below comes out of that height.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(calViewHeight(40))));
        setPadding(Globals.dpToPx(0), Globals.dpToPx(8), Globals.dpToPx(0), 0);
        setBackgroundColor(MTestMApplication.getInstance().getAttrColor(R.attr.prac_nav_bg, Globals.getColor(R.color.prac_nav_bg)));

        favoritedIV = new ImageView(getContext());
        TextView favoritedLabel = new TextView(getContext());
        favoritedLabel.setText(getContext().getString(R.string.favorites_count));
        addActionView(favoritedIV, favoritedLabel);
        // The icon and its label both call the same handler, so a tap anywhere on either one acts
        // the same.
        favoritedIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickedFavorited();
            }
        });
        favoritedLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickedFavorited();
            }
        });

        // note
        notedIV = new ImageView(getContext());
        TextView notedLabel = new TextView(getContext());
        notedLabel.setText(getContext().getString(R.string.notes_count));
        addActionView(notedIV, notedLabel);
        notedIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickedNoted();
            }
        });
        notedLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickedNoted();
            }
        });

        // Sets the initial on/off icons from the item's current flags.
        reloadData();
    }

    /**
     * Picks each icon from the item's favorited and noted flags; it reads state only and never
     * changes it.
     */
    public void reloadData() {
        if (item().favorited())
            favoritedIV.setImageResource(R.mipmap.icn_question_favorited_on);
        else
            favoritedIV.setImageResource(R.mipmap.icn_question_favorited_off);

        if (item().noted())
            notedIV.setImageResource(R.mipmap.icn_question_noted_on);
        else
            notedIV.setImageResource(R.mipmap.icn_question_noted_off);
    }

    protected void addActionView(ImageView iv, TextView textLabel) {
        LinearLayout ll = new LinearLayout(getContext());
        LayoutParams llLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(llLayoutParams);

        LinearLayout iconLayout = new LinearLayout(getContext());
        LayoutParams iconLayoutLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconLayout.setOrientation(LinearLayout.HORIZONTAL);
        // iconLayout takes llLayoutParams, which is MATCH_PARENT wide with weight 1, so the two
        // action groups added to this bar split its width equally.
        iconLayout.setLayoutParams(llLayoutParams);
        iconLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setPadding(Globals.dpToPx(4), Globals.dpToPx(4), Globals.dpToPx(4), Globals.dpToPx(4));
        // The icon is a fixed 28dp square with 4dp padding on each side, leaving a 20dp area that
        // FIT_XY stretches the image to fill.
        iconLayout.addView(iv, new LayoutParams(Globals.dpToPx(28), Globals.dpToPx(28)));

        textLabel.setTextColor(textColorLight());
        textLabel.setGravity(Gravity.CENTER_VERTICAL);
        // The 14sp base size scales by mFontSizeRatio; for example, a ratio of 1.2 gives 16.8sp.
        textLabel.setTextSize((float) (14.0 * mFontSizeRatio));
        iconLayout.addView(textLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, Globals.dpToPx(28)));

        addView(iconLayout);
    }

    protected void onClickedFavorited() {
        final MTOAnswerQuestionFragment mainFragment = mASComponentViewInterface.getMainFragment();

        // A user who is not logged in is sent to login, and nothing is changed or requested.
        if (!Globals.account().isValid()) {
            Intent intent = new Intent();
            intent.setClass(mainFragment.getMActivity(), LoginActivity.class);
            mainFragment.startActivity(intent);
            return;
        }

        // The target state is computed once on the UI thread and captured as final, so the server
        // call and the local update both use the same value.
        final boolean newFavorited = !item().favorited();

        // The indicator started here is stopped in onPostExecute on both success and failure.
        mainFragment.getMActivity().startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            // A ret of 0 means success. These fields are written in doInBackground and read in
            // onPostExecute, and AsyncTask makes the background writes visible there.
            int ret = 0;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... voids) {
                ret = Globals.examManager().pqManagerSetQuestionFavorited(item().index(), newFavorited);
                if (ret != 0)
                    errorMessage = Globals.examManager().getError().getLocalizedMessage();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                mainFragment.getMActivity().stopIndicator();
                if (ret == 0) {
                    // Local state and the icon change only after the server reports success, so a
                    // failed request leaves both as they were.
                    asManager.setQuestionFavorited(asIndexPath, newFavorited);

                    if (newFavorited)
                        favoritedIV.setImageResource(R.mipmap.icn_question_favorited_on);
                    else
                        favoritedIV.setImageResource(R.mipmap.icn_question_favorited_off);

                } else
                    mainFragment.getMActivity().alertMessage(errorMessage);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void onClickedNoted() {
        final MTOAnswerQuestionFragment mainFragment = mASComponentViewInterface.getMainFragment();

        if (!Globals.account().isValid()) {
            Intent intent = new Intent();
            intent.setClass(mainFragment.getMActivity(), LoginActivity.class);
            mainFragment.startActivity(intent);
            return;
        }

        // When the desc id is already available, the editor opens at once with no indicator and no
        // network round trip.
        if (Globals.examManager().pqManagerIsQuestionDescIdFetched(item().index())) {
            Intent intent = new Intent();
            intent.setClass(mainFragment.getMActivity(), PQEditQuestionNoteActivity.class);
            intent.putExtra("ARG_PQ_INDEX", item().index());
            mainFragment.startActivityForResult(intent, 11);
            return;
        }

        mainFragment.getMActivity().startIndicatorWithMessage();
        // Otherwise the desc id is fetched in the background first, and the editor opens only if
        // that fetch returns 0.
        new AsyncTask<Void, Void, Void>() {
            int ret = 0;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... voids) {
                ret = Globals.examManager().pqManagerGetQuestionDescId(item().index());
                if (ret != 0)
                    errorMessage = Globals.examManager().getError().getLocalizedMessage();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                mainFragment.getMActivity().stopIndicator();
                if (ret == 0) {
                    Intent intent = new Intent();
                    intent.setClass(mainFragment.getMActivity(), PQEditQuestionNoteActivity.class);
                    intent.putExtra("ARG_PQ_INDEX", item().index());
                    // Uses the same extra key and request code 11 as the direct path, so both
                    // routes open the editor the same way.
                    mainFragment.startActivityForResult(intent, 11);
                } else
                    mainFragment.getMActivity().alertMessage(errorMessage);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }

    @Override
    public boolean isStatusChanged() {
        return false;
    }
}
