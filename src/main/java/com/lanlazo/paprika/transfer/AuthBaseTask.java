/*
 * Base for server tasks that need an access token before they do their work. run calls
 * performTask, which runs an AuthCallable for this task through runWithRetry and turns failures
 * into TaskException codes. authenticate creates a device when needed, gets a device token,
 * optionally upgrades it to a user token, and then posts device details. setServer puts this
 * task's AuthTokenValue into the client's authToken field, so both read and write the same object,
 * and its lock lets tasks sharing it refresh one at a time.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.local.DeviceInfo;
import com.lanlazo.paprika.transfer.server.ApiClient;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthBaseTask extends BaseTask {
    /**
     * Holds the reply of the last device/update call made by authenticate. It stays null until
     * authenticate runs while no token is held.
     */
    protected JSONObject deviceUpdateResult;
    /**
     * setServer copies this reference into the client when it runs, so replacing it later through
     * setAuthTokenValue does not reach the client's field. Set the value before the server.
     */
    protected AuthTokenValue authTokenValue = new AuthTokenValue();
    /**
     * Only setOptionValues fills these, from an AuthBaseTask.Option. A null value put into a
     * JSONObject removes the key, so a missing value is left out of the device/create and
     * device/update bodies.
     */
    private String profileName, pushId;

    AuthBaseTask(Context applicationContext) {
        super(applicationContext);
    }

    /**
     * Posts the profile name, push id and local DeviceInfo to device/create, then stores the
     * returned id and password and announces the new id. optString is given null as its fallback,
     * so an absent key stores null.
     */
    private void createDevice() throws IOException, JSONException { /*devices.create*/
        DeviceInfo localInfo = DeviceInfo.fromContext(getContext());
        JSONObject params = new JSONObject();
        params.put("profile_name", profileName);
        params.put("push_id", pushId);
        JSONObject ret = server.request(new URL(serverUrl, "device/create"), params, localInfo);
        String deviceId = ret.optString("device_id", null);
        String password = ret.optString("password", null);
        authTokenValue.setDeviceCredentials(deviceId, password);
        dispatchState(State.PREPARING, DetailedState.PREPARING_UPDATED_DEVICE_ID, deviceId);
    }

    /**
     * Asks auth/device for a token with no body. A reply without access_token leaves the token as
     * it was. A 401 wipes the device id, password and token, so authenticate sees a null token and
     * registers a new device; any other IO error propagates.
     */
    private void fetchDeviceToken() throws IOException, JSONException { /*auth.device*/
        try {
            JSONObject ret = server.requestJson(
                    new URL(serverUrl, "auth/device"),
                    null
            );
            if (ret.has("access_token")) {
                String token = ret.getString("access_token");
                authTokenValue.token = token;
                dispatchState(State.PREPARING, DetailedState.PREPARING_UPDATED_AUTH_TOKEN, token);
            }
        } catch (IOException e) {
            if (server.responseCode == 401) {
                this.authTokenValue.setDeviceCredentials(null, null);
                this.authTokenValue.token = null;
            } else throw e;
        }
    }

    /**
     * Names this class's codes and passes any other code to the parent's table.
     */
    @Override
    public String getDetailedStateName(int detailedState) {
        switch (detailedState) {
            case State.PREPARING:
                return "PREPARING";
            case DetailedState.ERROR_REQUIRED_LOGIN:
                return "ERROR_REQUIRED_LOGIN";
            case DetailedState.ERROR_SERVER_AUTHENTICATAION:
                return "ERROR_SERVER_AUTHENTICATAION";
            case DetailedState.PREPARING_UPDATED_DEVICE_ID:
                return "PREPARING_UPDATED_DEVICE_ID";
            case DetailedState.PREPARING_UPDATED_AUTH_TOKEN:
                return "PREPARING_UPDATED_AUTH_TOKEN";
        }
        return super.getDetailedStateName(detailedState);
    }

    protected abstract void prepareTask() throws TaskException, IOException, JSONException;

    /**
     * Because this is final, no subclass can skip linking the shared AuthTokenValue into the
     * client.
     */
    @Override
    protected final void setServer(ApiClient server) {
        super.setServer(server);
        server.authToken = authTokenValue;
    }

    /**
     * Returns the status of the client's most recent response, which also drives the 401 handling
     * in this class.
     */
    protected final int getLastStatusCode() {
        return server.responseCode;
    }

    /**
     * Waits up to 30 seconds for tokenLock so one task refreshes at a time. On timeout or
     * interrupt, locked stays false and the refresh still runs without the lock.
     */
    protected final void authenticate() throws IOException, JSONException {
        boolean locked = false;
        try {
            locked = authTokenValue.tokenLock.tryLock(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // When a token is already held, nothing runs: no device calls and no device/update, and
        // deviceUpdateResult keeps its old value.
        try {
            if (authTokenValue.getToken() == null) {
                if (authTokenValue.getDeviceId() == null) {
                    createDevice();
                    fetchDeviceToken();
                } else {
                    fetchDeviceToken();
                    if(authTokenValue.getToken() == null) {
                        createDevice();
                        fetchDeviceToken();
                    }
                }
                if (authTokenValue.getUserId() != null) {  /*auth.user*/
                    // A rejected user login clears the user credentials and continues with the device token
                    try {
                        try {
                            JSONObject params = new JSONObject();
                            params.put("user_id", authTokenValue.getUserId());
                            params.put("password", authTokenValue.password);
                            JSONObject ret = server.requestJson(
                                    new URL(serverUrl, "auth/user"),
                                    params
                            );
                            if (ret.has("access_token")) {
                                String token = ret.getString("access_token");
                                authTokenValue.token = token;
                                dispatchState(State.PREPARING, DetailedState.PREPARING_UPDATED_AUTH_TOKEN, token);
                            }
                        } catch (IOException e) {
                            if (server.responseCode == 401) {
                                authTokenValue.userId = null;
                                authTokenValue.password = null;
                                throw new TaskException(DetailedState.ERROR_SERVER_AUTHENTICATAION, e.getMessage());
                            } else {
                                throw e;
                            }
                        }
                    } catch (TaskException ignored) {
                    }
                }

                /*update*/
                DeviceInfo localInfo = DeviceInfo.fromContext(getContext());
                // Reached on every refresh, even after a rejected user login. The reply is kept in
                // deviceUpdateResult.
                JSONObject params = new JSONObject();
                params.put("profile_name", profileName);
                params.put("push_id", pushId);
                deviceUpdateResult = server.request(new URL(serverUrl, "device/update"), params, localInfo);
            }
        } finally {
            // Releases the lock only if tryLock returned true, because the refresh may have run
            // without holding it.
            if (locked) {
                authTokenValue.tokenLock.unlock();
            }
        }
    }

    /**
     * JSON errors become 514, a 401 reply ERROR_SERVER_AUTHENTICATAION (518), other IO errors 515,
     * and unexpected exceptions 0. TaskException passes through unchanged, and a cancel that ends
     * the retries early is thrown as one too.
     */
    protected void performTask() throws TaskException {
        try {
            runWithRetry(new AuthCallable(this));
            // A cancel can end runWithRetry without an exception. Throwing here stops run from
            // reporting success in that case.
            if (cancelled.get()) {
                throw new TaskException(DetailedState.FINISHED_CANCEL, null);
            }
        } catch (JSONException e) {
            throw new TaskException(DetailedState.ERROR_SERVER_WRONG_PROTOCOL, e.getMessage());
        } catch (IOException e) {
            if (server.responseCode == 401) {
                throw new TaskException(DetailedState.ERROR_SERVER_AUTHENTICATAION, e.getMessage());
            } else {
                throw new TaskException(DetailedState.ERROR_SERVER_NETWORK, e.getMessage());
            }
        } catch (TaskException e) {
            // Rethrown before the generic catch so that codes chosen earlier are kept rather than
            // replaced by 0.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TaskException(0, e.getMessage());
        }
    }

    @Override
    public void run() {
        // Cancellation is checked before the error code, so a task that fails after being
        // cancelled reports only FINISHED_CANCEL. A real failure sends ERROR with its code, then
        // FINISHED_ERROR.
        try {
            performTask();
            notifyState(State.FINISHED, DetailedState.FINISHED_SUCCESS);
        } catch (TaskException e) {
            if (cancelled.get()) {
                notifyState(State.FINISHED, DetailedState.FINISHED_CANCEL);
            } else {
                notifyState(State.ERROR, e.errorCode);
                notifyState(State.FINISHED, DetailedState.FINISHED_ERROR);
            }
        }
    }

    @Override
    public void setAuthTokenValue(AuthTokenValue authTokenValue) {
        this.authTokenValue = authTokenValue;
    }

    @Override
    public void setOptionValues(BaseTask.Option o) {
        super.setOptionValues(o);

        // Any other option type leaves the profile name and push id unchanged.
        if (o instanceof AuthBaseTask.Option) {
            profileName = ((AuthBaseTask.Option) o).getProfileName();
            pushId = ((AuthBaseTask.Option) o).getPushId();
        }
    }


    /**
     * 517 and 518 are error codes. 2561 and 2562 are dispatched with PREPARING, carrying the new
     * device id or token as data.
     */
    public class DetailedState extends BaseTask.DetailedState {
        public static final int ERROR_REQUIRED_LOGIN = 517;
        public static final int ERROR_SERVER_AUTHENTICATAION = 518;
        public static final int PREPARING_UPDATED_DEVICE_ID = 2561;
        public static final int PREPARING_UPDATED_AUTH_TOKEN = 2562;
    }

    public class State extends BaseTask.State {
        public static final int PREPARING = 10;
    }

    public interface Option extends BaseTask.Option {
        String getProfileName();

        String getPushId();
    }
}
