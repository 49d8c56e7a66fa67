package com.obnonor.lib.task;

public interface SixTaskPoolListener {

    /**
     * Called whenever a task is queued, started, stopped, retried, removed or cleared. It may run
     * on a pool worker thread.
     */
    public void onTaskPoolChanged();
}
