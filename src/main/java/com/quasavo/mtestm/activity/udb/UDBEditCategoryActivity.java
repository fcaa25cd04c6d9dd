/*
 * Lets the user browse a tree of question categories one level at a time and add, rename, reorder
 * or delete them. The activity is the view for UDBEditCategoryViewModel: it forwards taps and
 * dialog input to the view model, and redraws both the list and the action bar whenever items
 * arrive through showItems. mMode drives three things at once (the bar built by createActionBar,
 * the adapter's row mode, and how row taps and the back key behave), so each mode change sets the
 * field and then passes it to the adapter. Adding, renaming and delete confirmation all share one
 * text dialog built by inputCategoryTitle, and its actionMode picks the behaviour.
 */
package com.quasavo.mtestm.activity.udb;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.adapter.udb.UDBEditCategoryAdapter;
import com.quasavo.mtestm.common.MTOUDBQuestionCategory;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.udb.IUDBEditCategoryView;
import com.quasavo.mtestm.viewmodel.udb.UDBEditCategoryViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter calls back into this activity through onAddSubCategory, onDeleteCategory and
 * onMoveCategory for actions started from inside a row.
 */
public class UDBEditCategoryActivity extends BaseActivity<IUDBEditCategoryView, UDBEditCategoryViewModel> implements IUDBEditCategoryView, UDBEditCategoryAdapter.UDBEditCategoryAdapterCallBack {

    final String TAG = getClass().getSimpleName();

    // 0 = browse, 1 = edit titles/order, 2 = delete
    private int mMode = 0;

