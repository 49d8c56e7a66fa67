/*
 * Callbacks invoked from a task's pool thread once exec returns true or false.
 */
package com.obnonor.lib.task;

public interface SixTaskListener {

    public void onFinished(SixTask t);

    public void onInterrupt(SixTask t);
}
