/*
 * Creates threads through the JVM default factory. Each task is wrapped in a PriorityRunnable, and
 * each thread is named with the given prefix plus a bracketed sequence number.
 */
package app.concurrent;

import util.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private final String namePrefix;
    private final AtomicInteger threadCounter = new AtomicInteger();
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    public NamedThreadFactory(String name) {
        Preconditions.checkNotNull(name, "Name must not be null");
        namePrefix = name;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        final Thread thread = defaultFactory.newThread(new PriorityRunnable(runnable, 0));
        String prefix = namePrefix;
        int number = threadCounter.getAndIncrement();
        // The counter is atomic, so concurrent calls get distinct numbers: prefix "io" yields
        // "io[0]", then "io[1]". The extra 13 chars of capacity leave room for the brackets and
        // the digits.
        thread.setName(new StringBuilder(prefix.length() + 13).append(prefix).append("[").append(number).append("]").toString());
        return thread;
    }
}
