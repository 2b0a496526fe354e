// Stand-in for the Facebook Android SDK 3 class com.facebook.Session, written for this app's calls;
// no Facebook library is served here. The account comes from this machine's settings: the system
// property facebook.user ("id:name"). Opening (openForRead, openActiveSession with login allowed)
// succeeds for that user and fails with CLOSED_LOGIN_FAILED when it is unset. Status callbacks are
// posted on the main thread. A successful open is remembered in the app's SharedPreferences (the
// token cache), so a later new Session for the same user starts as CREATED_TOKEN_LOADED until
// closeAndClearTokenInformation. The active session is process-wide: tests reset it with
// Session.setActiveSession(null).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {
    private static final String TAG = "Session";
    private static final String TOKEN_CACHE = "facebook_session_stand_in";
    private static final int DEFAULT_REQUEST_CODE = 0xface;
    private static Session activeSession;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final Activity activity;
        private final List<String> permissions;
        private int requestCode = DEFAULT_REQUEST_CODE;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.activity = activity;
            this.permissions = Arrays.asList(permissions);
        }

        public NewPermissionsRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }
    }

    private final SharedPreferences tokenCache;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state;
    private String userId;

    public Session(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        tokenCache = app.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
        String[] user = configuredUser();
        boolean cached = user != null && user[0].equals(tokenCache.getString("user", null));
        state = cached ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    /** The account from the system property facebook.user ("id:name"), or null when unset. */
    static String[] configuredUser() {
        List<String[]> users = people("facebook.user");
        return users.isEmpty() ? null : users.get(0);
    }

    /** Parses the comma-separated "id:name" entries of a system property. */
    static List<String[]> people(String property) {
        List<String[]> result = new ArrayList<String[]>();
        String value = System.getProperty(property, "");
        for (String entry : value.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int colon = entry.indexOf(':');
            String id = colon < 0 ? entry : entry.substring(0, colon).trim();
            String name = colon < 0 ? entry : entry.substring(colon + 1).trim();
            result.add(new String[] {id, name});
        }
        return result;
    }

    public static Session getActiveSession() {
        synchronized (Session.class) {
            return activeSession;
        }
    }

    public static void setActiveSession(Session session) {
        synchronized (Session.class) {
            activeSession = session;
        }
    }

    /** Nothing is kept in the bundle beyond the process: the active session is what survives. */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback,
            Bundle bundle) {
        Session session = getActiveSession();
        if (session != null) {
            session.addCallback(callback);
        }
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        if (allowLoginUI || session.getState() == SessionState.CREATED_TOKEN_LOADED) {
            session.openForRead(new OpenRequest(activity).setCallback(callback));
        }
        return session;
    }

    public final SessionState getState() {
        synchronized (this) {
            return state;
        }
    }

    public final boolean isOpened() {
        return getState().isOpened();
    }

    public final boolean isClosed() {
        return getState().isClosed();
    }

    public final List<String> getPermissions() {
        synchronized (this) {
            return Collections.unmodifiableList(new ArrayList<String>(permissions));
        }
    }

    public final void addCallback(StatusCallback callback) {
        synchronized (callbacks) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public final void removeCallback(StatusCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /** Opens at once for facebook.user (OPENING, then OPENED on the main thread), or fails when unset. */
    public final void openForRead(OpenRequest openRequest) {
        synchronized (this) {
            if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
                throw new UnsupportedOperationException("Session: an attempt was made to open an already opened or closed session.");
            }
        }
        if (openRequest != null) {
            addCallback(openRequest.callback);
        }
        final String[] user = configuredUser();
        if (user == null) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Log in canceled: no facebook.user on this machine."));
            return;
        }
        setState(SessionState.OPENING, null);
        onMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (Session.this) {
                    if (state != SessionState.OPENING) {
                        return;
                    }
                    userId = user[0];
                    if (!permissions.contains("public_profile")) {
                        permissions.add("public_profile");
                    }
                }
                tokenCache.edit().putString("user", user[0]).commit();
                setState(SessionState.OPENED, null);
            }
        });
    }

    /**
     * Grants the asked read permissions on the main thread, hands the asking activity its result
     * (onActivityResult with the request's code and RESULT_OK) as a login activity would, then
     * reports OPENED_TOKEN_UPDATED.
     */
    public final void requestNewReadPermissions(final NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (Session.this) {
                    if (!state.isOpened()) {
                        return;
                    }
                    for (String permission : request.permissions) {
                        if (!permissions.contains(permission)) {
                            permissions.add(permission);
                        }
                    }
                    state = SessionState.OPENED_TOKEN_UPDATED;
                }
                deliverResult(request.activity, request.requestCode);
                notifyCallbacks(SessionState.OPENED_TOKEN_UPDATED, null);
            }
        });
    }

    /** Posts work on the main thread, where the SDK delivers its callbacks. */
    static void onMainThread(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    private static void deliverResult(Activity activity, int requestCode) {
        if (activity == null) {
            return;
        }
        try {
            Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onResult.setAccessible(true);
            onResult.invoke(activity, requestCode, Activity.RESULT_OK, new Intent());
        } catch (Exception e) {
            Log.w(TAG, "could not hand the permission result to " + activity, e);
        }
    }

    /** Logins and permission requests finish on their own here; the result carries nothing. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return requestCode == DEFAULT_REQUEST_CODE;
    }

    public final void close() {
        SessionState closed;
        synchronized (this) {
            if (state.isClosed()) {
                return;
            }
            closed = state == SessionState.OPENING ? SessionState.CLOSED_LOGIN_FAILED : SessionState.CLOSED;
            userId = null;
            permissions.clear();
        }
        setState(closed, null);
    }

    public final void closeAndClearTokenInformation() {
        tokenCache.edit().remove("user").commit();
        close();
    }

    /** The id of the user the session is open for (package use by Request). */
    final String getUserId() {
        synchronized (this) {
            return userId;
        }
    }

    private void setState(SessionState newState, Exception exception) {
        synchronized (this) {
            state = newState;
        }
        notifyCallbacks(newState, exception);
    }

    private void notifyCallbacks(final SessionState reported, final Exception exception) {
        final List<StatusCallback> targets;
        synchronized (callbacks) {
            targets = new ArrayList<StatusCallback>(callbacks);
        }
        for (final StatusCallback callback : targets) {
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, reported, exception);
                }
            });
        }
    }

    @Override
    public String toString() {
        return "{Session state:" + getState() + ", user:" + getUserId() + ", permissions:" + getPermissions() + "}";
    }
}
