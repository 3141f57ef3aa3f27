/*
 * Runs a task's authenticate-then-prepare step as a Callable and retries after a 401 response: it
 * clears the cached token and authenticates again, but a second 401 within five minutes is
 * rethrown.
 */
package com.lanlazo.paprika.transfer;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * internal use
 */
final class AuthCallable implements Callable {
    final AuthBaseTask task;
    AuthCallable(AuthBaseTask task) { this.task = task; }

    private Void runWithRetry() throws BaseTask.TaskException, IOException, JSONException {
        long msLastRetry = 0;
        while (!task.cancelled.get()) {
            task.authenticate();
            try {
                task.prepareTask();
                break;
            } catch (IOException e) {
                if (task.getLastStatusCode() == 401) {
                    // msLastRetry starts at 0, so the first 401 always retries; 300000 ms is the
                    // five-minute gap required between token resets.
                    if (System.currentTimeMillis() - msLastRetry > 300000L) {
                        task.authTokenValue.token = null;
                        msLastRetry = System.currentTimeMillis();
                        continue;
                    }
                }

                throw e;
            }
        }

        // Also reached when the task is cancelled, even before any attempt.
        return null;
    }

    @Override
    public final Object call() throws BaseTask.TaskException, IOException, JSONException {
        return runWithRetry();
    }
}
