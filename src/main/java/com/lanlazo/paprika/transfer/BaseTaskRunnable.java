/*
 * Runnable that calls cancel on the task's server object when run.
 */
package com.lanlazo.paprika.transfer;

/**
 * internal use
 */
final class BaseTaskRunnable implements Runnable {
    final BaseTask task;
    BaseTaskRunnable(BaseTask task) { this.task = task; }
    @Override
    public final void run() { task.server.cancel(); }
}
