// Stand-in for eu.inloop.viewmodel.ViewModelHelper (AndroidViewModel library): creates one view model per screen,
// keeps it in the activity's ViewModelStore across configuration changes and binds/unbinds the view.
package eu.inloop.viewmodel;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ViewModelHelper<T extends IView, R extends AbstractViewModel<T>> {
    private static final String STATE_VIEW_MODEL_ID = "eu.inloop.viewmodel.id";

    private String mViewModelId;
    private R mViewModel;
    private Store mStore;

    public static class Store extends ViewModel {
        final Map<String, AbstractViewModel<?>> mViewModels = new HashMap<>();

        @Override
        protected void onCleared() {
            for (AbstractViewModel<?> viewModel : mViewModels.values()) {
                viewModel.clearView();
                viewModel.onDestroy();
            }
            mViewModels.clear();
        }
    }

    @SuppressWarnings("unchecked")
    public void onCreate(FragmentActivity activity, Bundle savedInstanceState, Class<R> viewModelClass, Bundle arguments) {
        mStore = new ViewModelProvider(activity).get(Store.class);
        if (savedInstanceState != null) {
            mViewModelId = savedInstanceState.getString(STATE_VIEW_MODEL_ID);
        }
        if (mViewModelId != null) {
            mViewModel = (R) mStore.mViewModels.get(mViewModelId);
        }
        if (mViewModel != null) {
            return;
        }
        try {
            mViewModel = viewModelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Cannot create " + viewModelClass.getName(), e);
        }
        mViewModelId = UUID.randomUUID().toString();
        mStore.mViewModels.put(mViewModelId, mViewModel);
        mViewModel.onCreate(arguments, savedInstanceState);
    }

    public R getViewModel() {
        return mViewModel;
    }

    public void setView(T view) {
        if (mViewModel != null) {
            mViewModel.onBindView(view);
        }
    }

    public void onStart() {
        if (mViewModel != null) {
            mViewModel.onStart();
        }
    }

    public void onStop() {
        if (mViewModel != null) {
            mViewModel.onStop();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mViewModel != null) {
            outState.putString(STATE_VIEW_MODEL_ID, mViewModelId);
            mViewModel.onSaveInstanceState(outState);
        }
    }

    public void onDestroyView(Fragment fragment) {
        if (mViewModel != null) {
            mViewModel.clearView();
        }
    }

    public void onDestroy(Activity activity) {
        release(activity.isFinishing());
    }

    public void onDestroy(Fragment fragment) {
        Activity activity = fragment.getActivity();
        release(activity == null || activity.isFinishing() || fragment.isRemoving());
    }

    private void release(boolean gone) {
        if (mViewModel == null) {
            return;
        }
        mViewModel.clearView();
        if (gone && mStore.mViewModels.remove(mViewModelId) != null) {
            mViewModel.onDestroy();
        }
    }
}
