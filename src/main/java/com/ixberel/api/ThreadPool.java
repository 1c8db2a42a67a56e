package com.ixberel.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's blocking work (HTTP requests, store queries) off the UI thread.
 */
public class ThreadPool {
    private static final ExecutorService _executor = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        _executor.execute(task);
    }
}
