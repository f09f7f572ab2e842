/*
 * Holds one process-wide queue. add runs fetch on its single background thread and posts either
 * the parsed answer or the RequestError to the main looper, where the request's listener runs.
 */
package m1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import q1.JsonRequest;
import q1.RequestError;

/**
 * The app's request queue: runs each request on a background thread and delivers its result on
 * the main thread.
 */
public final class RequestQueues {

    private static RequestQueues instance;

    /**
     * One thread, so requests run one at a time in the order added; a slow request delays those
     * behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private RequestQueues() {
    }

    public static synchronized RequestQueues getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueues();
        }
        return instance;
    }

    public <T> void add(final JsonRequest<T> request) {
        executor.execute(() -> {
            try {
                final T response = request.fetch();
                main.post(() -> request.deliver(response));
            } catch (final RequestError error) {
                main.post(() -> request.deliverError(error));
            }
        });
    }
}
