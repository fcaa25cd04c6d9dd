/*
 * Converts HTML to a PDF file in stages on the main thread. convert posts start. start loads the
 * HTML into a new WebView, and the page-load callback then calls print. print lays out and writes
 * the pages through the WebView's print adapter. Every exit from print, whether it succeeds, fails
 * or is cancelled, ends in finish, which closes the file, releases the WebView and reports the
 * outcome to the callback.
 */
package com.quasavo.mtestm.util;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Turns HTML into an A4 PDF file: an off-screen WebView loads the HTML and its print adapter
 * writes the pages. convert may be called from any thread; the callback runs on the main
 * thread.
 */
public class PdfConverter {

    public interface PdfConverterCallback {
        void onPdfConverterSuccess(File pdfFile);

        void onPdfConverterFail();
    }

    private static PdfConverter sInstance;

    /**
     * A handler on the main looper, because a WebView must be created and used on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The WebViews of running conversions, held so they are not collected before they finish.
     */
    private final Set<WebView> mWebViews = new HashSet<>();

    public static synchronized PdfConverter getInstance() {
        if (sInstance == null) {
            sInstance = new PdfConverter();
        }
        return sInstance;
    }

    /**
     * @param baseUrl folder (or URL) that relative links in the HTML, such as images, resolve against
     */
    public void convert(final Context context, final String html, final String baseUrl, final File outputPdf,
                        final PdfConverterCallback callback) {
        // Posted so the WebView is built on the main looper whatever thread the caller is on.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                start(context, html, baseUrl, outputPdf, callback);
            }
        });
    }

    private void start(Context context, String html, String baseUrl, final File outputPdf,
                       final PdfConverterCallback callback) {
        final WebView webView = new WebView(context);
        mWebViews.add(webView);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            // onPageFinished can fire more than once for a single load, so this flag lets only the
            // first call start printing.
            private boolean mPrinting;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mPrinting) {
                    return;
                }
                mPrinting = true;
                print(webView, outputPdf, callback);
            }
        });
        String base = baseUrl;
        if (base != null && !base.contains("://")) {
            base = "file://" + (base.endsWith("/") ? base : base + "/");
        }
        webView.loadDataWithBaseURL(base, html, "text/html", "UTF-8", null);
    }

    private void print(final WebView webView, final File outputPdf, final PdfConverterCallback callback) {
        // The name passed here becomes the print job's document name.
        final PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(outputPdf.getName());
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        // The adapter is driven by hand in the framework's order: onStart, onLayout, onWrite, and
        // then onFinish inside finish.
        adapter.onStart();
        // There are no previous attributes and no cancellation signal, and an empty Bundle is
        // passed as the extras.
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor descriptor;
                try {
                    // Missing parent folders are created first, because opening with MODE_CREATE
                    // does not create them.
                    File parent = outputPdf.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    // Truncating clears out any older, longer file at this path.
                    descriptor = ParcelFileDescriptor.open(outputPdf, ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (IOException e) {
                    e.printStackTrace();
                    // No descriptor was opened, so finish has nothing to close and reports a
                    // failure.
                    finish(webView, adapter, null, null, callback);
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                // This is the only call that passes outputPdf, which is the
                                // success case of finish.
                                finish(webView, adapter, descriptor, outputPdf, callback);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                finish(webView, adapter, descriptor, null, callback);
                            }

                            @Override
                            public void onWriteCancelled() {
                                finish(webView, adapter, descriptor, null, callback);
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                finish(webView, adapter, null, null, callback);
            }

            @Override
            public void onLayoutCancelled() {
                finish(webView, adapter, null, null, callback);
            }
        }, new Bundle());
    }

    /**
     * Reports success when pdfFile is not null.
     */
    private void finish(WebView webView, PrintDocumentAdapter adapter, ParcelFileDescriptor descriptor,
                        File pdfFile, PdfConverterCallback callback) {
        // onFinish runs on every path, success or failure, after the last call to the adapter.
        adapter.onFinish();
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed close can leave the PDF incomplete, so it is reported as a failure.
                pdfFile = null;
            }
        }
        // Dropping the reference and destroying the WebView here releases it once its conversion
        // has ended.
        mWebViews.remove(webView);
        webView.destroy();
        if (pdfFile != null) {
            callback.onPdfConverterSuccess(pdfFile);
        } else {
            callback.onPdfConverterFail();
        }
    }
}
