package com.melnebex.networking;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.melnebex.authentication.Constant;
import com.melnebex.authentication.JwtAuthenticationResponse;
import com.melnebex.utils.AppPreferencesUtils;

import java.util.Collections;

/**
 * A call authorised by the stored token. When the server refuses the token (401), the stored
 * refresh token buys a new pair once, and the call is made again; any other error goes to
 * manageError.
 */
public abstract class APICall {
    private boolean refreshed;

    public abstract void manageError(VolleyError error);

    protected void checkAuthentication(Context context, VolleyError error, Runnable retry) {
        AppPreferencesUtils prefs = AppPreferencesUtils.getInstance(context);
        String refreshToken = prefs.getRefreshTokenPref();
        if (refreshed || error.networkResponse == null || error.networkResponse.statusCode != 401 || TextUtils.isEmpty(refreshToken)) {
            manageError(error);
            return;
        }
        refreshed = true;
        VolleyManager.getInstance(context).addToRequestQueue(new PostRequest<>(
                Constant.REFRESH_TOKEN,
                JwtAuthenticationResponse.class,
                response -> {
                    prefs.setTokenPref(response.getToken());
                    prefs.setRefreshTokenPref(response.getRefreshToken());
                    retry.run();
                },
                refreshError -> manageError(error),
                Collections.singletonMap("refreshToken", refreshToken),
                null));
    }
}
