/*
 * Sends the user's yes-or-no choice about push data to the server as an authenticated PUT and
 * reports the outcome through a Listener. acceptPushData builds the request in createRequest and
 * queues it on the shared VolleyManager. A reply of any content triggers success. A failure goes
 * to APICall.checkAuthentication with a callback that re-runs the same call, and manageError
 * passes an error straight to the listener.
 */
package com.melnebex.authentication;

import android.content.Context;

import com.android.volley.VolleyError;
import com.melnebex.networking.APICall;
import com.melnebex.networking.PutRequest;
import com.melnebex.networking.VolleyManager;
import com.melnebex.utils.AppPreferencesUtils;

import java.util.HashMap;
import java.util.Map;

public class AcceptPushData extends APICall {

    public interface Listener {
        void success();
        void error(VolleyError error);
    }

    private final Listener listener;

    public AcceptPushData(Listener listener) {
        this.listener = listener;
    }

    public void acceptPushData(final Context context, final boolean acceptPushData) {
        final VolleyManager volleyManager = VolleyManager.getInstance(context);
        volleyManager.addToRequestQueue(createRequest(context, acceptPushData));
    }

    private PutRequest<AcceptPushDataRequest, AcceptPushDataResponse> createRequest(final Context context, final boolean acceptPushData) {
        // The stored token is read each time a request is built, so a re-run started from
        // checkAuthentication sends whatever token is stored at that moment.
        String token = AppPreferencesUtils.getInstance(context).getTokenPref();
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", token);

        AcceptPushDataRequest acceptPushDataRequest = new AcceptPushDataRequest();
        acceptPushDataRequest.setAcceptPushData(acceptPushData);

        return new PutRequest<>(
                Constant.ACCEPT_PUSH_DATA,
                AcceptPushDataResponse.class,
                response -> listener.success(),
                volleyError -> checkAuthentication(context, volleyError, () -> AcceptPushData.this.acceptPushData(context, acceptPushData)),
                acceptPushDataRequest,
                null,
                headers
        );
    }

    @Override
    public void manageError(VolleyError error) {
        listener.error(error);
    }

}
