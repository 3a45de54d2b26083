package com.quabelor.customerconfig.client.http.metric;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

/**
 * Counts the successes and failures of the last windowThreshold milliseconds. Once the window holds
 * at least volumeThreshold requests and errorThresholdPercentage of them failed, the circuit opens:
 * requests are refused for sleepDuration milliseconds, then one is let through. Its success closes
 * the circuit and clears the window; its failure opens the circuit again.
 */
public class FallbackCircuitBreaker {

    private final int errorThresholdPercentage;
    private final long sleepDuration;
    private final int volumeThreshold;
    private final long windowThreshold;

    private final Deque<Long> successes = new ArrayDeque<>();
    private final Deque<Long> failures = new ArrayDeque<>();
    private boolean open;
    private long openedAt;

    public FallbackCircuitBreaker(
            final int errorThresholdPercentage,
            final long sleepDuration,
            final int volumeThreshold,
            final long windowThreshold) {
        this.errorThresholdPercentage = errorThresholdPercentage;
        this.sleepDuration = sleepDuration;
        this.volumeThreshold = volumeThreshold;
        this.windowThreshold = windowThreshold;
    }

    /**
     * While open, a request is let through once sleepDuration has passed since the circuit opened
     * or since the last request let through.
     */
    public synchronized boolean allowRequest() {
        if (!open) {
            return true;
        }
        final long now = now();
        if (now - openedAt < sleepDuration) {
            return false;
        }
        openedAt = now;
        return true;
    }

    public synchronized void markSuccess() {
        if (open) {
            open = false;
            successes.clear();
            failures.clear();
        } else {
            final long now = now();
            successes.addLast(now);
            dropOlderThan(successes, now - windowThreshold);
        }
    }

    public synchronized void markFailure() {
        final long now = now();
        if (open) {
            openedAt = now;
            return;
        }
        failures.addLast(now);
        dropOlderThan(successes, now - windowThreshold);
        dropOlderThan(failures, now - windowThreshold);
        final int total = successes.size() + failures.size();
        if (total >= volumeThreshold && failures.size() * 100L >= (long) errorThresholdPercentage * total) {
            open = true;
            openedAt = now;
        }
    }

    private static void dropOlderThan(final Deque<Long> times, final long oldest) {
        while (!times.isEmpty() && times.peekFirst() < oldest) {
            times.removeFirst();
        }
    }

    private static long now() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }
}
