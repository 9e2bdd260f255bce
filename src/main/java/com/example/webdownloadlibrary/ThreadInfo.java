/*
 * Holds one download thread's settings: its index, target file path, source URL, byte range and
 * bytes done so far. Each setter returns the same object, so all values can be set in one chained
 * expression.
 */
package com.example.webdownloadlibrary;

public class ThreadInfo {

    private int id;
    private String path;
    private String url;
    /**
     * start and end are inclusive offsets; WebDownloadUtil sets the last range's end to fileLength
     * - 1.
     */
    private int start;
    private int end;
    /**
     * Bytes finished in this range, counting progress restored from preferences plus the current
     * session.
     */
    private int now;

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public ThreadInfo setId(int id) {
        this.id = id;
        return this;
    }

    public int getStart() {
        return start;
    }

    public ThreadInfo setPath(String path) {
        this.path = path;
        return this;
    }

    public ThreadInfo setUrl(String url) {
        this.url = url;
        return this;
    }

    public ThreadInfo setStart(int start) {
        this.start = start;
        return this;
    }

    public int getEnd() {
        return end;
    }

    public ThreadInfo setEnd(int end) {
        this.end = end;
        return this;
    }

    public int getNow() {
        return now;
    }

    public ThreadInfo setNow(int now) {
        this.now = now;
        return this;
    }
}
