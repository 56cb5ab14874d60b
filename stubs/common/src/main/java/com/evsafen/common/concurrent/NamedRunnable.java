// Stand-in for the maker's shared library (com.evsafen.common.concurrent): a task that names its thread while it runs.
package com.evsafen.common.concurrent;

public class NamedRunnable implements Runnable {
    private final String name;
    private final Runnable task;

    public NamedRunnable(String name, Runnable task) {
        this.name = name;
        this.task = task;
    }

    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        String old = thread.getName();
        thread.setName(name);
        try {
            task.run();
        } finally {
            thread.setName(old);
        }
    }
}
