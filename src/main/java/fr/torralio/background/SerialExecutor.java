package fr.torralio.background;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the queued tasks one after another, in order, on one background thread. The thread ends
 * after 30 s without work and a new one starts with the next task.
 */
public class SerialExecutor implements Executor {
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    @Override
    public void execute(final Runnable task) {
        worker.execute(task);
    }
}
