/*
 * Downloads one byte range of a remote file into the matching place in a local file, starting
 * after any bytes the ThreadInfo already records as done. Each instance handles one ThreadInfo
 * when run and reports a finished range through readDataProgress.
 */
package com.example.webdownloadlibrary;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

public class DownThread extends Web implements Runnable {

    private ThreadInfo info;

    public DownThread(ThreadInfo info) {
        super();
        this.info = info;
    }

    @Override
    public void run() {
        // The start offset plus the bytes already fetched gives the resume point: start 1000 with
        // now 200 gives 1200, and a value past the end means the range is complete.
        int from = info.getStart() + info.getNow();
        if (from > info.getEnd()) {
            readDataProgress.onReadFinish(info.getId());//已下载完成
            return;
        }
        try {
            HttpURLConnection connection = getHttpConnectionByGet(info.getUrl());
            // The Range end is inclusive, so the example above sends "bytes=1200-1999" for end
            // 1999.
            connection.setRequestProperty(RANGE, "bytes=" + from + "-" + info.getEnd());
            RandomAccessFile randomAccessFile = new RandomAccessFile(info.getPath(), MODE);
            // Seeking to the same offset keeps each range's bytes at their position in the remote
            // file.
            randomAccessFile.seek(from);
            getData(connection, info.getId(), randomAccessFile);
            randomAccessFile.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
