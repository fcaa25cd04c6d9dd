/*
 * Confirms and carries out account deactivation. Continue sends the typed password to the view
 * model. checkPasswordCompleted then asks the user to confirm, listing how many groups, homeworks
 * and exams remain, plus classes in one build, and Yes calls deactivate. deactivateCompleted
 * closes the screen.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IDeactivateAccountView;
import com.quasavo.mtestm.viewmodel.DeactivateAccountViewModel;

import java.util.Locale;

public class DeactivateAccountActivity extends BaseActivity<IDeactivateAccountView, DeactivateAccountViewModel>
        implements IDeactivateAccountView {
    static final String TAG = "DeactivateAccActivity";
    ClearEditText mETPassword;
    Button mButtonContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deactivate_account);

        ButterKnife.bind(this);

        mETPassword = (ClearEditText)findViewById(R.id.edit_password);
        mButtonContinue = (Button) findViewById(R.id.button_continue);

        // Tapping the field makes its cursor visible.
        mETPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mETPassword.setCursorVisible(true);
            }
        });

        String title = this.getString(R.string.deactivate_account);
        // A right touch area id of 0 means this screen has no right navigation button.
        createNavigationBar(R.layout.actionbar_deactivate_account, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, 0, title);
        setNavigationLeftBarButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        setModelView(this);

        mButtonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the raw field text, which may be empty, to the view model; nothing is
                // checked here.
                getViewModel().checkPassword(mETPassword.getText().toString());
            }
        });
    }

    @Override
    public Class<DeactivateAccountViewModel> getViewModelClass() {
        return DeactivateAccountViewModel.class;
    }

    @Override
    public void checkPasswordCompleted(int remained_group_count, int remained_homework_count, int remained_exam_count, int remained_class_count){
        String content = "";
        // When Globals.isMTestMCN is true, the message takes four counts including classes.
        // Otherwise it takes three and the class count is not shown. Locale.US keeps the digits
        // ASCII.
        if(Globals.isMTestMCN()){
            content = String.format(Locale.US, getString(R.string.want_to_deactivate_motibang_account), remained_group_count, remained_homework_count, remained_exam_count, remained_class_count);
        } else {
            content = String.format(Locale.US, getString(R.string.want_to_deactivate_mtestm_account), remained_group_count, remained_homework_count, remained_exam_count);
        }
        // Only the Yes choice gets a listener, and it starts the deactivation.
        alertMessage(content, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getViewModel().deactivate();
            }
        });
    }

    @Override
    public void deactivateCompleted(){
        finish();
    }
}
