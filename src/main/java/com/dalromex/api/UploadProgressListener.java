package com.dalromex.api;

public interface UploadProgressListener {


    /**
     * Reports uploaded against total length for fileName; isFinish signals completion.
     */
    void update(String fileName, long length, long uploaded, boolean isFinish);
}
