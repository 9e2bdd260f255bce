/*
 * Splits one HTTP file into byte ranges, downloads them on parallel threads and keeps per-range
 * progress in SharedPreferences so an unfinished download can resume. init must run first, because
 * it fetches the length, preallocates the file and records the context and name. startDownload
 * then restores saved counts, builds a ThreadInfo and DownThread for each range, and starts them
 * with this object as their listener. pause, start and stop flip the volatile flags that every
 * thread polls. close either saves progress or, once every range has finished, deletes it, while
 * end deletes both the progress and the file.
 */
package com.example.webdownloadlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class WebDownloadUtil extends Web implements Web.OnReadDataListener {
    private final static String TAG = "WebDownloadUtil";
    static final String SAVE_DOWNLOAD_DATA = "WebDownloadUtil_download_data";
    static final String ID_ = "id_";
    static final String OLD_DATA = "old_load_length";

    private String url = null;
    private String path = null;
    private int fileLength;
    private String name = null;
    /**
     * Bytes written in this session for each thread index, filled by onNowProgress.
     */
    private int[] downloadData;
    /**
     * Holds 1 for each thread index once its onReadFinish arrives, otherwise 0.
     */
    private int[] downloadOver;
    /**
     * Saved counts, one slot per thread plus a last slot holding the saved overall total.
     */
    private int[] oldData;
    /**
     * Must be set before startDownload, which sizes every array from it.
     */
    private int threadCount = 4;
    private volatile boolean pause = false;
    private volatile boolean stop = false;
    private float percent = 0;
    private Context context = null;
    private List<DownThread> downThreads = null;
    private ThreadInfo[] threadInfos;
    private int delayTime = 500;//毫秒

    public WebDownloadUtil() {
        super();
    }

    public void init(@NonNull String URL, @NonNull String path, @NonNull String fileName, @NonNull Context context) throws IOException {

        this.context = context;
        this.path = path + "/" + fileName;
        this.url = URL;
        this.name = fileName;
        HttpURLConnection connection = getHttpConnectionByGet(URL);

        // Only a 200 reply sets fileLength and preallocates the file; otherwise fileLength keeps
        // its earlier value, which is 0 on a new object.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            fileLength = connection.getContentLength();
            RandomAccessFile randomAccessFile = new RandomAccessFile(this.path, Web.MODE);
            randomAccessFile.setLength(fileLength);
            randomAccessFile.close();
        }
        connection.disconnect();
    }

    public void startDownload() {
        downloadData = new int[threadCount];
        threadInfos = new ThreadInfo[threadCount];
        downThreads = new ArrayList<>(threadCount);
        downloadOver=new int[threadCount];
        for(int i=0;i<downloadOver.length;i++){
           downloadOver[i]=0;
        }
        // Integer division leaves the remainder to the last part: with fileLength 10 and 4
        // threads, partLength is 2 and the ranges are 0-1, 2-3, 4-5 and 6-9.
        int partLength = fileLength / threadCount;
        oldData = getOldDownloadData();
        for (int i = 0; i < threadCount; i++) {

            if (i == threadCount - 1) {
                ThreadInfo info = new ThreadInfo().setStart(i * partLength).setEnd(fileLength - 1)
                        .setId(i).setUrl(url).setNow(oldData[i]).setPath(path);
                threadInfos[i] = info;
                downThreads.add(new DownThread(info));
            } else {
                ThreadInfo info = new ThreadInfo().setStart(i * partLength).setEnd((i + 1) * partLength - 1)
                        .setId(i).setUrl(url).setPath(path).setNow(oldData[i]);
                threadInfos[i] = info;
                downThreads.add(new DownThread(info));
            }

        }
        for (DownThread downThread : downThreads) {
            downThread.setReadDataProgress(this);
            downThread.setConnectTimeout(connectTimeout);
            WebDownloadUtil.start(downThread);
        }
    }

    public void setThreadCount(int count) {
        this.threadCount = count;
    }

    public void pause() {
        this.pause = true;
    }

    public void start() {
        this.pause = false;
    }

    public void stop() {
        this.stop = true;
    }

    public float getPercent() {
        SystemClock.sleep(delayTime);
        // Blocks for delayTime ms first, then divides the saved total plus session bytes by the
        // file length; for example, 300 saved and 200 new of 1000 gives 0.5.
        percent = getSum() / (fileLength * 1f);
        return percent;
    }

    private int getSum() {
        int sum = oldData[threadCount];
        for (int i : downloadData) {
            sum += i;
        }
        return sum;
    }

    public int getFileLength() {
        return fileLength;
    }

    public boolean getFinish(){
        // True only when every index has reported finish; a thread that stopped early or got a
        // reply other than 200 or 206 never reports.
        for (int i:downloadOver){
            if(i==0){
                return false;
            }
        }
        return true;
    }
    @Override
    public synchronized void onNowProgress(int id, int nowProgress) {
        downloadData[id] = nowProgress;
        threadInfos[id].setNow(oldData[id] + nowProgress);
    }

    @Override
    public void onReadFinish(int id) {
        downloadOver[id]=1;
    }


    @Override
    public boolean isContinueDownLoad() {
        return !pause;
    }

    @Override
    public boolean isStopDownLoad() {
        return stop;
    }

    private void saveDownloadInfo() {

        SharedPreferences.Editor editor = context.getSharedPreferences(SAVE_DOWNLOAD_DATA + "_" + name, Context.MODE_PRIVATE).edit();
        for (ThreadInfo threadInfo : threadInfos) {
            editor.putInt(ID_ + threadInfo.getId(), threadInfo.getNow());
        }
        // The overall total is saved separately and read back into the extra slot of oldData.
        editor.putInt(OLD_DATA, getSum());
        editor.apply();
    }

    private int[] getOldDownloadData() {
        int[] oldData = new int[threadCount + 1];
        SharedPreferences preferences = context.getSharedPreferences(SAVE_DOWNLOAD_DATA + "_" + name, Context.MODE_PRIVATE);

        // When i equals threadCount, the saved overall total overwrites the ID_ lookup.
        for (int i = 0; i < threadCount + 1; i++) {
            oldData[i] = preferences.getInt(ID_ + i, 0);
            if (i == threadCount) {
                oldData[i] = preferences.getInt(OLD_DATA, 0);
            }
        }
        return oldData;
    }

    public void close(){
        // Saved progress is kept only while some range is still unfinished.
        if(getFinish()){
            deleteSharedPreferencesFile();
        }else {
            saveDownloadInfo();
        }
    }

    /**
     * Discards everything: the saved progress and the partly or fully downloaded file.
     */
    public void end(){
        deleteSharedPreferencesFile();
        deleteDownloadFile();
    }
    private void deleteSharedPreferencesFile(){
        // shared_prefs sits beside the files dir, and each preferences file ends in ".xml"
        File sharedFile = new File(context.getFilesDir().getParent() + "/shared_prefs/", SAVE_DOWNLOAD_DATA + "_" + name + ".xml");
        // A missing file is skipped, and a failed delete is only logged.
        if (sharedFile.exists()) {
            if(!sharedFile.delete()){
                Log.e(TAG, SAVE_DOWNLOAD_DATA + "_" + name + "删除失败");
            }
        }
    }
    private void deleteDownloadFile(){
        File downloadFile = new File(path);
        // A failed delete, including when the file does not exist, is only logged.
        if(!downloadFile.delete()){
            Log.e(TAG, name + "删除失败");
        }
    }
}
