/*
 * Runs background tasks one at a time on a single worker thread. invokeAsync queues a handle and
 * notifies; the worker takes the head of the queue, builds a RunContext with a fresh instance
 * context, executes the handle, disposes the context and moves the handle to the front of a
 * bounded history, telling listeners before and after. The queue's monitor guards the queue, the
 * history list and the worker's hand-over of its current task. Tasks can be queued at any time but
 * run only after start; stop aborts the running task and joins the worker thread.
 */
package com.garnolor.epp.core.operations;

import com.garnolor.dqc.commons.event.ListenerCollection;
import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.epp.context.EppInstanceContext;
import com.garnolor.epp.context.IEppApplicationContext;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.operations.tasks.ITaskHandle;
import com.garnolor.epp.core.operations.tasks.TaskHandle;
import com.garnolor.epp.core.operations.tasks.TaskProgress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single-threaded executor of tasks<br>
 * Implements also minimum of the execution life cycle (just to get a little bit of an overview)
 *
 */
public class TaskExecutor implements ITaskExecutor {

    /**
     * Defaults apply only when the global settings return a negative value.
     */
    private static final int MAX_HISTORY_SIZE = 50;
    // one minute
    private static final int MAX_HISTORY_IDLE_MS = 60000;

    /** Collection of listeners */
    private ListenerCollection<IEppTaskExecutorListener> listeners = new ListenerCollection<>(IEppTaskExecutorListener.class);

    /**
     * Generator of task IDs
     */
    private static long idGen = 0;

    private final IEppApplicationContext appContext;
    private final int maxHistorySize;
    private final long maxHistoryIdle;
    /**
     * Pending tasks in FIFO order; its monitor also serves as the lock for the history list and
     * for the worker's current-task hand-over.
     */
    private final List<TaskHandle> queue = new ArrayList<>();
    /**
     * Finished tasks, newest first, so the oldest entry is always at the end where trimming
     * happens.
     */
    private final List<TaskHandle> processed = new ArrayList<>();
    private Worker worker;

    private Thread workerThread;

    public TaskExecutor(IEppApplicationContext appContext) {
        this.appContext = appContext;
        // Negative settings fall back to the defaults: a configured -1 gives 50 entries and 60000
        // ms, while zero is kept as is.
        this.maxHistorySize = (int) getNonNegative(appContext.getGlobalAppSettings().getMaxTaskHistorySize(), MAX_HISTORY_SIZE);
        this.maxHistoryIdle = getNonNegative(appContext.getGlobalAppSettings().getMaxTaskHistoryIdleInMillis(), MAX_HISTORY_IDLE_MS);
    }

    private long getNonNegative(long value, long defValue)
    {
        return value >= 0 ? value : defValue;
    }

    @Override
    public Collection<ITaskHandle> getActiveTasks() {
        synchronized (queue) {
            // Before start or after stop nothing is reported, even if tasks are waiting in the
            // queue.
            if (worker == null) {
                return Collections.emptyList();
            }
            List<ITaskHandle> active = new ArrayList<>();
            active.addAll(queue);
            ITaskHandle currentTask = worker.getCurrentTask();
            if (currentTask != null) {
                // The running task goes first, ahead of the queued tasks in their FIFO order.
                active.add(0, currentTask);
            }
            return active;
        }
    }

    @Override
    public Collection<ITaskHandle> getHistoryTasks() {
        synchronized (queue) {
            if (worker == null) {
                return Collections.emptyList();
            }
            List<ITaskHandle> history = new ArrayList<>();
            // A copy, so callers can iterate while the worker adds entries.
            history.addAll(processed);
            return history;
        }
    }

    /** Generate a new task ID */
    private long generateId() {
        // idGen is static, so the class lock keeps IDs unique and increasing across every executor
        // in the JVM; the first ID is 1.
        synchronized (TaskExecutor.class) {
            return ++idGen;
        }
    }

    @Override
    public ITaskHandle invokeAsync(IOperation.ITaskRunnable runnable, DqitUser user) {
        synchronized (queue) {
            long id = generateId();
            TaskHandle handle = new TaskHandle(id, runnable, user, this);
            queue.add(handle);
            // Wakes the worker if it is waiting in run; a task queued before start simply stays
            // queued until the worker exists.
            queue.notifyAll();
            return handle;
        }
    }

