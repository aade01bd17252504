/*
 * Callback reporting a file's upload progress as uploaded against total, plus completion.
 */
package com.dalromex.api;

public interface UploadProgressListener {


    void update(String fileName, long uploaded, long total, boolean isFinish);
}
