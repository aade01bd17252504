/*
 * Wraps an OkHttp request body so an upload reports its progress. writeTo puts a CountingSink over
 * OkHttp's sink, the wrapped body writes through a buffer on top of it, and each chunk that
 * reaches the counter adds to a running byte total that goes to the listener with the file path.
 * Reports are skipped while less than a random 0 to 500 ms has passed since the last one, but the
 * chunk that reaches the content length is always reported, with the done flag true. Content type
 * and length come from the wrapped body.
 */
package com.ixmevex.kiker.http;

import com.dalromex.api.UploadProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class UploadProgressRequestBody extends RequestBody {
    //实际的待包装请求体
    protected RequestBody mDelegate;
    //进度回调接口
    protected UploadProgressListener mListener;
    //包装完成的BufferedSink
    protected CountingSink mCountingSink;
    /**
     * Starts at 0, so the first chunk's time gap is huge and it is always reported.
     */
    private long lastReportTime;

    protected String filePath;

    public UploadProgressRequestBody(String filePath, RequestBody delegate, UploadProgressListener listener) {
        this.mDelegate = delegate;
        this.mListener = listener;
        this.filePath = filePath;
    }

    @Override
    public MediaType contentType() {
        return mDelegate.contentType();
    }

    @Override
    public long contentLength() {
        try {
            return mDelegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // -1 is OkHttp's value for an unknown length.
        return -1;

    }

    /**
     * 重写调用实际的请求体的 writeTo 方法
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new counter on each writeTo call starts the byte total again from zero if the body is
        // written more than once.
        mCountingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(mCountingSink);
        //写入
        mDelegate.writeTo(bufferedSink);
        //必须调用flush，否则最后一部分数据可能不会被写入
        bufferedSink.flush();
    }

    /**
     * 重写进行写入
     */
    protected final class CountingSink extends ForwardingSink {
        private long bytesWritten = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            // Example: a 1000-byte body sent as 400, 400 and 200 may skip the reports at 400 and
            // 800 if they fall inside the random window, but 1000 equals the length and is always
            // reported.
            long contentLength = contentLength();
            // 随机节流（0~500ms），但最后一次进度总要回调
            if (bytesWritten != contentLength && System.currentTimeMillis() - lastReportTime < Math.random() * 500.0) {
                return;
            }
            lastReportTime = System.currentTimeMillis();
            if (null != mListener) {
                mListener.update(filePath, bytesWritten, contentLength, bytesWritten == contentLength);
            }
        }
    }
}