    @Override
    public ITaskHandle invokeSync(IOperation.ITaskRunnable runnable, DqitUser user) {
        ITaskHandle handle = invokeAsync(runnable, user);
        // Blocks the caller until the handle reports completion; the returned handle is the same
        // one created by invokeAsync.
        handle.waitFor();
        return handle;
    }

    public void start() {
        synchronized (queue) {
            // A second start while a worker exists does nothing.
            if (worker != null) {
                return;
            }
            worker = new Worker();
            workerThread = new Thread(worker);
            workerThread.setName(WORKER_NAME);
            workerThread.start();
        }
    }

    public void stop() {
        // Aborts the running task and wakes an idle worker; join then waits for the current loop
        // iteration to end, and clearing worker lets start create a new one and makes the getters
        // report empty.
        worker.stop();
        try {
            workerThread.join();
        } catch (InterruptedException ex) {
            throw new WrappingRuntimeException("Problem stopping thread worker", ex);
        }
        worker = null;
    }

    private static final String WORKER_NAME = "TaskExecutor-worker";

    private void moveToHistory(TaskHandle handle) {
        long now = System.currentTimeMillis();

        // Only expired entries are trimmed from the end. Example with size 50 and idle 60000 ms:
        // with 50 entries, an oldest one finished 90 s ago is removed, but if the next finished 30
        // s ago trimming stops and the new handle makes 50 again; if the oldest were only 30 s
        // old, the list would grow to 51.
        while (processed.size() > 0 && processed.size() >= this.maxHistorySize)
        {
            TaskHandle hist = processed.get(processed.size() - 1);

            long idle = now - hist.getProgressInfo().getFinishedDate().getTime();

            if (idle > maxHistoryIdle)
               processed.remove(processed.size() - 1);
            else
               break;
        }

        processed.add(0, handle);
    }

