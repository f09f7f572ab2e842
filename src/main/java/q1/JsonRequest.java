/*
 * Subclasses supply parse. fetch downloads on the calling thread with the retry policy's timeouts
 * and turns every failure into a RequestError. deliver and deliverError hand results to the
 * listeners given at construction; the queue calls fetch off the main thread and the deliver
 * methods on it.
 */
package q1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP request whose answer is parsed from JSON: a GET, or a POST of the body when there is
 * one. A queue (m1.RequestQueues) runs it and hands the result to one of its listeners.
 */
public abstract class JsonRequest<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(RequestError error);
    }

    private final String url;
    private final String body;
    private final Listener<T> listener;
    private final ErrorListener errorListener;
    /**
     * A label for callers; nothing here reads it.
     */
    private Object tag;
    /**
     * By default: 2500 ms, one retry and multiplier 1, so the second try waits 5000 ms.
     */
    private RetryPolicy retryPolicy = new RetryPolicy(2500, 1, 1f);

    protected JsonRequest(String url, String body, Listener<T> listener, ErrorListener errorListener) {
        this.url = url;
        this.body = body;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public JsonRequest<T> setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    protected abstract T parse(String text) throws Exception;

    /** Fetches and parses the answer, trying again after each timeout the policy allows. */
    public T fetch() throws RequestError {
        int timeout = retryPolicy.initialTimeoutMs;
        // Only a SocketTimeoutException repeats. With the default policy, attempt 0 waits 2500 ms
        // and times out; since 0 < 1, the timeout becomes 2500 + 2500 = 5000. If attempt 1 times
        // out too, 1 >= 1 throws "Timeout", so there are at most maxRetries + 1 tries.
        for (int attempt = 0; ; attempt++) {
            try {
                return parse(download(timeout));
            } catch (SocketTimeoutException e) {
                if (attempt >= retryPolicy.maxRetries) {
                    throw new RequestError("Timeout");
                }
                timeout += (int) (timeout * retryPolicy.backoffMultiplier);
            } catch (Exception e) {
                // Anything else, including non-2xx statuses, connection errors and parse failures,
                // fails at once with the exception's text, e.g. "java.io.IOException: HTTP 404".
                throw new RequestError(e.toString());
            }
        }
    }

    public void deliver(T response) {
        listener.onResponse(response);
    }

    public void deliverError(RequestError error) {
        errorListener.onErrorResponse(error);
    }

    private String download(int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Without a body the request stays a GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status outside 200–299 raises an IOException, which fetch reports without
            // retrying.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    text.write(buffer, 0, n);
                }
                return text.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including thrown errors.
            connection.disconnect();
        }
    }
}
