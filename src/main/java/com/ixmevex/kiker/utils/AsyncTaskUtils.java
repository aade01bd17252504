/*
 * Runs a Callable on an AsyncTask worker thread and hands its result or exception to callbacks in
 * onPostExecute. Every overload with a context ends in the seven-argument CharSequence doAsync,
 * which chooses a path. If a title or message is given, doAsyncTip shows an indeterminate
 * ProgressDialog around the task. If both are empty, the three-argument doAsync runs the task with
 * no dialog. A thrown exception or a cancel goes to onError, or only to the log when onError is
 * null.
 */
package com.ixmevex.kiker.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncTaskUtils {
    public interface Callback<T> {
        void onCallback(T param);
    }

    /**
     * Overloads that leave out arguments pass null for onError, so failures are only logged, and
     * false for cancelable.
     */
    public static <T> void doAsync(Context context, int title, int message, Callable<T> callable, Callback<T> onSuccess) {
        doAsync(context, title, message, callable, onSuccess, null, false);
    }

    public static <T> void doAsync(Context context, CharSequence title, CharSequence message, Callable<T> callable, Callback<T> onSuccess) {
        doAsync(context, title, message, callable, onSuccess, null, false);
    }

    public static <T> void doAsync(Context context, int title, int message, Callable<T> callable, Callback<T> onSuccess, boolean cancelable) {
        doAsync(context, title, message, callable, onSuccess, null, cancelable);
    }

    public static <T> void doAsync(Context context, CharSequence title, CharSequence message, Callable<T> callable, Callback<T> onSuccess, boolean cancelable) {
        doAsync(context, title, message, callable, onSuccess, null, cancelable);
    }

    public static <T> void doAsync(Context context, int title, int message,
                                   Callable<T> callable,
                                   Callback<T> onSuccess, Callback<Exception> onError) {
        doAsync(context, title, message, callable, onSuccess, onError, false);
    }

    public static <T> void doAsync(Context context, CharSequence title, CharSequence message,
                                   Callable<T> callable,
                                   Callback<T> onSuccess, Callback<Exception> onError) {
        doAsync(context, title, message, callable, onSuccess, onError, false);
    }

    public static <T> void doAsync(Context context, CharSequence title, CharSequence message,
                                   Callable<T> callable,
                                   final Callback<T> onSuccess,
                                   final Callback<Exception> onError,
                                   boolean cancelable) {

        // TextUtils.isEmpty counts both null and zero length as empty. With title "" and message
        // null, no dialog is shown and the context is never used.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
            doAsync(callable, onSuccess, onError);
        } else {
            doAsyncTip(context, title, message, callable, onSuccess, onError, cancelable);
        }
    }

    public static <T> void doAsync(Context context, int title, int message,
                                   Callable<T> callable,
                                   final Callback<T> onSuccess,
                                   final Callback<Exception> onError,
                                   boolean cancelable) {
        // Both IDs must name string resources, or getString throws Resources.NotFoundException
        // before any task starts.
        doAsync(context,
                context.getString(title),
                context.getString(message),
                callable, onSuccess, onError, cancelable);
    }

    private static <T> void doAsyncTip(Context context, CharSequence title, CharSequence message,
                                       Callable<T> callable,
                                       final Callback<T> onSuccess,
                                       final Callback<Exception> onError,
                                       boolean cancelable) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        // Holds the task started below, so that cancelling the dialog can cancel it.
        final AtomicReference<AsyncTask<Void, Void, T>> task = new AtomicReference<>();
        try {
            progressDialog.setMessage(message);

            // The title may be empty here when only a message was given. In that case the dialog
            // is shown without a title.
            if (!TextUtils.isEmpty(title)) {
                progressDialog.setTitle(title);
            }

            progressDialog.setCancelable(cancelable);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            // Cancelling reports a plain Exception, cancels the task so that onPostExecute fires no
            // callback later, and dismisses the dialog.
            if (cancelable) {
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (onError != null) {
                            onError.onCallback(new Exception());
                        }
                        task.get().cancel(true);
                        dialog.dismiss();
                    }
                });
            }
        } catch (Exception e) {
            progressDialog.hide();
            progressDialog.cancel();
            progressDialog.dismiss();
            e.printStackTrace();
        }

        task.set(new AsyncTask<Void, Void, T>() {
            // mException is written on the worker thread and read in onPostExecute on the main
            // thread. AsyncTask makes writes in doInBackground visible to onPostExecute.
            private Exception mException = null;

            @Override
            public T doInBackground(Void... params) {
                try {
                    // Only Exception subclasses are caught and stored. An Error thrown by the
                    // callable is not turned into an onError call.
                    return callable.call();
                } catch (Exception e) {
                    mException = e;
                    return null;
                }
            }

            @Override
            public void onPostExecute(T result) {
                // A failure while closing the dialog is only logged, so the callbacks below still
                // run. The cancel listener is dropped first: this cancel is not the user's.
                try {
                    progressDialog.setOnCancelListener(null);
                    progressDialog.hide();
                    progressDialog.cancel();
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.e("Error", e.getMessage(), e);
                }

                // 如果在子线程中调用了cancel，则返回new Exception()
                if (isCancelled()) {
                    this.mException = new Exception();
                }
                // Success means only that no exception was recorded. A callable that returns null
                // still reaches onSuccess with null.
                if (this.mException == null) {
                    if (onSuccess != null) {
                        // Unlike the dialog-less doAsync, an exception thrown by onSuccess here is
                        // not caught and is not passed to onError.
                        onSuccess.onCallback(result);
                    }
                } else if (onError == null) {
                    Log.e("Error", this.mException.getMessage(), this.mException);
                } else {
                    onError.onCallback(this.mException);
                }
            }
        });
        // execute() queues the task on AsyncTask's default executor. AsyncTask expects this call,
        // and the dialog calls above, to be made on the main thread.
        task.get().execute((Void[]) null);
    }


    /**
     * This is the path taken without a dialog. No reference to the task is kept, so the caller has
     * no way to cancel it.
     */
    public static <T> void doAsync(Callable<T> callable, final Callback<T> onSuccess, final Callback<Exception> onError) {
        new AsyncTask<Void, Integer, T>() {
            private Exception mException = null;

            @Override
            public T doInBackground(Void... params) {
                try {
                    return callable.call();
                } catch (Exception e) {
                    mException = e;
                    return null;
                }
            }

            @Override
            public void onPostExecute(T result) {

                // 如果在子线程中调用了cancel，则返回new Exception()
                if (isCancelled()) {
                    this.mException = new Exception();
                }
                if (this.mException == null) {
                    if (onSuccess != null) {
                        // 运行调用方的onSuccess时捕获回调时异常
                        try {
                            onSuccess.onCallback(result);
                        } catch (Exception e) {
                            // An exception thrown by onSuccess is handled like a task failure: it
                            // goes to onError, or to the log when onError is null. Exceptions
                            // thrown by onError itself are not caught.
                            if (onError == null) {
                                Log.e("Error", e.getMessage(), e);
                            } else {
                                onError.onCallback(e);
                            }
                        }
                    }
                } else if (onError == null) {
                    Log.e("Error", this.mException.getMessage(), this.mException);
                } else {
                    // onError gets the exact exception from call(), or a plain message-less
                    // Exception when the task was cancelled.
                    onError.onCallback(this.mException);
                }
            }
        }.execute((Void[]) null);
    }
}
