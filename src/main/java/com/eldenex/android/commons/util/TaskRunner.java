/*
 * Sends AsyncTasks to a shared cached thread pool instead of the default serial executor. When the
 * pool rejects a task, the same call is posted again through the given Handler after 100 ms. Both
 * overloads build the params array and go through run, which counts the attempts.
 */
package com.eldenex.android.commons.util;

import android.os.AsyncTask;
import android.os.Handler;

import java.lang.reflect.Array;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs AsyncTasks in parallel, so that a long task does not hold up the others, and tries again
 * through the handler when the executor refuses a task.
 */
public final class TaskRunner {

    /**
     * Creates threads as needed and reuses idle ones, so tasks never wait behind each other.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private static final int MAX_ATTEMPTS = 5;

    private TaskRunner() {
    }

    public static void executeWithRetry(final Handler handler, final AsyncTask<Void, ?, ?> task, final int attempt) {
        run(handler, task, new Void[0], attempt);
    }

    /**
     * Runs the task with the one parameter, in an array of the parameter's own type, as the task's
     * doInBackground expects it.
     */
    @SuppressWarnings("unchecked")
    public static <P> void executeWithRetry(final Handler handler, final AsyncTask<P, ?, ?> task, final P param,
            final int attempt) {
        // The array must have the parameter's own class rather than be an Object[]: a task typed
        // as AsyncTask<String, ...> casts its params to String[], and an Object[] would throw
        // ClassCastException. A null param fails here with a NullPointerException.
        final P[] params = (P[]) Array.newInstance(param.getClass(), 1);
        params[0] = param;
        run(handler, task, params, attempt);
    }

    private static <P> void run(final Handler handler, final AsyncTask<P, ?, ?> task, final P[] params, final int attempt) {
        try {
            task.executeOnExecutor(EXECUTOR, params);
        } catch (RejectedExecutionException e) {
            // The retry runs on the handler's thread. Starting from 0, attempts 0 to 5 are tried,
            // six in all; after the last rejection the task is dropped without notice.
            if (attempt < MAX_ATTEMPTS) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        TaskRunner.run(handler, task, params, attempt + 1);
                    }
                }, 100);
            }
        }
    }
}
