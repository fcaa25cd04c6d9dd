package com.quasavo.mtestm.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ListView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.HowToWebViewActivity;
import com.quasavo.mtestm.activity.ImportExamHomeActivity;
import com.quasavo.mtestm.activity.ImportMainActivity;
import com.quasavo.mtestm.activity.ImportWiFiActivity;
import com.quasavo.mtestm.common.MTOImportSheetResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** A file chosen on the device and a file sent over Wi-Fi reach the import screen and import. */
public class ImportChannelsTest extends AppTestBase {
    /** The type of another app's file, as a file chooser's provider tells it. */
    public static class ChooserFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // This provider answers only getType; the bytes for the chosen URI come from the
            // stream supplier registered on the shadow content resolver. The other operations are
            // inert.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void fileChosenOnTheDeviceIsImported() throws Exception {
        launch();
        // The authority must match the one in the URI parsed below, so that getType calls for that
        // URI reach ChooserFiles.
        Robolectric.setupContentProvider(ChooserFiles.class, "org.example.files");
        // Without this mapping, getType would have no type to return for the .xlsx extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // The .xlsx name makes Sheets.workbook write the XSSF format.
        File chosen = Sheets.workbook(new File(RuntimeEnvironment.getApplication().getFilesDir(), "chosen.xlsx"),
                Sheets.BIOLOGY);
        Uri uri = Uri.parse("content://org.example.files/chosen.xlsx");
        // Each time the URI is opened, a new FileInputStream on the written file is returned. The
        // checked IOException is rethrown unchecked because the supplier lambda cannot throw it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(chosen);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });

        ImportExamHomeActivity home = open(ImportExamHomeActivity.class, new Intent());
        ListView list = home.findViewById(R.id.list_view_main);
        // This walks the home list to the first TableCellItem whose url contains "import_from_sd";
        // rows of other kinds fail the instanceof test and are skipped.
        int usb = 0;
        while (!(list.getItemAtPosition(usb) instanceof com.quasavo.mtestm.model.TableCellItem)
                || !((com.quasavo.mtestm.model.TableCellItem) list.getItemAtPosition(usb)).url().contains("import_from_sd"))
            usb++;
        // The click must start an ACTION_GET_CONTENT chooser. The test then answers it with
        // RESULT_OK and the content URI, the way a file picker would.
        list.performItemClick(null, usb, usb);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(uri));

        ImportMainActivity screen = ImportFileTest.waitForImport((ImportMainActivity) next(home));
        MTOImportSheetResult result = screen.getViewModel().getSheetResult(0);
        assertTrue(result.isImportSuccess());
        assertEquals("chosen.xlsx", result.fileName());
    }

    @Test
    public void fileSentOverWiFiIsImported() throws Exception {
        launch();
        // The active network is made a connected Wi-Fi one before the activity is built, since
        // setup() runs the activity's creation.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // setup() takes the activity through create, start and resume. The finally block pauses,
        // stops and destroys it even when an assertion fails.
        ActivityController<ImportWiFiActivity> controller = Robolectric.buildActivity(ImportWiFiActivity.class).setup();
        try {
            // This lets main-looper work posted during setup run before the test connects to port
            // 8081.
            idle();
            ImportWiFiActivity wifi = controller.get();
            // The root page must hold a form whose action is "upload", which is the path posted to
            // below.
            String page = read(new URL("http://127.0.0.1:8081/").openConnection());
            assertTrue(page.contains("action='upload'"));

            // The name "sent.xls" makes Sheets.workbook write the HSSF format; only its bytes are
            // sent.
            byte[] workbook = java.nio.file.Files.readAllBytes(
                    Sheets.workbook(ImportFileTest.cache("sent.xls"), Sheets.BIOLOGY).toPath());
            HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:8081/upload").openConnection();
            upload.setDoOutput(true);
            // The boundary named here must match the "--BOUNDARY" delimiters written into the
            // body. The body is one part named "file" with its filename, then the workbook bytes,
            // then the closing "--BOUNDARY--", with CRLF line ends as multipart requires.
            upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=BOUNDARY");
            try (OutputStream out = upload.getOutputStream()) {
                out.write(("--BOUNDARY\r\nContent-Disposition: form-data; name=\"file\"; filename=\"sent.xls\"\r\n"
                        + "Content-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(workbook);
                out.write("\r\n--BOUNDARY--\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response is what completes the request. The reply must contain the
            // localized wifi_upload_ok text; the idle that follows lets the activity act on the
            // upload on the main thread.
            assertTrue(read(upload).contains(wifi.getString(R.string.wifi_upload_ok)));
            idle();

            ImportMainActivity screen = ImportFileTest.waitForImport((ImportMainActivity) next(wifi));
            assertTrue(screen.getViewModel().getSheetResult(0).isImportSuccess());
            // The upload is kept as cacheDir/wifi/sent.xls, and this asserts that this exact file
            // is the one that was imported.
            assertEquals(new File(wifi.getCacheDir(), "wifi/sent.xls"), screen.getViewModel().getImportedFile().file());
        } finally {
            controller.pause().stop().destroy();
            idle();
        }
    }

    @Test
    public void templateDownloadedAfterTheWebPageWasLeftShowsNoDialog() throws Exception {
        launch();
        // The template handler blocks on this latch, so the download can only finish after the
        // page's activity has been destroyed.
        CountDownLatch left = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort().
        com.sun.net.httpserver.HttpServer site = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/template.xls", exchange -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The reply has status 200, a declared length of 4, and exactly four body bytes.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{1, 2, 3, 4});
            exchange.close();
        });
        site.start();
        try {
            ActivityController<HowToWebViewActivity> controller = Robolectric.buildActivity(HowToWebViewActivity.class, new Intent()
                    .putExtra(HowToWebViewActivity.ARG_TITLE, "How to").putExtra(HowToWebViewActivity.ARG_SOURCE, "http://127.0.0.1:" + server.port() + "/site/welcome.html")).setup();
            WebView web = controller.get().findViewById(R.id.webView);
            // The web view client is called directly with the template URL, as if a link on the
            // loaded page had been followed.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:" + site.getAddress().getPort() + "/template.xls");
            // The order matters: the activity is finished and destroyed before the latch is
            // released. Counting down first would let the download finish while the page was still
            // alive.
            controller.get().finish();
            controller.pause().stop().destroy();
            left.countDown();
            idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // stop(0) shuts the local site down without waiting for open exchanges.
            site.stop(0);
        }
    }

    /**
     * This drains the connection's stream into memory and decodes it as UTF-8. For an
     * HttpURLConnection, getInputStream sends any body already written and throws an IOException
     * on an error status.
     */
    private static String read(java.net.URLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }
}
