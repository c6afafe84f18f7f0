/*
 * Registers a new driver by one of two routes and reports through a SigninListener. melnebexSignin
 * copies an API key from the app manifest meta-data into the Driver's company id and posts the
 * Driver under a longer retry policy. teamSignin posts the Driver with the customer name as a
 * header. In both, a true status calls signinSucceed and a false one passes the server's error
 * code to signinFailed. A VolleyError becomes an int code for signinError.
 */
package com.melnebex.authentication;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.android.volley.DefaultRetryPolicy;
import com.melnebex.networking.GenericResponse;
import com.melnebex.networking.NetworkingErrorManager;
import com.melnebex.networking.PostRequest;
import com.melnebex.networking.VolleyManager;

import java.util.HashMap;
import java.util.Map;

public class Signin {

    public interface SigninListener{
        void signinSucceed();
        void signinFailed(int statusCode);
        void signinError(int errorCode);
    }

    public void melnebexSignin(Driver driver, final SigninListener signinListener, Application application) {

        ApplicationInfo app = null;
        try {
            app = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Without the package's meta-data there is no key to send: a sign-in error with no answer (-1).
        if (app == null || app.metaData == null) {
            signinListener.signinError(-1);
            return;
        }
        // The key is read from the com.melnebex.sdk.API_KEY entry. Unlike in Login, it is sent in
        // the body as the company id rather than as a header.
        String apiKey = app.metaData.getString("com.melnebex.sdk.API_KEY");
        // This changes the caller's Driver object, so the company id stays set on it after the
        // call returns.
        driver.setCompanyId(apiKey);

        PostRequest<Driver, GenericResponse> postRequest = new PostRequest<>(
                Constant.POST_SIGNIN_URL,
                GenericResponse.class,
                response ->{

                    if (response.isStatus()){
                        signinListener.signinSucceed();
                    }else{
                        signinListener.signinFailed(response.getErrorCode());
                    }

                },
                error -> signinListener.signinError(NetworkingErrorManager.manageError(error)),
                driver,
                null);
        // 30000 ms initial timeout, at most one retry and a backoff multiplier of 1.0; teamSignin
        // sets no policy of its own.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        VolleyManager.getInstance(application).addToRequestQueue(postRequest);
    }

    public void teamSignin(Driver driver, String customerName, final SigninListener signinListener, Context context) {

        Map<String, String> headers = new HashMap<>();
        headers.put("Customer-Name", customerName);

        PostRequest<Driver, GenericResponse> postRequest = new PostRequest<>(
                Constant.POST_SIGNIN_TEAM_URL,
                GenericResponse.class,
                response ->{

            if (response.isStatus()){
                signinListener.signinSucceed();
            }else{
                signinListener.signinFailed(response.getErrorCode());
            }

        }, error -> signinListener.signinError(NetworkingErrorManager.manageError(error)),
                driver,
                headers);

        VolleyManager.getInstance(context).addToRequestQueue(postRequest);
    }

}
