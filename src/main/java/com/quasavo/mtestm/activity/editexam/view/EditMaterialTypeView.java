/*
 * Lets the user pick the material type of a question from a spinner. Its labels come from the
 * material_type array and its codes from the material_type_code array, the two matched by
 * position. The spinner starts on the item's current mainDescMode, and picking a different code
 * reports it through onChangeMaterialType. The spinner is disabled when materialAllowed is false.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.quasavo.mtestm.R;

public class EditMaterialTypeView<T extends IEditQuestionView> extends BaseEditQuestionView<T> {
    static final String TAG = "EditMaterialTypeView";

    private Spinner mSpinnerType;
    /**
     * Code read from the item at construction and set nowhere else, so every later selection is
     * compared with this starting value.
     */
    private int mMaterialType;

    public EditMaterialTypeView(Context context, int adapterPos, boolean materialAllowed, T obj) {
        super(context, adapterPos, obj);

        LayoutInflater inflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view  = inflater.inflate(R.layout.listitem_edit_material_type, this);
        mSpinnerType = (Spinner) view.findViewById(R.id.spinner_material_type);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext,
                R.array.material_type, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mMaterialType = mItem.mainDescMode();

        reloadData();
        mSpinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                int[] materialTypeCodes = mContext.getResources().getIntArray(R.array.material_type_code);
                // Positions map to codes by index, so position 1 sends the second code in the
                // array; picking the starting code again sends nothing.
                if (mMaterialType != materialTypeCodes[position]) {
                    mQInterface.onChangeMaterialType(materialTypeCodes[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        mSpinnerType.setAdapter(adapter);
        mSpinnerType.setEnabled(materialAllowed);
    }


    @Override
    public void reloadData() {
        setMaterialType(mItem.mainDescMode());
    }

    /**
     * Selects the first position whose code equals materialType, passing false so no animation
     * runs; a code not in the array leaves the selection as it is.
     */
    public void setMaterialType(int materialType) {
        int[] materialTypeCodes = mContext.getResources().getIntArray(R.array.material_type_code);
        for (int i=0; i<materialTypeCodes.length; i++) {
            if (materialType == materialTypeCodes[i]) {
                mSpinnerType.setSelection(i, false);
                break;
            }
        }
    }
}
