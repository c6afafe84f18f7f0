/*
 * Changes the account email through an authenticated PUT and, on a non-null reply, stores the new
 * tokens and address locally. changeMail queues the request built by createRequest. Failures go to
 * APICall.checkAuthentication with a callback that repeats changeMail using the trimmed address.
 * manageError turns a VolleyError into an int code via NetworkingErrorManager for the listener.
 */
package com.melnebex.authentication;

import android.content.Context;

import com.android.volley.VolleyError;
import com.melnebex.drivekit.core.DriveKit;
import com.melnebex.networking.APICall;
import com.melnebex.networking.NetworkingErrorManager;
import com.melnebex.networking.PutRequest;
import com.melnebex.networking.VolleyManager;
import com.melnebex.utils.AppPreferencesUtils;

import java.util.HashMap;
import java.util.Map;

public class ChangeMail extends APICall {

    public interface Listener {
        void success();
        void error(int error);
    }

    private final Listener listener;

    public ChangeMail(Listener listener) {
        this.listener = listener;
    }

    public void changeMail(final Context context, final String mailAddress) {
        final VolleyManager volleyMngr = VolleyManager.getInstance(context);
        volleyMngr.addToRequestQueue(createRequest(context, mailAddress));
    }

    private PutRequest<ChangeMailRequest, ChangeMailResponse> createRequest(final Context context, final String mailAddress) {
        AppPreferencesUtils prefs = AppPreferencesUtils.getInstance(context);
        // mailAddress must be non-null because trim() is called on it; " name " is sent, stored
        // and retried as "name".
        final String mailAddressTrimmed = mailAddress.trim();

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", prefs.getTokenPref());
        Map<String, String> params = new HashMap<>();
        // The version parameter is fixed at "1" and travels in the params map, not in the body.
        params.put("version", "1");

        ChangeMailRequest changeMail = new ChangeMailRequest();
        changeMail.setEmail(mailAddressTrimmed);

        return new PutRequest<>(
                Constant.CHANGE_MAIL,
                ChangeMailResponse.class,
                response -> {
                    // A null response skips the local updates but still reports success. A
                    // non-null one replaces the token and refresh token, and saves the trimmed
                    // address as both the DriveKit.INSTANCE user id and the stored email.
                    if (response != null){
                        DriveKit.INSTANCE.setUserId(mailAddressTrimmed);
                        prefs.setTokenPref(response.getToken());
                        prefs.setRefreshTokenPref(response.getRefreshToken());
                        prefs.setEmailPref(mailAddressTrimmed);
                    }
                    listener.success();
                },
                volleyError -> checkAuthentication(context, volleyError, () -> changeMail(context, mailAddressTrimmed)),
                changeMail,
                params,
                headers
        );
    }

    @Override
    public void manageError(VolleyError error) {
        listener.error(NetworkingErrorManager.manageError(error));
    }

}
