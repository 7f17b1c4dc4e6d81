// Stand-in for the ad SDK's second task runner, whose Loadable decodes: hands on to util.TaskRunner.
package net.nend.android.internal.utilities;

import java.util.concurrent.Future;

public final class TaskRunner {
    private static final TaskRunner INSTANCE = new TaskRunner();

    public interface Loadable {
        String getRequestUrl();

        Object decode(byte[] bytes);
    }

    public interface ResultCallback extends net.nend.android.internal.util.TaskRunner.ResultCallback {
    }

    public static final class RequestTask<T> extends net.nend.android.internal.util.TaskRunner.RequestTask<T> {

        public RequestTask(final Loadable loadable) {
            super(new net.nend.android.internal.util.TaskRunner.Loadable() {
                @Override
                public String getRequestUrl() {
                    return loadable.getRequestUrl();
                }

                @Override
                public Object parse(byte[] body) {
                    return loadable.decode(body);
                }
            });
        }
    }

    public static TaskRunner getInstance() {
        return INSTANCE;
    }

    public <T> Future<T> execute(RequestTask<T> task, ResultCallback callback) {
        return net.nend.android.internal.util.TaskRunner.getInstance().execute(task, callback);
    }
}
