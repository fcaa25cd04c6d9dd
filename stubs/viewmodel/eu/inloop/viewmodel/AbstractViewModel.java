// Stand-in for eu.inloop.viewmodel.AbstractViewModel (AndroidViewModel library): screen logic kept across recreation.
package eu.inloop.viewmodel;

import android.os.Bundle;

public abstract class AbstractViewModel<T extends IView> {
    private T mView;

    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
    }

    public void onBindView(T view) {
        mView = view;
    }

    public T getView() {
        return mView;
    }

    void clearView() {
        mView = null;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }
}
