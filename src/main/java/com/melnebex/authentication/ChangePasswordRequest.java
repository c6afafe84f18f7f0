/*
 * Posts a ChangePassword body with the stored token as Authorization and reports the result as a
 * status flag plus an error code. changePassword queues the request from createRequest. Transport
 * errors go to APICall.checkAuthentication with a callback that repeats changePassword, and
 * manageError reports failure as (false, 999).
 */
package com.melnebex.authentication;

import android.content.Context;

import com.android.volley.VolleyError;
import com.melnebex.networking.APICall;
import com.melnebex.networking.GenericResponse;
import com.melnebex.networking.PostRequest;
import com.melnebex.networking.VolleyManager;
import com.melnebex.utils.AppPreferencesUtils;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordRequest extends APICall {

    public interface Listener {
        void passwordChanged(boolean status, int errorCode);
    }

    private final Listener listener;

    public ChangePasswordRequest(Listener listener) {
        this.listener = listener;
    }

    public void changePassword(final ChangePassword changePassword, final Context context) {
        final VolleyManager volleyMngr = VolleyManager.getInstance(context);
        volleyMngr.addToRequestQueue(createRequest(changePassword, context));
    }

    private PostRequest<ChangePassword, GenericResponse> createRequest(final ChangePassword changePassword, final Context context) {
        // The token is read when each request is built, so a repeat carries the token stored at
        // that time.
        String token = AppPreferencesUtils.getInstance(context).getTokenPref();

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", token);

        return new PostRequest<>(
                Constant.CHANGE_PASSWORD,
                GenericResponse.class,
                response -> listener.passwordChanged(response.isStatus(), response.getErrorCode()),
                volleyError -> checkAuthentication(context, volleyError, () -> changePassword(changePassword, context)),
                changePassword,
                headers
        );
    }

    @Override
    public void manageError(VolleyError error) {
        listener.passwordChanged(false, 999);
    }

}
