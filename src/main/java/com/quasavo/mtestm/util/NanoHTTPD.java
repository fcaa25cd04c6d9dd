package com.quasavo.mtestm.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The small web server of the Wi-Fi import, on org.nanohttpd 2.3.1 (fi.iki.elonen), with the
 * public Response constructors of the older NanoHTTPD API.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(int port) {
        super(port);
    }

    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

        /**
         * 200 OK with an HTML page.
         */
        public Response(String html) {
            this(Status.OK, MIME_HTML, html);
        }

        /**
         * The text is sent as UTF-8.
         */
        public Response(IStatus status, String mimeType, String text) {
            this(status, mimeType, text.getBytes(StandardCharsets.UTF_8));
        }

        private Response(IStatus status, String mimeType, byte[] data) {
            super(status, mimeType, new ByteArrayInputStream(data), data.length);
        }
    }
}