    /** Remove a task with the given ID from runnables - affects only queued tasks */
    public boolean removeTask(long id) {
        // Only queued tasks are removed; the running task and history are untouched. An unknown ID
        // does nothing and gives false.
        synchronized (queue) {
            int index = -1;
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).getId() == id) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                queue.remove(index);
            }
            return index >= 0;
        }
    }

    @Override
    public ITaskHandle getTaskById(long id) {
        synchronized (queue) {
            // Like getActiveTasks, no lookup is done without a worker.
            if (worker == null) {
                return null;
            }

            ITaskHandle running = worker.getCurrentTask();

            // Searched in order running, queued, history; the first match wins.
            if (running != null && running.getId() == id)
                return running;

            for (ITaskHandle task : queue)
                if (task.getId() == id)
                    return task;

            for (ITaskHandle task : processed)
                if (task.getId() == id)
                    return task;

            return null;
        }
    }

    @Override
    public void clearHistory() {
        synchronized (queue) {
            // Only the history is cleared; the running and queued tasks are untouched.
            processed.clear();
        }
    }

    @Override
    public void addListener(IEppTaskExecutorListener listener) {
        this.listeners.addListener(listener);
    }

    @Override
    public void removeListener(IEppTaskExecutorListener listener) {
        this.listeners.removeListener(listener);
    }

    private class Worker implements Runnable {
        private boolean stopRequest = false;
        private TaskHandle currentTask;

        @Override
        public void run() {
            while (!stopRequest) {
                synchronized (queue) {
                    // A stop that came before the lock was taken would otherwise not wake the wait.
                    if (stopRequest) {
                        break;
                    }
                    // Takes the head of the queue, giving FIFO order.
                    if (queue.size() > 0) {
                        currentTask = queue.remove(0);
                    }
                    else {
                        // wait indefinitely - any added task calls notifyAll()
                        try {
                            // wait releases the queue lock so invokeAsync and stop can get in and
                            // call notifyAll.
                            queue.wait();
                        } catch (InterruptedException ex) {
                            // An interrupt ends the worker thread with this exception.
                            throw new WrappingRuntimeException("TaskExecutor working thread interrupted", ex);
                        }
                        // Loops back so the stop flag and the queue are checked again after
                        // waking.
                        continue;
                    }
                }
                // if we got the task, run it
                if (currentTask != null) {
                    long jobId = currentTask.getId();

                    RunContext context = null;

                    try
                    {
                        // Each run gets its own instance context, which the finally block below
                        // disposes; if creating it fails, the exception leaves run and the worker
                        // thread ends.
                        context = new RunContext(appContext.createInstanceContext(), new TaskProgress(), jobId);
                    }
                    catch (Throwable e)
                    {
                        throw new WrappingRuntimeException("cannot create background task run context", e);
                    }

                    try
                    {
                        // The start notification is inside the try, so the context is disposed
                        // even if a listener throws.
                        listeners.getProxy().taskInstanceStarted(jobId);
                        currentTask.execute(context);
                    }
                    finally
                    {
                       context.dispose();
                    }

                    synchronized (queue) {
                        // Moving and clearing happen together under the queue lock, so readers
                        // holding that lock see the task either as current or in history.
                        moveToHistory(currentTask);
                        currentTask = null;
                    }

                    // Fired outside the lock and after the history entry exists, so a listener can
                    // find the task with getTaskById.
                    listeners.getProxy().taskInstanceFinished(jobId);
                }
            }
        }

        public void stop() {
            synchronized (queue) {
                if (currentTask != null) {
                    // The running task is aborted before the flag is set, so stop does not wait
                    // for it to finish normally.
                    currentTask.abort();
                }
                stopRequest = true;
                // Wakes a worker blocked in queue.wait so it sees the stop flag.
                queue.notifyAll();
            }
        }

        public synchronized ITaskHandle getCurrentTask() {
            return currentTask;
        }

    }

    @Override
    public Collection<ITaskHandle> getActiveTasksByType(String type) {

        Collection<ITaskHandle> out = new ArrayList<>();

        for (ITaskHandle handle : getActiveTasks())
        {
            // Filters a snapshot from getActiveTasks; a null type throws NullPointerException
            // because equals is called on it.
            if (type.equals(handle.getTypeId()))
                out.add(handle);

        }

        return out;
    }

    /**
     * Runtime environment for a single run of a task.
     */
    public static class RunContext implements IOperation.IBackgroundRunContext {

        private final EppInstanceContext eppContext;
        private final TaskLogger logger = new TaskLogger();
        private final TaskProgress taskProgress;
        private final Map<String, Object> resultValues = new HashMap<>();
        /**
         * volatile so a cancel set from another thread is seen by the task thread without locking.
         */
        private volatile boolean cancelled;
        private final long instanceId;

        public RunContext(EppInstanceContext context, TaskProgress taskProgress, long id) {
            this.eppContext = context;
            this.taskProgress = taskProgress;
            this.instanceId = id;
        }

        @Override
        public EppInstanceContext getInstanceContext() {
            return eppContext;
        }

        @Override
        public IProgressMonitor getProgressMonitor() {
            return taskProgress.getProgressMonitor();
        }

        public TaskProgress getProgressReporter() {
            return taskProgress;
        }

        @Override
        public void addResultValue(String name, Object value) {
            // A second value under the same name replaces the first.
            resultValues.put(name, value);
        }

        @Override
        public void logInfo(String msg, Object... data) {
            logger.logInfo(msg, data);
        }

        @Override
        public void logWarning(String msg, Object... data) {
            logger.logWarning(msg, data);
        }

        public void dispose() {
            try {
                // Failures are ignored so an error while closing does not leave the worker's
                // finally block.
                this.eppContext.dispose();
            } catch (Exception e) {
                // if it fails to close or whatever, we tried our best
                // of course keep going
            }
        }

        @Override
        public Collection<TaskLogger.MessageInfo> getMessages() {
            return this.logger.getMessages();
        }

        @Override
        public Map<String, Object> getResultValues() {
            // Read-only view that still reflects values added later.
            return Collections.unmodifiableMap(this.resultValues);
        }

        @Override
        public boolean isCancelled() {
            return this.cancelled;
        }

        public void setCancelled() {
            this.cancelled = true;
        }

        @Override
        public long getInstanceId() {
            return this.instanceId;
        }

    }

}
