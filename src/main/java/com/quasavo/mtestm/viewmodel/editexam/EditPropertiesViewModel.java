/*
 * Holds the property list for the property editing screen. The list comes from the arguments, or
 * from saved state on recreation. It is shown on every bind, and values are updated by property
 * id.
 */
package com.quasavo.mtestm.viewmodel.editexam;

import android.content.Context;
import android.os.Bundle;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.model.MTOProperty;
import com.quasavo.mtestm.viewinterface.editexam.IEditPropertiesView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class EditPropertiesViewModel extends AbstractViewModel<IEditPropertiesView> {

    public static final String ARG_PROPERTIES = "ARG_PROPERTIES";

    ArrayList<MTOProperty> mProperties;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        Context ctx = MTestMApplication.sContext;

        // Unchecked cast, so the argument must hold an ArrayList of MTOProperty. The saved copy
        // below replaces it when present.
        mProperties = (ArrayList<MTOProperty>)arguments.getSerializable(ARG_PROPERTIES);

        if (savedInstanceState != null) {
            mProperties = (ArrayList<MTOProperty>)savedInstanceState.getSerializable("mProperties");
        }
    }

    @Override
    public void onBindView(IEditPropertiesView view) {
        super.onBindView(view);

        showView();
    }

    void showView() {
        if (getView() == null) {
            return;
        }

        getView().showProperties(mProperties);
    }

    /**
     * Sets the value on every property whose id equals propertyId, so duplicates all change. No
     * match changes nothing, and the view is not redrawn.
     */
    public void setPropertyValue(String propertyId, String value) {
        for (int i = 0; i < mProperties.size(); ++ i) {
            MTOProperty property = mProperties.get(i);
            if (property.propertyId().compareTo(propertyId) == 0) {
                property.setValue(value);
            }
        }
    }

    public ArrayList<MTOProperty> getProperties() { return mProperties; }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the whole list lets values set by setPropertyValue survive recreation.
        outState.putSerializable("mProperties", mProperties);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
