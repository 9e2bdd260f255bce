/*
 * Downloads over HTTP GET into a RandomAccessFile while a listener controls the copy loop.
 * getHttpConnectionByGet builds the connection, and getData streams the body in 4 KB chunks.
 * Before each write, getData asks the listener whether to wait or stop, then reports running byte
 * counts and the end of the stream. The default listener never pauses or stops, so a caller that
 * wants control must pass its own listener through setReadDataProgress.
 */
package com.example.webdownloadlibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Web {

    static final String RANGE = "range";
    static final String GET = "GET";
    /**
     * RandomAccessFile mode that opens the file for reading and writing and creates it if absent.
     */
    static final String MODE = "rw";

    int connectTimeout = 5000;
    /**
     * Until setReadDataProgress replaces it, progress and finish calls are ignored.
     */
    OnReadDataListener readDataProgress = new ReadDataAdapter();

    class ReadDataAdapter implements OnReadDataListener {

        @Override
        public void onNowProgress(int id, int nowProgress) {

        }

        @Override
        public void onReadFinish(int id) {

        }

        @Override
        public boolean isStopDownLoad() {
            return false;
        }

        @Override
        public boolean isContinueDownLoad() {
            return true;
        }
    }

    interface OnReadDataListener {
        boolean isContinueDownLoad();     //继续下载？ 暂停...

        boolean isStopDownLoad();         //停止下载...

        void onNowProgress(int id, int nowProgress);       //下载进度

        void onReadFinish(int id);        //下载完成
    }

    HttpURLConnection getHttpConnectionByGet(String URL) throws IOException {
        URL url = new URL(URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(GET);
        connection.setConnectTimeout(connectTimeout);
        return connection;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    void getData(HttpURLConnection connection, int id, RandomAccessFile randomAccessFile) throws IOException {
        InputStream is = null;
        // Only 206 (a ranged reply) or 200 is read; any other code returns with nothing written
        // and no onReadFinish call.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL
                || connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            is = connection.getInputStream();
            int len = -1;
            int sum = 0;
            byte[] bytes = new byte[1024 * 4];
            while ((len = is.read(bytes)) != -1) {
                // Spins while paused; a stop request also ends the wait, and the check below then
                // drops the chunk already read.
                while ((!readDataProgress.isContinueDownLoad()) && !readDataProgress.isStopDownLoad()) {
                    //下载暂停
                }

                if ((readDataProgress.isStopDownLoad())) {
                    return;//下载停止
                }

                randomAccessFile.write(bytes, 0, len);
                // sum counts only the bytes of this call, so progress starts again at 0 for each
                // connection.
                sum += len;
                readDataProgress.onNowProgress(id, sum);//下载进度
            }
            // Reached only when the stream ends, never after a stop.
            readDataProgress.onReadFinish(id);//下载完成

        }
    }


    public void setReadDataProgress(OnReadDataListener readDataProgress) {
        this.readDataProgress = readDataProgress;
    }

    public static void start(Runnable runnable) {
        // Each call builds a new cached pool and submits one task to it.
        ExecutorService pool = Executors.newCachedThreadPool();
        pool.execute(runnable);
    }
}
