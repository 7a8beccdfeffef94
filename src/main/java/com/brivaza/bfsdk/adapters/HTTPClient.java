/*
 * Runs each request on a new thread with HttpURLConnection and posts the outcome to the main
 * looper, so callers get onSuccess or onError there rather than on the worker thread. A caller
 * builds a Request, sets its method, headers and body, then calls send. A 2xx answer becomes a
 * Response carrying its text, any other status becomes an Error with that status, and an
 * IOException becomes an Error with status 0.
 */
package com.brivaza.bfsdk.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Sends one HTTP request off the main thread and calls back exactly once, on the main thread.
 */
public class HTTPClient {

    public HTTPClient(Context context) {
    }

    public void send(final Request request, final Callback callback) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any method value other than 1 is sent as GET.
                connection.setRequestMethod(request.method == 1 ? "POST" : "GET");
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // Without a body, no output stream is opened and the request carries no content.
                if (request.body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(request.body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // getResponseCode sends the request and waits for the answer. A failed connection,
                // or a connect or read timeout after 15 seconds, throws IOException, which the
                // catch below handles.
                int status = connection.getResponseCode();
                boolean succeeded = status >= 200 && status < 300;
                // The error stream can be null when the answer has no body, and read turns that
                // into "".
                String body = read(succeeded ? connection.getInputStream() : connection.getErrorStream());
                connection.disconnect();
                // body and status are each assigned once, so the posted lambdas can capture them,
                // and the Response or Error is built when the lambda runs on the main thread.
                mainThread.post(succeeded ? () -> callback.onSuccess(new Response(body)) : () -> callback.onError(new Error(status, body)));
            } catch (IOException e) {
                mainThread.post(() -> callback.onError(new Error(0, e.toString())));
            }
        }).start();
    }

    private static String read(InputStream in) {
        if (in == null) return "";
        // The \A delimiter matches only at the start of input, so the whole stream comes back as
        // one token, and an empty stream gives "".
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    public static class Request {
        private final String url;
        /**
         * Headers keep the order they were added in, and adding the same name twice keeps the
         * later value.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();
        private int method = 0;
        private String body;

        public Request(String url) {
            this.url = url;
        }

        /** 0 is GET, 1 is POST. */
        public void setMethod(int method) {
            this.method = method;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        /** Sent as UTF-8. */
        public void setBody(String body) {
            this.body = body;
        }
    }

    public static class Response {
        private final String body;

        Response(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    /** A status other than 2xx with the answer's text, or status 0 and the failure when no answer came. */
    public static class Error {
        public final int status;
        public final String message;

        Error(int status, String message) {
            this.status = status;
            this.message = message;
        }
    }

    public abstract static class Callback {
        public abstract void onSuccess(Response response);

        public abstract void onError(Error error);
    }
}
