/*
 * Shows a page that starts or stops a server through ImportWiFiViewModel, shows the address the
 * user should open, and passes an uploaded file on to ImportMainActivity. onCreate finds the
 * views, sets up back navigation, registers itself with setModelView and wires both buttons to the
 * same toggle: stop when the view model reports isConnecting, start otherwise. The view model
 * reports back through showURLAddress, which switches between a waiting state and an address
 * state, and through onFileUploaded.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.SDFile;
import com.quasavo.mtestm.viewinterface.IImportWiFiView;
import com.quasavo.mtestm.viewmodel.ImportWiFiViewModel;

public class ImportWiFiActivity extends BaseActivity<IImportWiFiView, ImportWiFiViewModel>
        implements IImportWiFiView {

    static final String TAG = "ImportWiFiActivity";

    TextView mHeaderView;
    TextView mURLTextView;
    Button mConnectButton;
    Button mDisconnectButton;
    TextView mNoteTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_importwifi);
        ButterKnife.bind(this);

        mHeaderView = (TextView)findViewById(R.id.header_textview);
        mURLTextView = (TextView)findViewById(R.id.url_textview);
        mConnectButton = (Button)findViewById(R.id.conntect_button);
        mDisconnectButton = (Button)findViewById(R.id.disconntect_button);
        // Only the connect button can show at first; later calls to showURLAddress decide which of
        // the two is visible.
        mDisconnectButton.setVisibility(View.GONE);
        mConnectButton.setText(getString(R.string.connect_wifi));
        mDisconnectButton.setText(getString(R.string.disconnect_wifi));
        mNoteTextView = (TextView)findViewById(R.id.note_textview);

        createNavigationBar(R.layout.actionbar_importmain, R.id.navigation_titleview, R.id.navigation_left_touch_area,
                0, getString(R.string.wifi));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setModelView(this);
        // Both buttons run the same toggle, so either one flips the state. The button on screen
        // changes only when the view model next calls showURLAddress, which reads isConnecting.
        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getViewModel().isConnecting()) {
                    getViewModel().stopServer();
                } else {
                    getViewModel().startServer();
                }
            }
        });
        mDisconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getViewModel().isConnecting()) {
                    getViewModel().stopServer();
                } else {
                    getViewModel().startServer();
                }
            }
        });
    }

    @Override
    public Class<ImportWiFiViewModel> getViewModelClass() {
        return ImportWiFiViewModel.class;
    }

    // IImportWiFiView

    @Override
    public void showURLAddress(String urlAddress) {
        // A null or empty address means no address is ready yet; TextUtils.isEmpty covers both
        // cases. The header then asks the user to wait, and the address, both buttons and the note
        // are hidden.
        if (TextUtils.isEmpty(urlAddress)) {
            mHeaderView.setText(getString(R.string.wait_until_wifi_ready));
            mURLTextView.setVisibility(View.INVISIBLE);
            mConnectButton.setVisibility(View.INVISIBLE);
            mDisconnectButton.setVisibility(View.GONE);
            mNoteTextView.setVisibility(View.INVISIBLE);
        } else {
            mHeaderView.setText(getString(R.string.enter_address_below));
            mURLTextView.setVisibility(View.VISIBLE);
            mURLTextView.setText(urlAddress);
            // Once an address exists, exactly one button is visible: disconnect while isConnecting
            // is true, connect otherwise.
            if (getViewModel().isConnecting()) {
                mConnectButton.setVisibility(View.GONE);
                mDisconnectButton.setVisibility(View.VISIBLE);
            } else {
                mConnectButton.setVisibility(View.VISIBLE);
                mDisconnectButton.setVisibility(View.GONE);
            }
            mNoteTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFileUploaded(SDFile importedSDFile) {
        // Return back to Import Main page and show importing result there.
        Intent intent = new Intent();
        intent.setClass(this, ImportMainActivity.class);
        // ImportMainActivity reads the file under the ARG_IMPORTED_FILE key. This method does not
        // call finish on the current page.
        intent.putExtra("ARG_IMPORTED_FILE", importedSDFile);
        startActivity(intent);
    }
}
