/*
 * Keeps one process-wide fixed pool, sized to the processor count. It is created on first request
 * and is never shut down here.
 */
package com.mirelia.android.cutecut.aveditor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool on which segments load their assets off the UI thread. Work submitted here reaches
 * the segment listeners on pool threads.
 */
public class AssetLoadingThreadPool {
    private static ExecutorService sharedExecutorService;

    /**
     * Synchronized so that concurrent first calls create only one pool.
     */
    public static synchronized ExecutorService sharedExecutorService() {
        if (sharedExecutorService == null) {
            sharedExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }
        return sharedExecutorService;
    }
}
