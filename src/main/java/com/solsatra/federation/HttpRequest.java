/*
 * Runs one HTTP GET, POST or DELETE on a worker thread and exposes the outcome through public
 * fields that callers poll. execute waits for any earlier run on the same object, resets it,
 * builds the final url and starts run. run opens the connection, follows a 302 by re-executing,
 * and reads the body into response. Failure paths set done and record responseCode,
 * responseMessage or error, while success leaves done false and sets response. cancel releases the
 * connection once per execute and is also reached through reset and the finally block of run.
 */
package com.solsatra.federation;

import com.solsatra.android.wrapper.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpRequest implements Runnable {

    public int responseCode;
    public String responseMessage;
    public Exception error;
    /**
     * True only after a failed run (null url, missing POST body, unaccepted status or exception);
     * a successful run leaves it false.
     */
    public boolean done;
    /**
     * Body text decoded as UTF-8, set only on success and cleared by reset.
     */
    public String response;
    private OutputStream outputStream;
    private InputStream inputStream;
    private HttpURLConnection connection;
    /**
     * True from execute until the worker finishes or cancel runs; waitWhileRunning blocks on it.
     */
    private boolean running;
    private boolean failed;
    /**
     * Guards cancel so it releases resources once per execute; execute clears it, and run checks
     * it between steps to stop early.
     */
    private boolean cancelled;
    /**
     * Set before re-executing on a 302 so the finally block of the old run does not cancel the new
     * request that execute has just started on this object.
     */
    private boolean redirected;
    private String url;
    private String queryString;
    private String contentType = "application/x-www-form-urlencoded";
    /**
     * Identity hash as text, used only in log messages and toString.
     */
    private String requestTag = "" + hashCode();
    private byte[] buffer = new byte[1024];
    private Thread worker;
    private byte[] responseBytes;
    private int method;

    private synchronized void storeResponse(ByteArrayOutputStream byteArrayOutputStream, String data) throws UnsupportedEncodingException {

        if (data != null) {
            response = data;
        } else {
            // A non-null data argument is stored as given instead of the buffer's contents; the
            // buffer is emptied either way.
            response = byteArrayOutputStream.toString("UTF-8");
        }
        byteArrayOutputStream.reset();
    }

    private static String getScheme(String url) {
        int end = url.indexOf("://");
        if (end != -1) {
            return url.substring(0, end);
        }
        return null;
    }

    /**
     * Returns the part between the scheme and the first slash, port included: for scheme https,
     * host h, port 8443 and path /p it gives h:8443.
     */
    private static String getHost(String url) {

        String remainder = url;

        String scheme = getScheme(remainder);
        if (scheme != null) {
            remainder = stripScheme(remainder);
        }

        int slash = remainder.indexOf("/");
        if (slash != -1) remainder = remainder.substring(0, slash);

        return "" + remainder;
    }

    private static String stripScheme(String address) {
        // Callers check getScheme first, since without :// getScheme returns null and this call
        // throws.
        return address.substring(getScheme(address).length() + 3);
    }

    private synchronized void cancel() {
        // Each close step goes on after a failure and leaves the last exception in error.
        if (!cancelled) {
            cancelled = true;
            if (connection != null) {
                String message = "HTTP:[" + requestTag + "]: cancel";
                if (inputStream != null) {
                    try {
                        synchronized (connection) {
                            inputStream.close();
                        }
                    } catch (Exception ex) {
                        error = ex;
                    }
                }
                if (connection != null) {
                    try {
                        synchronized (connection) {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        error = e;
                    }
                }
                if (outputStream != null) {
                    try {
                        synchronized (outputStream) {
                            outputStream.close();
                        }
                    } catch (Exception ex) {
                        error = ex;
                    }
                }
                outputStream = null;
            }
            inputStream = null;
            connection = null;
            running = false;
            worker = null;
            // DeviceInfo is notified each time cancel does its work, whether or not a connection
            // was open.
            DeviceInfo.onConnectionClosed();

            if (failed) {
                failed = false;
            }
        }
    }

    private void waitWhileRunning() {

        while (running) {
            try {
                synchronized (this) {
                    // Polls every 50 ms rather than waiting for a notify.
                    wait(50);
                }
            } catch (Exception e) {
                error = e;
            }
        }
    }

    // method: 0 = GET, 1 = POST (query sent as body), 2 = DELETE
    public final void execute(String url, String query, int method) {
        this.method = method;

        String[] requestMethods = {"GET", "POST", "DELETE"};

        // method indexes the name table, so a value outside 0 to 2 throws before anything starts.
        String message = "HTTP:[" + requestTag + "]: " + requestMethods[method] + ": url [" + url + "] ";
        message += "[" + query + "] ";

        // Waits for a run still in progress on this object, then cancels its connection and clears
        // the old response before starting over.
        waitWhileRunning();
        reset();
        running = true;
        cancelled = false;

        if (method == 1) {
            this.url = url;
            queryString = query;
        } else {
            if ((query == null) || ("".equals(query))) {
                this.url = url;
            } else {
                boolean questionMarks = true;
                // A query that starts with ? or a url that ends with ? gets no extra ?; for url /a
                // and query x=1 the result is /a?x=1.
                if (query.startsWith("?") || url.endsWith("?")) {
                    questionMarks = false;
                }
                url += (questionMarks ? "?" : "") + query;

                this.url = url;
            }
        }

        done = false;
        // A new worker thread is started for every execute, including each redirect.
        Thread thread = new Thread(this);
        worker = thread;
        thread.start();
    }

    public final void reset() {
        cancel();
        done = false;
        response = null;
        responseBytes = null;
    }

    @Override
    public final void run() {
        String port = null;
        System.currentTimeMillis();
        // These early returns sit outside the try, so the finally block does not run for them.
        if (url == null) {
            String message = "HTTP:[" + requestTag + "]: run: URL is null";
            failed = true;
            cancel();
            done = true;
            running = false;
            return;
        }

        if ((method == 1) && (queryString == null)) {
            String message = "HTTP:[" + requestTag + "]: run: Query is null";
            failed = true;
            cancel();
            done = true;
            running = false;
            return;
        }
        try {

            done = false;
            String message = "HTTP:[" + requestTag + "]: run:connecting to [" + url + "]";

            if (cancelled) {
                running = false;
                return;
            }


            String scheme = getScheme(url);
            String hostAndPort = getHost(url);
            int colon = hostAndPort.indexOf(":");
            // host drops the port from host:port, and port is taken from the text after the colon.
            String host = colon != -1 ? hostAndPort.substring(0, colon) : hostAndPort;
            String authority = getHost(url);
            int portColon = authority.indexOf(":");
            if (portColon != -1) {
                port = authority.substring(portColon + 1, authority.length());
            }
            String path = url;
            if (getScheme(path) != null) {
                path = stripScheme(path);
            }
            int slash = path.indexOf("/");
            // The path keeps any query string, so it is passed to URL as the file part.
            path = slash != -1 ? path.substring(slash) : "";

            // Without an explicit port, https uses 443 and any other scheme 80; a non-numeric port
            // throws NumberFormatException, which the catch below handles.
            if (port == null) {
                boolean secure = "https".equals(scheme);
                port = "80";
                if (secure) {
                    port = "443";
                }
            }

            URL requestUrl = new URL(scheme, host, Integer.parseInt(port), path);
            connection = (HttpURLConnection) requestUrl.openConnection();

            if (method == 1) {
                connection.setDoOutput(true);
            } else {
                connection.setDoOutput(false);
            }

            if (method == 2) {
                connection.setRequestMethod("DELETE");
            }


            if (method == 1) {
                connection.setRequestMethod("POST");
            } else if (method == 0) {
                connection.setRequestMethod("GET");
            }

            if (method == 1) {
                connection.setRequestProperty("Content-Type", contentType);
                byte[] postBody = queryString.getBytes();
                connection.setRequestProperty("Content-Length", String.valueOf(postBody.length));
                outputStream = connection.getOutputStream();
                outputStream.write(postBody);
                outputStream.flush();

            }
            message += "HTTP:[" + requestTag + "]: run: receive";
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            long serverDate = connection.getDate();
            if (responseCode == 302) {
                // running must be false before execute is called from this worker thread, or
                // waitWhileRunning would wait on its own thread.
                running = false;
                redirected = true;
                execute(connection.getHeaderField("Location"), queryString, method);
                return;
            }
            // Only 200 and 202 count as success; any other code, 302 aside, fails the request with
            // done set.
            if ((responseCode != 200) && (responseCode != 202)) {
                message = "HTTP:[" + requestTag + "]:  Error: response code: " + responseCode;
                message = "HTTP:[" + requestTag + "]:  Error: message: " + responseMessage;
                failed = true;
                cancel();
                done = true;
                running = false;
                return;
            }
            if (cancelled) {
                running = false;
                return;
            }
            synchronized (connection) {
                inputStream = connection.getInputStream();
            }
            Thread.yield();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bytesRead;
            do {
                // Checked before each 1024-byte read so a cancel stops the download between
                // chunks.
                if (cancelled) {
                    running = false;
                    return;
                }
                bytesRead = inputStream.read(buffer, 0, 1024);
                if (bytesRead == -1) {
                    break;
                }
                baos.write(buffer, 0, bytesRead);
            } while (bytesRead != -1);
            message = "HTTP:[" + requestTag + "]: run: received [" + baos.toString() + "]";

            message = "HTTP:[" + requestTag + "]: run: total bytes read: [" + baos.size() + "]";

            storeResponse(baos, null);
            return;
        } catch (Exception e) {
            String message = "HTTP:[" + requestTag + "]: run: exception : " + e.toString();
            e.printStackTrace();
            done = true;
            running = false;
            error = e;
        } finally {

            String message = "HTTP:[" + requestTag + "]: run: finally";
            // On success this cancel releases the connection while response stays set; on a
            // cancelled run it does nothing, because cancelled is already true.
            if (!redirected) {
                failed = true;
                cancel();
            }
            redirected = false;
        }
    }

    @Override
    public final String toString() {
        return requestTag + ": " + url;
    }
}
