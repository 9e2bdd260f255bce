/*
 * Runs one HTTP GET or POST request and hands the response body to a subclass. dealData picks the
 * connection builder from the type chosen in the constructor. It treats any reply other than 200,
 * or any IOException, as failure; otherwise it reads the body and passes it to deal, whose return
 * value decides success. The outcome is stored per thread, so checkIsSuccess reports the last
 * dealData run on the calling thread and returns true on a thread that never ran one.
 */
package com.example.webdownloadlibrary;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class WebUtil {

    static final String CONTENT_TYPE = "Content-Type";
    static final String CONTENT_LENGTH = "Content-Length";
    static final String POST = "POST";
    static final String GET = "GET";
    private Type type;
    /**
     * Sent as Content-Type on POST requests only.
     */
    private String contentType = "application/x-www-form-urlencoded";
    /**
     * Milliseconds, applied when each connection is built, so the setters affect only connections
     * opened afterwards.
     */
    private int connectTimeout = 5000;
    private int readTimeout = 5000;
    static final ThreadLocal<Boolean> isSuccess = new ThreadLocal<Boolean>() {//each thread's own last request
        @Override
        protected Boolean initialValue() {
            return true;
        }
    };

    public enum Type {GET, POST}

    /**
     * Uses GET when no type is given.
     */
    public WebUtil() {
        this(Type.GET);
    }

    public WebUtil(Type type) {
        super();
        this.type = type;
    }

    private HttpURLConnection getHttpConnectionByGet(String URL) throws IOException {
        URL url = new URL(URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(GET);
        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connectTimeout);
        return connection;
    }

    private HttpURLConnection getHttpConnectionByPost(String URL, String data) throws IOException {
        URL url = new URL(URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(POST);
        connection.setDoOutput(true);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestProperty(CONTENT_TYPE, contentType);
        // A null body is sent as an empty one. The bytes use the platform default charset, and
        // Content-Length comes from the byte count, so the header matches what is written.
        byte[] body = (data == null ? "" : data).getBytes();
        connection.setRequestProperty(CONTENT_LENGTH, body.length + "");
        // Writing the body here sends the request before dealData asks for the response code.
        OutputStream os = connection.getOutputStream();
        os.write(body);
        os.close();
        return connection;
    }

    private String getData(HttpURLConnection connection) throws IOException {
        BufferedReader br = null;
        InputStream is = null;
        StringBuilder response = null;
        String readLine = null;
        is = connection.getInputStream();
        br = new BufferedReader(new InputStreamReader(is));
        response = new StringBuilder();
        // readLine drops line breaks, so a multi-line body arrives as one joined string.
        while ((readLine = br.readLine()) != null) {
            response.append(readLine);
        }
        br.close();
        is.close();
        return response.toString();

    }


    /**
     * Receives the body of a 200 reply; returning false marks the request as failed.
     */
    public abstract boolean deal(String data);

    public void dealData(@NonNull String URL, @Nullable String data) {
        String result = null;
        HttpURLConnection connection = null;
        boolean isSuccess = true;//this request's own result, kept for its thread at the end
        try {
            if (this.type == Type.POST) {
                connection = getHttpConnectionByPost(URL, data);
            } else if (this.type == Type.GET) {
                connection = getHttpConnectionByGet(URL);
            }
            // Any code other than 200, including other 2xx codes, counts as failure, and the body
            // is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                isSuccess = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        }
        if (isSuccess) {
            try {
                if (connection != null) {
                    result = getData(connection);
                } else {
                    isSuccess = false;
                }

            } catch (IOException e) {
                e.printStackTrace();
                isSuccess = false;
                connection.disconnect();
            }
        }
        if (isSuccess) {
            isSuccess = deal(result);
            // The connection is closed only after deal returns.
            connection.disconnect();
        }
        WebUtil.isSuccess.set(isSuccess);
    }

    public static void start(Runnable runnable) {
        // Each call builds a new cached pool that runs one task.
        ExecutorService pool = Executors.newCachedThreadPool();
        pool.execute(runnable);
    }

    public static boolean checkIsSuccess() {
        return isSuccess.get();
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
