/*
 * Asks the server to start a password reset by one of two routes. The first sends a username and a
 * customer id; the team route sends a username with the customer name in a header. Both post a
 * LostPasswordRequest and map the reply onto LostPasswordErrorCode. A true status gives SUCCESS, a
 * false one maps the server's errorCode through getEnum, and any VolleyError gives NETWORK_ERROR.
 */
package com.melnebex.authentication;

import android.content.Context;

import com.melnebex.networking.PostRequest;
import com.melnebex.networking.VolleyManager;

import java.util.HashMap;
import java.util.Map;

public class LostPassword {

    public void lostPassword(String email, final String customerId, Context context, final LostPasswordListener listener) {
        LostPasswordRequest lostPasswordRequest = new LostPasswordRequest();
        lostPasswordRequest.setUsername(email);
        lostPasswordRequest.setCustomerId(customerId);

        PostRequest<LostPasswordRequest, LostPasswordResponse> postRequest = new PostRequest<>(
                Constant.LOST_PASSWORD,
                LostPasswordResponse.class,
                response -> {
                    if (response.isStatus()) {
                        listener.lostPassword(true, LostPasswordErrorCode.SUCCESS);
                    } else {
                        listener.lostPassword(false, LostPasswordErrorCode.getEnum(response.getErrorCode()));
                    }
                },
                error -> listener.lostPassword(false, LostPasswordErrorCode.NETWORK_ERROR),
                lostPasswordRequest,
                null
        );

        VolleyManager.getInstance(context).addToRequestQueue(postRequest);
    }

    public void teamLostPassword(String email, String customerName, Context context, final LostPasswordListener listener) {

        LostPasswordRequest lostPasswordRequest = new LostPasswordRequest();
        // Unlike lostPassword, no customer id is set on the body; the team is named only by the
        // Customer-Name header.
        lostPasswordRequest.setUsername(email);

        Map<String, String> headers = new HashMap<>();
        headers.put("Customer-Name", customerName);

        PostRequest<LostPasswordRequest, LostPasswordResponse> postRequest = new PostRequest<>(
                Constant.TEAM_LOST_PASSWORD,
                LostPasswordResponse.class,
                response -> {
                    if (response.isStatus()) {
                        listener.lostPassword(true, LostPasswordErrorCode.SUCCESS);
                    } else {
                        listener.lostPassword(false, LostPasswordErrorCode.getEnum(response.getErrorCode()));
                    }
                },
                error -> listener.lostPassword(false, LostPasswordErrorCode.NETWORK_ERROR),
                lostPasswordRequest,
                headers
        );

        VolleyManager.getInstance(context).addToRequestQueue(postRequest);
    }

    /**
     * getEnum matches the server's errorCode against value. NETWORK_ERROR is also used directly
     * when the request fails, and UNHANDLED_ERROR is the fallback for a code that matches nothing.
     */
    public enum LostPasswordErrorCode {
        UNHANDLED_ERROR(-2),
        NETWORK_ERROR(-1),
        SUCCESS(0),
        UNKNOWN_ID(1),
        INVALID_CUSTOMER_ID(2),
        SERVICE_ERROR(3),
        CLIENT_SERVICE_ERROR(4);

        public final int value;

        LostPasswordErrorCode(int newValue) {
            value = newValue;
        }

        /**
         * A linear scan returns the first constant whose value equals the code, so getEnum(2)
         * gives INVALID_CUSTOMER_ID, while getEnum(7) matches nothing and gives UNHANDLED_ERROR.
         * The values are distinct, so at most one constant can match.
         */
        public static LostPasswordErrorCode getEnum(int newValue) {
            LostPasswordErrorCode ret = UNHANDLED_ERROR;
            for (LostPasswordErrorCode item : LostPasswordErrorCode.values()) {
                if (item.value == newValue) {
                    ret = item;
                    break;
                }
            }
            return ret;
        }
    }
}
