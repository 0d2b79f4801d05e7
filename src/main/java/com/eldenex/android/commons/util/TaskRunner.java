package com.eldenex.android.commons.util;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs AsyncTasks in parallel, so that a long task does not hold up the others, and tries again
 * through the handler when the executor refuses a task.
 */
public final class TaskRunner {

    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private static final int MAX_ATTEMPTS = 5;

    private TaskRunner() {
    }

    public static void executeWithRetry(final Handler handler, final AsyncTask<Void, ?, ?> task, final int attempt) {
        executeWithRetry(handler, task, null, attempt);
    }

    public static <P> void executeWithRetry(final Handler handler, final AsyncTask<P, ?, ?> task, final P param,
            final int attempt) {
        try {
            task.executeOnExecutor(EXECUTOR, param);
        } catch (RejectedExecutionException e) {
            if (attempt < MAX_ATTEMPTS) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        executeWithRetry(handler, task, param, attempt + 1);
                    }
                }, 100);
            }
        }
    }
}
