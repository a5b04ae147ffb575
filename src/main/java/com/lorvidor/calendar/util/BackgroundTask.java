/*
 * Runs a subclass's computeInBackground on an executor thread and returns the result through a
 * Handler. executeOnExecutor moves status from PENDING to RUNNING, calls onBegin on the caller's
 * thread, then submits a FutureTask that wraps a Callable. The Callable posts a message, and its
 * handler calls finish, which goes to onCancelled or to onSuccess/onError, then onEnd, and marks
 * the task FINISHED. A WeatherException from the background work is stored in taskError instead of
 * being thrown, and that field later picks onError over onSuccess. Each instance can be executed
 * only once.
 */
package com.lorvidor.calendar.util;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask<Params, Progress, Result> {
    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;
    /**
     * All threads made by this factory share one counter that starts at 1, so they are named #1,
     * #2 and so on.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + this.count.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(10);
    /**
     * Five core threads, at most 128, and extra idle threads end after one second. Because the
     * queue holds 10, a sixth task is queued while five run. The pool grows past five only after
     * 10 tasks are waiting. A task that arrives while 128 threads are busy and 10 are queued is
     * rejected with the default RejectedExecutionException.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, workQueue, threadFactory);

    /**
     * Shared by all tasks: it runs submissions one at a time, in arrival order, on
     * THREAD_POOL_EXECUTOR.
     */
    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();
    /**
     * Built with the no-argument Handler constructor, so it delivers on the Looper of the thread
     * that first initializes this class. finish and every callback it triggers run on that thread.
     */
    private static final InternalHandler sHandler = new InternalHandler();
    private volatile Status status = Status.PENDING;
    /**
     * Set as soon as call() starts; done() reads it so that a task whose call() already posted a
     * result does not post a second one.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();
    /**
     * params must be assigned before call() runs; executeOnExecutor does this just before it
     * submits the future.
     */
    private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
        public Result call() throws Exception {
            taskInvoked.set(true);
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // postResult returns its argument, so the FutureTask also stores the result that was
            // posted.
            return postResult(runInBackground(params));
        }
    };
    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @Override
        protected void done() {
            try {
                Result result = get();
                postResultIfNotCancelled(result);
            } catch (InterruptedException iex){
                iex.printStackTrace();
            } catch (ExecutionException e) {
                // Any exception other than WeatherException escapes computeInBackground and is
                // rethrown here with its cause.
                throw new RuntimeException("An error occured while executing doInBackground()",
                        e.getCause());
            } catch (CancellationException e) {
                // Reached when cancel() wins. A null result is posted only if call() never began,
                // so onCancelled still runs for a task cancelled before it started.
                postResultIfNotCancelled(null);
            } catch (Throwable t) {
                throw new RuntimeException("An error occured while executing "
                        + "doInBackground()", t);
            }
        }
    };
    private String name;
    /**
     * Written on the worker thread and read in deliverResult on the handler thread; null means
     * success.
     */
    private WeatherException taskError;

    public BackgroundTask() {

    }

    /**
     * attachListener must not be null. It receives this task during construction, before any
     * subclass constructor body has run.
     */
    public BackgroundTask(String name,TaskAttachListener attachListener) {
        this();
        this.name = name;
        attachListener.attach(this);
    }

    /**
     * Converts a WeatherException into a null result plus taskError, so the error reaches onError
     * and does not fail the future.
     */
    private Result runInBackground(Params... params) {
        try {
            return computeInBackground(params);
        } catch (WeatherException t) {
            t.printStackTrace();
            taskError = t;
            return null;
        }
    }

    public abstract Result computeInBackground(Params... params) throws WeatherException;

    /**
     * A cancelled task goes to onCancelled even if a result was computed. status becomes FINISHED
     * only after the callbacks return.
     */
    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            deliverResult(result);
        }
        this.status = Status.FINISHED;
    }

    private Result postResult(Result result) {
        // The result is wrapped as a one-element array, and InternalHandler reads it back as
        // data[0].
        @SuppressWarnings("unchecked")
        Message message = sHandler.obtainMessage(MESSAGE_POST_RESULT, new TaskMessage<>(this, result));
        message.sendToTarget();
        return result;
    }

    private void postResultIfNotCancelled(Result result) {
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    /**
     * Only cancels the future. A running computeInBackground stops early only if
     * mayInterruptIfRunning interrupts it and the code responds to the interrupt. finish later
     * sees isCancelled() as true.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    public final BackgroundTask<Params, Progress, Result> executeOnExecutor(Executor exec,
                                                                              Params... params) {
        // Only PENDING may start. Any later call throws, whatever state the task is in.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        status = Status.RUNNING;

        begin();

        this.worker.params = params;
        // If the executor rejects the future, status is already RUNNING and onBegin has already
        // run, so this instance cannot be executed again.
        exec.execute(future);

        return this;
    }

    public String getName(){
        return name;
    }

    public final boolean isCancelled() {
        return future.isCancelled();
    }

    protected void onBeforeCancel(){
        onEnd();
    }

    /**
     * This default path reaches onEnd through onBeforeCancel. An override that does not call super
     * also skips onEnd.
     */
    protected void onCancelled(Result result) {
        onBeforeCancel();
    }

    /**
     * onEnd runs after either onSuccess or onError, so teardown shared by both paths can go there.
     */
    protected final void deliverResult(Result result) {
        if(taskError == null){
            onSuccess(result);
        }else{
            onError(taskError);
        }
        onEnd();
    }

    protected void onError(WeatherException e) {
    }

    protected final void begin(){
        onBegin();
    }

    protected void onBegin(){

    }

    protected void onEnd() {

    }

    protected void onSuccess(Result result) {

    }

    protected void onProgress(Progress... values) {
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED,
    }

    private static class InternalHandler extends Handler {
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        @Override
        public void handleMessage(Message msg) {
            // The raw TaskMessage type lets one static handler serve tasks with any type
            // arguments.
            TaskMessage result = (TaskMessage) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:

                    result.owner.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.owner.onProgress(result.data);
                    break;
            }
        }
    }

    private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable active;

        /**
         * Polls the next wrapped task into active. When the queue is empty, active becomes null,
         * which lets the next execute() start the chain again.
         */
        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(active);
            }
        }

        /**
         * Each runnable is wrapped so that it schedules the next one when it ends, whether it
         * returns normally or throws. Scheduling starts here only when nothing is active.
         */
        public synchronized void execute(final Runnable r) {
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (active == null) {
                scheduleNext();
            }
        }
    }

    private static class TaskMessage<Data> {
        final BackgroundTask owner;
        final Data[] data;

        TaskMessage(BackgroundTask owner, Data... data) {
            this.owner = owner;
            this.data = data;
        }
    }
}