    private UDBEditCategoryAdapter mAdapter;
    private PopMenu mPopMenu;
    ListView mMainView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_exam_category);
        ButterKnife.bind(this);

        // The list view is looked up directly after binding, since this field carries no binding
        // annotation.
        mMainView = findViewById(R.id.list_view_main);

        mMode = 0;

        mAdapter = new UDBEditCategoryAdapter(this,this);
        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                // Taps in delete mode fall through and do nothing; deletion starts from the
                // adapter's onDeleteCategory callback instead.
                if(mMode == 0) {
                    getViewModel().didSelectItem(position);
                }
                else if(mMode == 1){
                    // In edit mode a tap opens the rename dialog (actionMode 3), prefilled with
                    // that row's title.
                    inputCategoryTitle(3,position);
                }
            }
        });

        // showItems uses mAdapter, so the adapter must be attached before this view is connected
        // to the view model.
        setModelView(this);

    }

    /**
     * Rebuilds the whole action bar for the current mMode. It runs on every showItems call and
     * right after a menu choice switches the mode.
     */
    public void createActionBar() {
        if(mMode == 0) {
            createCustomNavigationBar(R.layout.actionbar_udb_edit_category);

            ActionBar mActionBar = actionBar();
            TextView leftTextView = mActionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
            TextView titleTextView = mActionBar.getCustomView().findViewById(R.id.navigation_titleview);

            ViewGroup.LayoutParams layoutParams = titleTextView.getLayoutParams();
            Display display = this.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            // The title gets the screen width minus 200dp, leaving room for the side buttons; for
            // example, if dpToPx(200) returns 600 on a 1080px-wide screen, the title is 480px
            // wide.
            layoutParams.width = width - Globals.dpToPx(200);
            titleTextView.setLayoutParams(layoutParams);
            titleTextView.setText(getString(R.string.maintain_category));

            leftTextView.setVisibility(View.VISIBLE);
            leftTextView.setText(" " + getViewModel().getParentTitle());
            leftTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A parent id of 0 marks the top level: the back button there closes the
                    // activity with RESULT_CANCELED and the starting intent, while on deeper
                    // levels it only moves up one level.
                    if (getViewModel().getParentId() == 0) {
                        setResult(Activity.RESULT_CANCELED, getIntent());
                        finish();
                    }
                    else {
                        getViewModel().backToParent();
                    }
                }
            });


            final TextView rightTextView = mActionBar.getCustomView().findViewById(R.id.navigation_right_touch_area);
            rightTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A new menu is built on every tap, so the delete entry always reflects the
                    // current getHideDeleteCategory value.
                    mPopMenu = new PopMenu(UDBEditCategoryActivity.this);

                    List<PopMenuItem> popMenuItemList = new ArrayList<PopMenuItem>();
                    popMenuItemList.add(new PopMenuItem(R.mipmap.icn_question_new, getString(R.string.add_category)));
                    popMenuItemList.add(new PopMenuItem(R.mipmap.icn_detailmore_edit, getString(R.string.edit_category)));
                    // When delete is hidden, the menu has only positions 0 and 1, so the position
                    // 2 branch below cannot fire.
                    if (getViewModel().getHideDeleteCategory() == false) {
                        popMenuItemList.add(new PopMenuItem(R.mipmap.icn_detailmore_delete, getString(R.string.delete_category)));
                    }

                    // Height is 44dp per entry plus 20dp padding: 3 entries give 152dp, 2 give
                    // 108dp. The x offset of minus 220dp plus 45dp shifts the menu left so that
                    // its right part sits under the anchor.
                    int height = Globals.dpToPx(popMenuItemList.size() * 44 + 20);
                    int width = Globals.dpToPx(220);
                    mPopMenu.setHeight(height)
                            .setWidth(width)
                            .showIcon(true)
                            .dimBackground(true)
                            .needAnimationStyle(true)
                            .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                            .addMenuList(popMenuItemList)
                            .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                                @Override
                                public void onMenuItemClick(int position) {
                                    // Position 0 adds a category at the current level, position 1
                                    // enters edit mode and position 2 enters delete mode.
                                    // Switching modes only rebuilds the bar and rows; the items
                                    // already shown are kept.
                                    if(position == 0) {
                                        inputCategoryTitle(1,0);
                                    }
                                    else if(position == 1) {
                                        mMode = 1;
                                        createActionBar();
                                        mAdapter.setMode(mMode);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    else if(position == 2) {
                                        mMode = 2;
                                        createActionBar();
                                        mAdapter.setMode(mMode);
                                        mAdapter.notifyDataSetChanged();
                                    }

                                }
                            })
                            .showAsDropDown(rightTextView, -1 * width + Globals.dpToPx(45), 0);

                }
            });

            mActionBar.show();

        }
        else if(mMode == 1){
            createNavigationBar(R.layout.actionbar_cancel_save, R.id.navigation_titleview, R.id.navigation_cancel, R.id.navigation_save, getString(R.string.edit_category));
            setNavigationLeftBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel leaves edit mode and reloads the categories instead of saving. The
                    // mode is reset first so the bar rebuilt by showItems is the browse bar.
                    mMode = 0;
                    mAdapter.setMode(mMode);
                    getViewModel().loadCategories();
                }
            });
            setNavigationRightBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save also returns to browse mode before asking the view model to save the
                    // edits.
                    mMode = 0;
                    mAdapter.setMode(mMode);
                    getViewModel().saveEditAction();
                }
            });

        }
        else {
            // Passing 0 as the left id leaves delete mode with only a title and a done button;
            // done just reloads, since each deletion was already applied through its own
            // confirmation.
            createNavigationBar(R.layout.actionbar_title_done, R.id.navigation_titleview, 0, R.id.navigation_right_touch_area, getString(R.string.edit_category));
            setNavigationRightBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMode = 0;
                    mAdapter.setMode(mMode);
                    getViewModel().loadCategories();
                }
            });
        }

    }

    @Override
    public Class<UDBEditCategoryViewModel> getViewModelClass() {
        return UDBEditCategoryViewModel.class;
    }

    @Override
    public void showItems(final ArrayList<MTOUDBQuestionCategory> itemList) {
        // The bar is rebuilt before the rows so that it always matches mMode at the time the items
        // arrive.
        createActionBar();
        mAdapter.setItems(itemList);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // In edit or delete mode, back leaves that mode and reloads the list, as the cancel and
        // done buttons do. In browse mode it closes the activity only at the top level and
        // otherwise goes up one level.
        if(mMode == 1) {
            mMode = 0;
            mAdapter.setMode(mMode);
            getViewModel().loadCategories();
        }
        else if(mMode == 2) {
            mMode = 0;
            mAdapter.setMode(mMode);
            getViewModel().loadCategories();
        }
        else if (getViewModel().getParentId() == 0) {
            super.onBackPressed();
        }
        else {
            getViewModel().backToParent();
        }
    }

    @Override
    public void onAddSubCategory(final int index) {
        // Opens the add dialog in actionMode 2, so the new category becomes a child of the row at
        // index rather than a sibling.
        inputCategoryTitle(2, index);
    }

    private void confirmDeleteCategory(final int index){
        // The message is the confirm_delete_category text formatted with the row's title; only the
        // yes listener deletes.
        alertMessage("", String.format(getString(R.string.confirm_delete_category), getViewModel().getItem(index).title()), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getViewModel().deleteCategory(index);
            }
        });
    }

    @Override
    public void onDeleteCategory(final int index) {


        // Deletion is not confirmed directly: it first goes through the count check in
        // inputCategoryTitle, where any actionMode other than 1 to 3 means delete.
        inputCategoryTitle(4, index);

    }

    @Override
    public void onMoveCategory(final int sourceIndex, final int destIndex) {
        // Reordering is passed straight to the view model; it is kept until saveEditAction or
        // dropped by a reload.
        getViewModel().moveCategory(sourceIndex, destIndex);
    }

    /**
     * actionMode 1 adds at the current level (index unused, callers pass 0), 2 adds a child under
     * index, 3 renames index, and any other value runs the delete check for index.
     */
    public void inputCategoryTitle(final int actionMode, final int index) {

        String inputHint = getString(R.string.input_category_title);
        if (actionMode == 1) {
            inputHint = getString(R.string.input_category_title);

        }
        else if (actionMode == 2) {
            inputHint = getString(R.string.input_sub_category_title);
        }
        else if (actionMode == 3) {
            inputHint = getString(R.string.update_category_title);
        }
        else {
            // The total must be computed before the dialog opens, so getCategoryTotalQuestion
            // holds this row's count when the user submits.
            getViewModel().genCategoryTotal(index);
            inputHint = getString(R.string.delete_category);
        }

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_input_category_title, null);
        TextView mTvCategoryTitle = dialogView.findViewById(R.id.tv_category_title);
        mTvCategoryTitle.setText(inputHint);
        final ClearEditText mETCategoryTitle = dialogView.findViewById(R.id.edit_title);
        if (actionMode == 1 || actionMode == 2) {
            // new category: start with an empty field
        }
        else if (actionMode == 3) {
            mETCategoryTitle.setText(getViewModel().getItem(index).title());
        }
        else {
            // deleting asks the user to type the category's total question count
            mETCategoryTitle.setHint(getString(R.string.input_category_total_question));
            // A numeric keyboard is used because delete input is parsed as an integer below.
            mETCategoryTitle.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme));
        final AlertDialog.Builder alert = new AlertDialog.Builder(wrapper);
        // The dialog is created before the listeners so that each of them can dismiss it.
        final AlertDialog dialog = alert.create();

        TextView mTvCancel = dialogView.findViewById(R.id.tv_cancel);
        TextView mTvOK = dialogView.findViewById(R.id.tv_ok);

        // The keyboard's done action repeats the OK button's logic, so any change must be made in
        // both. This listener returns false on every path.
        mETCategoryTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {

                    String newTitle = mETCategoryTitle.getText().toString();
                    // Empty input is rejected for every action, delete included, and the dialog
                    // stays open.
                    if(newTitle.equals("")) {
                        Toast.makeText(UDBEditCategoryActivity.this, getString(R.string.invalid_input), Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    if (actionMode == 1) {

                        getViewModel().addCategory(newTitle, getViewModel().getParentId());

                    }
                    else if (actionMode == 2) {

                        int parentId = getViewModel().getItem(index).Id();
                        getViewModel().addCategory(newTitle, parentId);

                    }
                    else if (actionMode == 3) {
                        getViewModel().updateCategoryTitle(index, newTitle);
                    }
                    else {
                        int cateId;
                        try {
                            // If the total is 12, typing "12" passes, "12a" fails parsing and "11"
                            // fails the comparison; both failures show a toast and keep the dialog
                            // open.
                            cateId = Integer.parseInt(newTitle);
                        } catch (NumberFormatException e) {
                            Toast.makeText(UDBEditCategoryActivity.this, getString(R.string.invalid_input), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        if (cateId != getViewModel().getCategoryTotalQuestion()) {
                            Toast.makeText(UDBEditCategoryActivity.this, getString(R.string.invalid_input), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        else {
                            // A matching count only opens the yes/no confirmation; this dialog
                            // then closes, and the category is deleted only if the user picks yes.
                            confirmDeleteCategory(index);
                        }
                    }

                    // Reached only after a valid submission; every rejection returns earlier and
                    // keeps the dialog on screen.
                    dialog.dismiss();

                }
                return false;
            }
        });

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);
        // The custom view replaces the builder's default content, and it must be set before show.
        dialog.setView(dialogView);

        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        mTvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same checks and actions as the done-key listener above.
                String newTitle = mETCategoryTitle.getText().toString();
                if(newTitle.equals("")) {
                    Toast.makeText(UDBEditCategoryActivity.this, getString(R.string.invalid_input), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (actionMode == 1) {

                    getViewModel().addCategory(newTitle, getViewModel().getParentId());

                }
                else if (actionMode == 2) {

                    int parentId = getViewModel().getItem(index).Id();
                    getViewModel().addCategory(newTitle, parentId);


                }
                else if (actionMode == 3) {
                    getViewModel().updateCategoryTitle(index, newTitle);
                }
                else {
                    int cateId;
                    try {
                        cateId = Integer.parseInt(newTitle);
                    } catch (NumberFormatException e) {
                        Toast.makeText(UDBEditCategoryActivity.this, getString(R.string.invalid_input), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (cateId != getViewModel().getCategoryTotalQuestion()) {
                        Toast.makeText(UDBEditCategoryActivity.this, getString(R.string.invalid_input), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else {
                        confirmDeleteCategory(index);
                    }
                }

                // Dismissal happens only after the action or confirmation has been started.
                dialog.dismiss();

            }
        });

        dialog.show();

    }
}
