/*
 * Hosts a single ShareExamFragment in R.id.content and flags it through its arguments as running
 * inside a child activity. After recreation it reuses the fragment that the FragmentManager
 * restored under its tag, rather than adding a second one. A SparseArray of fragment saved states
 * is carried through the instance-state bundle, and the fragment is removed when the activity is
 * destroyed. Choosing a group to join opens JoiningGroupInformationActivity with the group passed
 * as a Serializable extra.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.fragment.ShareExamFragment;
import com.quasavo.mtestm.model.GroupMain;
import com.quasavo.mtestm.viewinterface.IMainView;
import com.quasavo.mtestm.viewmodel.MainViewModel;

public class MyGroupsMainActivity extends BaseActivity<IMainView, MainViewModel> implements IMainView {

    private String TAG = this.getClass().getSimpleName();
	
    /**
     * Written to the bundle in onSaveInstanceState and read back in onCreate under the same key.
     */
    SparseArray<Fragment.SavedState> savedStateSparseArray = new SparseArray<>();

    ShareExamFragment mShareFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView installs the content.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_my_groups_main);
		setTranslucentStatusBar();

        setModelView(this);

        if (savedInstanceState != null) {
            savedStateSparseArray = savedInstanceState.getSparseParcelableArray("savedStateSparseArray");
        }

        // After a configuration change or process restore, the FragmentManager has already
        // re-added the fragment, so the method returns early to avoid a duplicate.
        Fragment restoredFragment = getSupportFragmentManager().findFragmentByTag("share-exam-fragment");
        if (restoredFragment instanceof ShareExamFragment) {
            mShareFragment = (ShareExamFragment) restoredFragment;
            return;
        }

        mShareFragment = new ShareExamFragment();
        Bundle mShareFragmentBundle = new Bundle();
        mShareFragmentBundle.putBoolean("ARG_IS_CHILD_ACTIVITY",true);
        mShareFragment.setArguments(mShareFragmentBundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Flushing before and after the commit makes the add take effect synchronously, so the
        // fragment is attached by the time onCreate returns.
        fragmentManager.executePendingTransactions();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.content, mShareFragment, "share-exam-fragment");
        transaction.commit();
        fragmentManager.executePendingTransactions();

        return;
    }

    private void removeAllFragments() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (mShareFragment != null && mShareFragment.isAdded()) {
            transaction.remove(mShareFragment);
        }
        // This runs from onDestroy, possibly after state was saved, where a plain commit would
        // throw IllegalStateException.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSparseParcelableArray("savedStateSparseArray", savedStateSparseArray);
    }

    @Override
    public Class<MainViewModel> getViewModelClass() {
        return MainViewModel.class;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        removeAllFragments();
        super.onDestroy();
    }

    /**
     * Both screen sizes are the default display's dimensions in pixels, read each time they are
     * asked for.
     */
    @Override
    public int getScreenWidth() {
        Display dm = getWindowManager().getDefaultDisplay();
        return dm.getWidth();
    }

    @Override
    public int getScreenHeight() {
        Display dm = getWindowManager().getDefaultDisplay();
        return dm.getHeight();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void checkNewVersionCompleted(Boolean needToUpdate, String newVersion, String serverVersion) {

    }

    /**
     * The group is passed whole in a Bundle under the key "group".
     */
    @Override
    public void mGroupForJoining(GroupMain groupMain) {
        Intent intent = new Intent();
        intent.setClass(this, JoiningGroupInformationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("group",groupMain);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
