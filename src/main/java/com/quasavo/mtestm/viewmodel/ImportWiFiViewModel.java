/*
 * Runs a small HTTP server on port 8081 while the device is on WiFi, so a browser on the same
 * network can upload files into the app's cache. It also reports the server URL and each uploaded
 * file to a bound view. startServer and stopServer do their work on AsyncTask's serial executor
 * and refresh the view when they finish. On the server's threads, MyHTTPD copies each upload and
 * passes it to MainListener, where onCreate registered this model as an import listener, and
 * onFileUploaded forwards such a file to the view. mURLAddress and mIsConnecting are saved and
 * restored across recreation, and onDestroy stops the server before unregistering.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.listenerinterface.ImportFileListener;
import com.quasavo.mtestm.model.SDFile;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.util.NanoHTTPD;
import com.quasavo.mtestm.util.NetUtil;
import com.quasavo.mtestm.viewinterface.IImportWiFiView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ImportWiFiViewModel extends AbstractViewModel<IImportWiFiView> implements ImportFileListener{

    final String TAG = "ImportWiFiViewModel";

    /**
     * Port the server listens on; it is also appended to the URL shown to the user.
     */
    final int PORT = 8081;

    /**
     * Base URL shown to the user and placed in result pages; it stays null until a start on WiFi
     * computes it, and a start that finds no WiFi sets it back to null.
     */
    String mURLAddress;
    MyHTTPD mWiFiServer;
    /**
     * True only after the server started without an exception; stopServer, a failed start or a
     * start without WiFi clear it.
     */
    boolean mIsConnecting;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        Context context = MTestMApplication.sContext;

        MainListener.getInstance().registImportFileListener(this);

        mURLAddress = null;
        mIsConnecting = false;

        // Saved values can be shown right away on rebind, although startServer below recomputes
        // both.
        if (savedInstanceState != null) {
            mURLAddress = savedInstanceState.getString("url_address");
            mIsConnecting = savedInstanceState.getBoolean("is_connecting");
        }

        startServer();
    }

    @Override
    public void onBindView(IImportWiFiView view) {
        super.onBindView(view);

        // The URL shown here may still be null if the first start has not finished; the start task
        // calls showView again when it is done.
        showView();
    }

    void showView() {
        IImportWiFiView view = getView();
        if (view == null) return;

        view.showURLAddress(mURLAddress);
    }

    public boolean isConnecting() { return mIsConnecting; }

    public void stopServer() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (mWiFiServer != null) {
                    mWiFiServer.stop();
                }
                // Dropping the instance makes the next startServer build a new server.
                mWiFiServer = null;
                mIsConnecting = false;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                showView();
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    // Start and stop run on the serial executor, so a stop always comes after an earlier start.
    public void startServer() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Context context = MTestMApplication.sContext;

                    // 1: reachable via WiFi
                    if (NetUtil.currentReachabilityStatus(context) != 1) {
                        mURLAddress = null;
                        if (mWiFiServer != null) {
                            mWiFiServer.stop();
                        }
                        mIsConnecting = false;
                        return null;
                    }

                    // An existing instance is reused, so repeated starts keep the same server
                    // object.
                    if (mWiFiServer == null) {
                        mWiFiServer = new MyHTTPD();
                    }

                    // get IP first
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    String ip;
                    int ipAddress = wm.getConnectionInfo().getIpAddress();
                    ip = String.format(Locale.US,"http://%d.%d.%d.%d:%d", (ipAddress & 0xFF), (ipAddress >> 8 & 0xFF), (ipAddress >> 16 & 0xFF), (ipAddress >> 24 & 0xFF), PORT);
                    mURLAddress = ip;

                    // The URL is set before start, so it stays set even if start throws.
                    mWiFiServer.start();
                    mIsConnecting = true;
                }
                catch(IOException e) {
                    // The exception comes from the MyHTTPD constructor or from start; the instance
                    // is dropped so the next start builds a fresh one.
                    e.printStackTrace();
                    mWiFiServer = null;
                    mIsConnecting = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                showView();
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onFileUploaded(File file) {
        // Each import callback gives the view the file wrapped as an SDFile, or does nothing if no
        // view is bound.
        SDFile sdFile = new SDFile(file);
        if (getView() != null) {
            getView().onFileUploaded(sdFile);
        }
    }

    /**
     * Serves two pages: any URI other than /upload gets the upload form, and /upload stores the
     * posted files and answers with a success page or a retry page.
     */
    private class MyHTTPD extends NanoHTTPD {
        private static final String TAG = "MyHTTPD";

        public MyHTTPD() throws IOException {
            super(PORT);
        }

        /**
         * Runs on the server's own threads, not on the main thread.
         */
        @Override
        public Response serve(IHTTPSession session) {
            Collections.unmodifiableMap(session.getHeaders());

            Context context = MTestMApplication.sContext;

            if (session.getUri().equalsIgnoreCase("/upload")) {
                Map<String, String> files = new HashMap<>();
                // process the upload
                Boolean successfullSave = false;
                try {
                    // Fills files with a map from field name to temporary path; the session
                    // parameter under the same key then supplies the stored file's name.
                    session.parseBody(files);

                    for (String key : files.keySet()) {
                        String contentType = session.getParms().get(key);
                        String path = files.get(key);
                        // Uploads are collected in a wifi folder under the app cache, which is
                        // created on first use.
                        String tempWiFiDir = MTestMApplication.sContext.getCacheDir().getAbsolutePath() + "/wifi/";
                        File fileDir = new File(tempWiFiDir);
                        if (!fileDir.exists()) {
                            FileUtil.createDir(fileDir);
                        }
                        // keep only the last path segment so the upload stays inside the wifi dir
                        File file = new File(fileDir, new File(contentType).getName());
                        // Removes an earlier upload with the same name before copying.
                        file.delete();

                        if (FileUtil.copyFile(path, file.getAbsolutePath())) {
                            successfullSave = true;

                            // Passes the stored file to MainListener, where this model registered
                            // in onCreate.
                            MainListener.getInstance().postImportFileCallback(file);
                        }
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (ResponseException re) {
                    re.printStackTrace();
                }

                if (successfullSave) {
                    String wifiUploadOk = context.getString(R.string.wifi_upload_ok);
                    // Link back to the form page at the server root.
                    String href = String.format("<A href=\"%s\">Home</A>", mURLAddress);
                    return new Response("<html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8'/><title>Import Exam</title></head>"+
                                        "<body>" +
                                        "<table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >" +
                                        "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:blue\">" + wifiUploadOk + "</td>" +
                                        "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:black\">" + href + "</td>" +
                                        "</table></body></html>");
                }
                else {
                    String wifiUploadInvalidFilename = context.getString(R.string.wifi_upload_invalid_filename);
                    // The retry text is a format string that receives the server URL.
                    String wifiUploadRetry = context.getString(R.string.wifi_upload_retry);
                    return new Response("<html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8'/><title>Import Exam</title></head>" +
                                        "<body>" +
                                        "<table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >" +
                                        "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:red\">" + wifiUploadInvalidFilename + "</td>" +
                                        "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; \">" +
                                                    String.format(wifiUploadRetry, mURLAddress) +
                                        "</td>" +
                                        "</table></body></html>");
                }
            }
            else {
                String wifiUploadNote = context.getString(R.string.wifi_upload_note);
                String btnUpload = context.getString(R.string.import_exam);
                // The form posts multipart data to the relative action upload, which from the root
                // page resolves to the /upload branch above.
                String form = String.format("<input type='file' name='file' size=40> <br> <br> " +
                                            "<input type='submit' name='Submit' value='%s'>", btnUpload);
                return new Response("<html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8'/><title>Import Contacts</title></head>" +
                                    "<body>" +
                                    "<table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >" +
                                    "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; \">" + wifiUploadNote + "</td>" +
                                    "<tr><td align=\"center\"><form name='form' method='post' action='upload' enctype='multipart/form-data'>" + form + "</td>" +
                                    "</table></body></html>");
            }
        }

        private Response createResponse(Response.Status status, String mimeType, String message) {
            Response response = new Response(status, mimeType, message);
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones read in onCreate.
        outState.putString("url_address", mURLAddress);
        outState.putBoolean("is_connecting", mIsConnecting);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The stop is queued on the serial executor after any pending start; then the listener
        // registration from onCreate is undone.
        stopServer();

        MainListener.getInstance().unRegistImportFileListener(this);
    }
}
