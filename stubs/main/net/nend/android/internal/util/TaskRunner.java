// Stand-in for the ad SDK's task runner: fetches a Loadable's URL with the SDK's HttpClient on a
// worker thread and hands the parsed result to the callback on the main thread.
package net.nend.android.internal.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import net.nend.android.internal.network.HttpClient;

public final class TaskRunner {
    private static final TaskRunner INSTANCE = new TaskRunner();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Loadable {
        String getRequestUrl();

        Object parse(byte[] body);
    }

    public interface ResultCallback {
        void onResult(Object result, Exception e);
    }

    public static class RequestTask<T> implements Callable<T> {
        private final Loadable loadable;

        public RequestTask(Loadable loadable) {
            this.loadable = loadable;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T call() {
            return (T) loadable.parse(HttpClient.request(loadable.getRequestUrl(), "GET", null, false).body);
        }
    }

    public static TaskRunner getInstance() {
        return INSTANCE;
    }

    /** A cancelled task reaches no callback. */
    public <T> Future<T> execute(RequestTask<T> task, final ResultCallback callback) {
        FutureTask<T> future = new FutureTask<T>(task) {
            @Override
            protected void done() {
                if (isCancelled()) {
                    return;
                }
                T result = null;
                Exception error = null;
                try {
                    result = get();
                } catch (InterruptedException | ExecutionException e) {
                    error = e;
                }
                final T finalResult = result;
                final Exception finalError = error;
                mainHandler.post(() -> callback.onResult(finalResult, finalError));
            }
        };
        executor.execute(future);
        return future;
    }
}
