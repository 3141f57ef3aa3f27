/*
 * Runnable that cancels a transfer task's server session and protocol, skipping whichever is null.
 */
package com.lanlazo.paprika.transfer;

/**
 * internal use
 */
final class TransferTaskRunnable implements Runnable {
    final TransferTask task;
    TransferTaskRunnable(TransferTask task) { this.task = task; }

    @Override
    public final void run() {
        if (task.serverSession != null)
            task.serverSession.cancel();
        if (task.protocol != null)
            task.protocol.cancel();
    }
}
