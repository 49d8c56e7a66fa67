/*
 * Base for a named unit of work. Subclasses implement exec, whose result says whether the run
 * succeeded, and onStop, which is called after stopped has been set, so a false result can be told
 * apart from an error.
 */
package com.obnonor.lib.task;

public abstract class SixTask {
    public enum SixTaskState {
        WAITING, EXECUTING, COMPLETED, STOPPED, ERROR, SDCardLock, COPY
    }

    public SixTaskState state = SixTaskState.WAITING;
    public boolean stopped = false;
    public boolean boolOtherException = false;
    public Object item;

    protected String mName;
    SixTaskListener mListener;

    public SixTask(String n) {
        mName = n;
        mListener = null;
    }

    public SixTask(String n, SixTaskListener listener) {
        mName = n;
        mListener = listener;
    }

    public String getName() {
        return mName;
    }

    public void setListener(SixTaskListener listener) {
        mListener = listener;
    }

    public SixTaskListener getListener() {
        return mListener;
    }

    /**
     * Runs on its own pool thread. Returning false files the task as stopped or as an error,
     * depending on the stopped flag.
     */
    abstract public boolean exec();

    abstract public boolean onStop();

}
