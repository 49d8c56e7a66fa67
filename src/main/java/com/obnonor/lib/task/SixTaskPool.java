/*
 * Runs named tasks, each on its own new thread, with no more than a set number at once. Each task
 * moves from a waiting list into an executing map, then into an optional completed, stopped or
 * error list. Enqueuing, and each worker thread after its exec returns, calls emitNewTask. That
 * method starts waiting tasks until the executing limit is reached and then notifies the pool
 * listener. Tasks are matched by name, so a name already present in any list is refused. getList
 * returns every listed task and rewrites each one's state to match its list.
 */
package com.obnonor.lib.task;

import com.obraro.common.util.CameoCommonResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SixTaskPool<T extends SixTask> {

    private static final String TAG = "TaskPool";
    /**
     * The keep flags decide which outcomes stay listed after a run; when one is false, the
     * finished task is dropped and retry or remove can no longer find it.
     */
    private boolean keepCompleted = false;
    private boolean keepStopped = false;
    private boolean keepError = false;
    private SixTaskPoolListener mListener = null;
    /**
     * Cap on tasks executing at once. With zero or less, emitNewTask never starts anything.
     */
    private int maxThreadNumber;
    /**
     * enqueueTask refuses tasks once the waiting list has reached this size, while
     * enqueueFrontTask adds first and then trims the tail.
     */
    private int maxWaitingQueueSize;
    private CopyOnWriteArrayList<T> waitQueue;
    /**
     * Maps each running task to its thread. Worker threads remove their own entry without holding
     * the pool lock.
     */
    private ConcurrentHashMap<T, TaskThread> execQueue;
    /**
     * These result lists are filled by worker threads, and only when the matching keep flag is
     * set.
     */
    private CopyOnWriteArrayList<T> cmpQueue;
    private CopyOnWriteArrayList<T> stopQueue;
    private CopyOnWriteArrayList<T> errorQueue;

    /**
     * Defaults to one task at a time and an effectively unbounded waiting list.
     */
    public SixTaskPool() {
        maxThreadNumber = 1;
        maxWaitingQueueSize = Integer.MAX_VALUE;
        waitQueue = new CopyOnWriteArrayList<T>();
        execQueue = new ConcurrentHashMap<T, TaskThread>();
        cmpQueue = new CopyOnWriteArrayList<T>();
        stopQueue = new CopyOnWriteArrayList<T>();
        errorQueue = new CopyOnWriteArrayList<T>();
    }

    public SixTaskPool(int concurrentSize) {
        maxThreadNumber = concurrentSize;
        maxWaitingQueueSize = Integer.MAX_VALUE;
        waitQueue = new CopyOnWriteArrayList<T>();
        execQueue = new ConcurrentHashMap<T, TaskThread>();
        cmpQueue = new CopyOnWriteArrayList<T>();
        stopQueue = new CopyOnWriteArrayList<T>();
        errorQueue = new CopyOnWriteArrayList<T>();
    }

    public SixTaskPool(int concurrentSize, int waitingSize) {
        maxThreadNumber = concurrentSize;
        maxWaitingQueueSize = waitingSize;
        waitQueue = new CopyOnWriteArrayList<T>();
        execQueue = new ConcurrentHashMap<T, TaskThread>();
        cmpQueue = new CopyOnWriteArrayList<T>();
        stopQueue = new CopyOnWriteArrayList<T>();
        errorQueue = new CopyOnWriteArrayList<T>();
    }

    public synchronized void setKeepResult(boolean keepResult) {
        keepCompleted = keepResult;
        keepError = keepResult;
        keepStopped = keepResult;
    }

    public synchronized void setKeepResult(boolean keepCompleted, boolean keepError, boolean keepStopped) {
        this.keepCompleted = keepCompleted;
        this.keepError = keepError;
        this.keepStopped = keepStopped;
    }

    public synchronized void setListener(SixTaskPoolListener listener) {
        mListener = listener;
    }

    /**
     * @brief check if current pool has any task pending or running.
     * 
     * @return true if no task is waiting or executing
     */
    public synchronized boolean canSleep() {
        return waitQueue.size() + execQueue.size() == 0;
    }

    private synchronized void emitNewTask() {
        final CameoCommonResource instanceStatus = CameoCommonResource.getInstanceStatus(null) ;
                
        // These counts are read before any task is started here, so the state at entry decides
        // between lockPowerManager and unlockPowerManager.
        if (!canSleep()) {
            instanceStatus.lockPowerManager();
        }else{
            instanceStatus.unlockPowerManager();
        }
        
        // Starts tasks from the front of the waiting list. For example, with a limit of 2, one
        // task running and three waiting, only the first waiting task starts.
        while (execQueue.size() < maxThreadNumber) {
            T task;
            TaskThread taskThread;

            if (waitQueue.size() > 0) {
                task = waitQueue.remove(0);
            } else {
                break;
            }

            taskThread = new TaskThread(task);

            if (!taskThread.isAlive()) {
                try {
                    // Recorded before it starts, as a task that ends at once removes itself. If
                    // start throws, the task has already left the waiting queue and is in no queue.
                    execQueue.put(taskThread.getTask(), taskThread);
                    taskThread.start();
                } catch (IllegalThreadStateException e) {
                    execQueue.remove(task);
                    e.printStackTrace();
                }
            }
        }

        // Notified once per call, whether or not anything started.
        if (mListener != null) {
            mListener.onTaskPoolChanged();
        }
    }

    /**
     * A name match in any list, including a completed task kept in the result lists, blocks the
     * task until remove clears that name. A full waiting list also makes this return false.
     */
    public synchronized boolean enqueueTask(T t) {
        if (findItemInCollection(t, execQueue.keySet()) == null
                && findItemInCollection(t, waitQueue) == null
                && findItemInCollection(t, cmpQueue) == null
                && findItemInCollection(t, stopQueue) == null
                && findItemInCollection(t, errorQueue) == null) {
            if (waitQueue.size() < maxWaitingQueueSize) {
                waitQueue.add(waitQueue.size(), t);
                emitNewTask();
                return true;
            }
        }
        return false;
    }

    /**
     * Places t ahead of all older waiting tasks and ignores the waiting limit until after
     * emitNewTask.
     */
    public synchronized boolean enqueueFrontTask(T t) {
        if (findItemInCollection(t, execQueue.keySet()) == null
                && findItemInCollection(t, waitQueue) == null
                && findItemInCollection(t, cmpQueue) == null
                && findItemInCollection(t, stopQueue) == null
                && findItemInCollection(t, errorQueue) == null) {
            waitQueue.add(0, t);
            emitNewTask();

            // trim the tail of the waiting queue back to its limit
            while (waitQueue.size() > maxWaitingQueueSize) {
                waitQueue.remove(waitQueue.size() - 1);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Running tasks are only asked to stop and stay in the executing map until their exec returns.
     * With the matching keep flag set, they can reappear in the stopped, error or completed list
     * after this clear.
     */
    public synchronized void clear() {
        waitQueue.clear();
        for (TaskThread thread : execQueue.values()) {
            thread.stopTask();
        }
        waitQueue.clear();
        cmpQueue.clear();
        stopQueue.clear();
        errorQueue.clear();
        if (mListener != null) {
            mListener.onTaskPoolChanged();
        }
    }

    /**
     * Linear search that returns the first task whose name equals t's name, or null. Identity is
     * by name, not by object.
     */
    private synchronized T findItemInCollection(T t, Collection<T> collection) {
        T loc = null;

        for (T iter : collection) {
            if (t.getName().equals(iter.getName())) {
                loc = iter;
                break;
            }
        }

        return loc;
    }

    /**
     * The same search keyed by a name string. A null name throws here.
     */
    private synchronized T findItemInCollection(String name, Collection<T> collection) {
        T loc = null;

        for (T iter : collection) {
            if (name.equals(iter.getName())) {
                loc = iter;
                break;
            }
        }

        return loc;
    }

    /**
     * Only affects an executing task. It sets stopped and calls onStop, and the task leaves the
     * executing map only once its exec returns. Waiting tasks with that name are left alone.
     */
    public synchronized void stop(String name) {
        T task = findItemInCollection(name, execQueue.keySet());
        if (task != null) {
            TaskThread exec = execQueue.get(task);
            // null when the task's thread has just ended and removed it
            if (exec != null)
                exec.stopTask();

            if (mListener != null) {
                mListener.onTaskPoolChanged();
            }
        }
    }

    /**
     * Searches the stopped list first, then the error list, and re-enqueues the match at the back.
     */
    public synchronized void retry(String name) {
        T task = findItemInCollection(name, stopQueue);
        if (task != null) {
            stopQueue.remove(task);
            // a new run is not a stopped one until it is stopped again
            task.stopped = false;
            // If the waiting list is full, enqueueTask refuses the task, and since it has already
            // left the stopped list it then sits in no list.
            enqueueTask(task);
            if (mListener != null) {
                mListener.onTaskPoolChanged();
            }
        } else {
            task = findItemInCollection(name, errorQueue);
            if (task != null) {
                // stopped needs no reset here, as only tasks whose stopped flag was false reach
                // the error list.
                errorQueue.remove(task);
                enqueueTask(task);
                if (mListener != null) {
                    mListener.onTaskPoolChanged();
                }
            }
        }
    }

    /**
     * Acts on the first name match, checking in order the executing, waiting, completed, stopped
     * and error lists.
     */
    public synchronized void remove(String name) {
        T task = findItemInCollection(name, execQueue.keySet());
        if (task != null) {
            TaskThread exec = execQueue.get(task);
            if (exec != null)
                exec.stopTask();
            // The task is still in the executing map at this point. When its exec returns false
            // with keepStopped set, its thread adds it to the stopped list.
            stopQueue.remove(task);

            if (mListener != null) {
                mListener.onTaskPoolChanged();
            }
        } else {
            task = findItemInCollection(name, waitQueue);
            if (task != null) {
                waitQueue.remove(task);
                if (mListener != null) {
                    mListener.onTaskPoolChanged();
                }
            } else {
                task = findItemInCollection(name, cmpQueue);
                if (task != null) {
                    cmpQueue.remove(task);
                    if (mListener != null) {
                        mListener.onTaskPoolChanged();
                    }
                } else {
                    task = findItemInCollection(name, stopQueue);
                    if (task != null) {
                        stopQueue.remove(task);
                        if (mListener != null) {
                            mListener.onTaskPoolChanged();
                        }
                    } else {
                        task = findItemInCollection(name, errorQueue);
                        if (task != null) {
                            errorQueue.remove(task);
                            if (mListener != null) {
                                mListener.onTaskPoolChanged();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a new list ordered executing, waiting, stopped, error, then completed. Executing
     * tasks follow hash map order, not start order. The public state field is only current as of
     * the last call.
     */
    public synchronized ArrayList<T> getList() {
        ArrayList<T> newList = new ArrayList<T>();
        for (T t : execQueue.keySet()) {
            t.state = SixTask.SixTaskState.EXECUTING;
            newList.add(t);
        }
        for (T t : waitQueue) {
            t.state = SixTask.SixTaskState.WAITING;
            newList.add(t);
        }
        for (T t : stopQueue) {
            t.state = SixTask.SixTaskState.STOPPED;
            newList.add(t);
        }
        for (T t : errorQueue) {
            t.state = SixTask.SixTaskState.ERROR;
            newList.add(t);
        }
        for (T t : cmpQueue) {
            t.state = SixTask.SixTaskState.COMPLETED;
            newList.add(t);
        }
        return newList;
    }

    /**
     * A fresh thread for each run. Its list updates happen outside the pool lock except inside
     * emitNewTask.
     */
    private class TaskThread extends Thread {
        private T mTask;

        public TaskThread(T task) {
            mTask = task;
        }

        public T getTask() {
            return mTask;
        }

        @Override
        public void run() {
            SixTaskListener listener = mTask.getListener();
            // exec runs without the pool lock, so other pool calls proceed meanwhile. The listener
            // is called before the task leaves the executing map, so during the callback the pool
            // still counts it as executing.
            if (mTask.exec()) {
                if (listener != null) {
                    listener.onFinished(mTask);
                }
                execQueue.remove(mTask);
                if (keepCompleted) {
                    cmpQueue.add(mTask);
                }
                emitNewTask();
            } else {
                if (listener != null) {
                    listener.onInterrupt(mTask);
                }
                execQueue.remove(mTask);
                // stopped was set by stopTask. A task that returns true after being stopped still
                // goes to the completed path above.
                if (mTask.stopped) {
                    if (keepStopped) {
                        stopQueue.add(mTask);
                    }
                } else {
                    if (keepError) {
                        errorQueue.add(mTask);
                    }
                }
                emitNewTask();
            }
        }

        /**
         * stopped is set before onStop, so if exec then returns false its thread files the task as
         * stopped rather than as an error. onStop's result is ignored.
         */
        public void stopTask() {
            mTask.stopped = true;
            mTask.onStop();
        }
    }
}
