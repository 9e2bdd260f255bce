package com.example.webdownloadexample;

import com.example.webdownloadlibrary.WebDownloadUtil;
import com.example.webdownloadlibrary.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: an app that downloads -Durl into the folder -Ddir, then sends one GET to it.
 * Run it with the README's example command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url");
        // The file is named after the last path segment of the URL.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        WebDownloadUtil download = new WebDownloadUtil();
        download.init(url, System.getProperty("dir"), fileName, RuntimeEnvironment.getApplication());
        System.out.println(fileName + ": " + download.getFileLength() + " bytes");
        download.startDownload();
        // Polls every 100 ms with no time limit, so an unreachable URL keeps this loop running.
        while (!download.getFinish()) {
            System.out.println("percent: " + download.getPercent());
            Thread.sleep(100);
        }
        // The loop ends before printing the final state, so the finished percent is printed here.
        System.out.println("percent: " + download.getPercent());
        download.close();

        // A plain GET through WebUtil; deal() prints the body, and checkIsSuccess() reports how
        // that request went.
        new WebUtil() {
            @Override
            public boolean deal(String data) {
                System.out.println("GET: " + data);
                return true;
            }
        }.dealData(url, null);
        System.out.println("success: " + WebUtil.checkIsSuccess());
    }
}
