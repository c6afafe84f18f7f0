/*
 * Logs a driver in by one of two routes and reports through a LoginListener. melnebexLogin reads
 * an API key from the app manifest meta-data. It posts the username and password to the login
 * endpoint with that key as a header, under a longer retry policy. teamLogin posts the whole
 * Driver with the customer name as a header. Both parse a JwtAuthenticationResponse, pass its
 * token, refresh token, profile fields and client data to loginSuccess, and turn network errors
 * into int codes via NetworkingErrorManager.
 */
package com.melnebex.authentication;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.android.volley.DefaultRetryPolicy;
import com.melnebex.networking.ErrorResponse;
import com.melnebex.networking.NetworkingErrorManager;
import com.melnebex.networking.PostRequest;
import com.melnebex.networking.VolleyManager;

import java.util.HashMap;
import java.util.Map;

public class Login {

    /**
     * loginFailed is called only by teamLogin. loginError's ErrorResponse may be null.
     */
    public interface LoginListener {
        void loginSuccess(
                String token,
                String refreshToken,
                String pushData,
                String firstname,
                String lastname,
                String pseudo,
                boolean notRanked,
                HashMap<String, String> clientData
        );
        void loginFailed();
        void loginError(int error, ErrorResponse errorResponse);
    }

    public void melnebexLogin(Driver driver, final LoginListener loginListener, Application application) {

        ApplicationInfo app = null;
        // A NameNotFoundException is only printed; app then stays null and the check below ends
        // the call.
        try {
            app = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Without the package's meta-data there is no key to send: a login error with no answer (-1).
        if (app == null || app.metaData == null) {
            loginListener.loginError(-1, null);
            return;
        }
        // The key comes from the manifest meta-data entry com.melnebex.sdk.API_KEY and is sent
        // as a header, not in the body.
        String apiKey = app.metaData.getString("com.melnebex.sdk.API_KEY");
        Map<String, String> headers = new HashMap<>();
        headers.put("MelneBex-API-Key", apiKey);

        LoginV3Request loginV3Request = new LoginV3Request();
        loginV3Request.setPassword(driver.getPassword());
        loginV3Request.setUsername(driver.getUsername());

        // Errors reach loginError with both the int code and the ErrorResponse parsed from the
        // error; teamLogin passes null in place of the latter.
        PostRequest<LoginV3Request, JwtAuthenticationResponse> postRequest = new PostRequest<>(
                Constant.POST_LOGIN_V3_URL,
                JwtAuthenticationResponse.class,
                response -> {
                    // A null response calls no listener method at all, whereas teamLogin reports
                    // it as loginFailed.
                    if (response != null) {
                        loginListener.loginSuccess(
                                response.getToken(),
                                response.getRefreshToken(),
                                response.getAcceptPushData(),
                                response.getFirstname(),
                                response.getLastname(),
                                response.getPseudo(),
                                response.isNotRanked(),
                                response.getClientData()
                        );
                    }
                },
                error -> loginListener.loginError(NetworkingErrorManager.manageError(error), NetworkingErrorManager.manageErrorResponse(error)),
                loginV3Request,
                headers
        );

        // Volley's DefaultRetryPolicy is given a 30000 ms initial timeout, at most one retry and a
        // backoff multiplier of 1.0; teamLogin sets no policy of its own.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        VolleyManager.getInstance(application).addToRequestQueue(postRequest);
    }

    public void teamLogin(Driver driver, String customerName, final LoginListener loginListener, Context context) {
        Map<String, String> headers = new HashMap<>();
        // The customer name travels only in this header; the body is the whole Driver passed in.
        headers.put("Customer-Name", customerName);

        PostRequest<Driver, JwtAuthenticationResponse> postRequest = new PostRequest<>(
                Constant.POST_LOGIN_TEAM_URL,
                JwtAuthenticationResponse.class,
                response -> {
                    // Either a null response or an empty token counts as a failed login, so a
                    // reply with token "" calls loginFailed rather than loginSuccess.
                    if (response == null || response.getToken().isEmpty()){
                        loginListener.loginFailed();
                    }else{
                        loginListener.loginSuccess(
                                response.getToken(),
                                response.getRefreshToken(),
                                response.getAcceptPushData(),
                                response.getFirstname(),
                                response.getLastname(),
                                response.getPseudo(),
                                response.isNotRanked(),
                                response.getClientData()
                        );
                    }

                },
                error -> loginListener.loginError(NetworkingErrorManager.manageError(error), null),
                driver,
                headers
        );

        VolleyManager.getInstance(context).addToRequestQueue(postRequest);
    }

}
