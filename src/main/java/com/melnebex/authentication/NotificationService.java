/*
 * Registers a notification id with the server, together with the build's version code and an
 * Android flag, and reports the result to a NotificationListener. saveNotificationId sends nothing
 * unless a token is stored. createRequest then builds an authenticated POST whose errors go to
 * APICall.checkAuthentication with a callback that calls saveNotificationId again. manageError
 * reports (false, 999).
 */
package com.melnebex.authentication;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.melnebex.BuildConfig;
import com.melnebex.networking.APICall;
import com.melnebex.networking.GenericResponse;
import com.melnebex.networking.PostRequest;
import com.melnebex.networking.VolleyManager;
import com.melnebex.utils.AppPreferencesUtils;

import java.util.HashMap;
import java.util.Map;

public class NotificationService extends APICall {

    public interface NotificationListener{
        void notificationResponse(boolean notificationResponse, int errorCode);
    }

    private final NotificationListener listener;

    public NotificationService(NotificationListener listener) {
        this.listener = listener;
    }

    public void saveNotificationId(final Context context, final String notificationId) {
        // With an empty or null token the method returns without sending, and the listener is
        // never called. A repeat from checkAuthentication passes through this check again.
        if (!TextUtils.isEmpty(AppPreferencesUtils.getInstance(context).getTokenPref())) {
            final VolleyManager volleyMngr = VolleyManager.getInstance(context);
            volleyMngr.addToRequestQueue(createRequest(context, notificationId));
        }
    }

    private PostRequest<NotificationData, GenericResponse> createRequest(final Context context, final String notificationId) {
        // The token is read here again rather than passed in, so the header holds what the
        // preference stores when the request is built.
        String token = AppPreferencesUtils.getInstance(context).getTokenPref();

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", token);

        NotificationData notificationData = new NotificationData();
        notificationData.setNotificationId(notificationId);
        // The version code is the build's BuildConfig.VERSION_CODE, and the Android flag is always
        // true for this client.
        notificationData.setVersionCode(BuildConfig.VERSION_CODE);
        notificationData.setAndroid(true);

        return new PostRequest<>(
                Constant.SAVE_NOTIFICATION,
                GenericResponse.class,
                response -> listener.notificationResponse(response.isStatus(), response.getErrorCode()),
                volleyError -> checkAuthentication(context, volleyError, () -> saveNotificationId(context, notificationId)),
                notificationData,
                headers
        );
    }

    @Override
    public void manageError(VolleyError error) {
        listener.notificationResponse(false, 999);
    }

}
