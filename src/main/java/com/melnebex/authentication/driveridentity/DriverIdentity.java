/*
 * Loads the signed-in driver's identity using the stored token, then spreads it into app
 * preferences and the SDK. getIdentity queues the request built by createRequest. On success,
 * saveInformation stores the fields and starts the client-data check, and only then is the
 * listener told. On failure, the error goes to checkAuthentication from the base class with a
 * retry that queues a fresh request, and manageError turns an error into a code for the listener.
 */
package com.melnebex.authentication.driveridentity;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.melnebex.authentication.Constant;
import com.melnebex.authentication.clientdata.ClientDataManager;
import com.melnebex.drivekit.core.DriveKit;
import com.melnebex.drivekit.driverdata.utils.names.UserInfoManager;
import com.melnebex.networking.APICall;
import com.melnebex.networking.GetRequest;
import com.melnebex.networking.NetworkingErrorManager;
import com.melnebex.networking.VolleyManager;
import com.melnebex.utils.AppPreferencesUtils;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

public class DriverIdentity extends APICall {

    private final Listener listener;

    public interface Listener {
        void success(DriverIdentityResponse response);

        void error(int error);
    }

    public DriverIdentity(Listener listener) {
        this.listener = listener;
    }

    public void getIdentity(final Context context) {
        VolleyManager.getInstance(context).addToRequestQueue(createRequest(context));
    }

    private GetRequest<DriverIdentityResponse> createRequest(final Context context) {
        // The token read here is captured by the success callback and written back in
        // saveInformation, so the value kept is the one that authorized this call.
        final String token = AppPreferencesUtils.getInstance(context).getTokenPref();
        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("Authorization", token);
        return new GetRequest<>(Constant.GET_DRIVER_IDENTITY, DriverIdentityResponse.class, response -> {
            saveInformation(context, token, response);
            listener.success(response);
        }, error -> checkAuthentication(context, error, () -> getIdentity(context)), null, headerParams);
    }

    @Override
    public void manageError(VolleyError error) {
        listener.error(NetworkingErrorManager.manageError(error));
    }

    private void saveInformation(Context context, String token, DriverIdentityResponse response) {
        AppPreferencesUtils preferencesUtils = AppPreferencesUtils.getInstance(context);
        String userId = response.getUserId();
        preferencesUtils.setTokenPref(token);
        // When the email is null or empty, the user id is stored in its place.
        preferencesUtils.setEmailPref(!TextUtils.isEmpty(response.getEmail()) ? response.getEmail() : response.getUserId());
        preferencesUtils.setUserIdPref(response.getUserId());
        preferencesUtils.setAcceptPushDataPref(response.getAcceptPushData());
        // Stored inverted: a driver flagged as not ranked gets false.
        preferencesUtils.setRankingPref(!response.getNotRanked());
        // The name sync runs inside the callback handed to checkClientData, while setUserId below
        // sits outside that callback.
        ClientDataManager.INSTANCE.checkClientData(context, response.getClientData(), () -> {
            UserInfoManager.synchronize(response.getFirstName(), response.getLastName(), response.getNickName());
            return Unit.INSTANCE;
        });
        DriveKit.INSTANCE.setUserId(userId);
    }
}
