package q1;

/**
 * How long a request waits for an answer, and how often a timed-out request is tried again, each
 * time waiting longer by the multiplier.
 */
public class RetryPolicy {

    final int initialTimeoutMs;
    final int maxRetries;
    final float backoffMultiplier;

    public RetryPolicy(int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
        this.initialTimeoutMs = initialTimeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }
}
