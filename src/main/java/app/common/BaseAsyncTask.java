/*
 * Runs a subclass's work in three steps: onPreExecute on the thread that calls execute,
 * doInBackground on a shared thread pool, then onPostExecute posted to the main looper. One
 * volatile cancelled flag is checked before each step after the first. Status moves from PENDING
 * through RUNNING to FINISHED on whichever thread ends the run.
 */
package app.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background task: onPreExecute runs on the caller's thread, doInBackground on a background
 * thread, then onPostExecute on the main looper. A task cancelled before doInBackground runs
 * neither it nor onPostExecute.
 */
public abstract class BaseAsyncTask<P, G, R> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * One cached pool serves every task, so tasks run side by side, not one after another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Volatile because the calling thread, the pool thread and the main thread all write it.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    @SafeVarargs
    public final BaseAsyncTask<P, G, R> execute(final P... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        // onPreExecute may itself call cancel; the task then finishes without ever reaching the
        // pool.
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    status = TaskStatus.FINISHED;
                    return;
                }
                // A cancel during doInBackground does not stop it; only the main-thread check
                // below then drops the result.
                final R result = doInBackground(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                        status = TaskStatus.FINISHED;
                    }
                });
            }
        });
        return this;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void cancel() {
        cancel(true);
    }

    /** Interrupting is not supported: a running doInBackground ends on its own. */
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void onPreExecute() {
    }

    public abstract R doInBackground(P... params);

    public void onProgressUpdate(G... values) {
    }

    public void onPostExecute(R result) {
    }
}
