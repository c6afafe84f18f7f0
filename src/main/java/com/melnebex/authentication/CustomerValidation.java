/*
 * Asks the server two customer questions with GET requests on the shared Volley queue: whether a
 * customer name is valid, and which API key belongs to a token. Each method reports through its
 * own listener. Both turn VolleyErrors into int codes with NetworkingErrorManager.
 */
package com.melnebex.authentication;

import android.content.Context;

import com.melnebex.networking.GenericResponse;
import com.melnebex.networking.GetRequest;
import com.melnebex.networking.NetworkingErrorManager;
import com.melnebex.networking.VolleyManager;

import java.util.HashMap;
import java.util.Map;

public class CustomerValidation {

    public interface CustomerValidationListener{
        void isCustomerValid(boolean isValid);
        void error(int error);
    }
    public void isCustomerValid(String customerName, Context context, final CustomerValidationListener listener){
        // Only spaces are encoded, so "north team" becomes .../customer/valid/north%20team; other
        // characters in the name go into the URL as they are.
        String url = (Constant.VALID_CUSTOMER_URL+customerName).replace(" ", "%20");
        GetRequest<GenericResponse> request = new GetRequest<>(url, GenericResponse.class, response -> {
            // The response's status flag alone decides validity; its other fields are ignored.
            if (response.isStatus()){
                listener.isCustomerValid(true);
            }else{
                listener.isCustomerValid(false);
            }
        }, error -> {
            listener.error(NetworkingErrorManager.manageError(error));
        }, null, null);
        // Every call goes through the application's one request queue.
        VolleyManager.getInstance(context).addToRequestQueue(request);
    }

    public interface GetApiKeyListener{
        void apikey(String apikey);
        void error(int error);
    }
    public void getApiKey(String token, Context context, final GetApiKeyListener listener){
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", token);
        // The response body is read as a plain String and handed to the listener without further
        // parsing.
        GetRequest<String> request = new GetRequest<>(Constant.CUSTOMER_APIKEY_URL,
                String.class,
                apikey -> listener.apikey(apikey),
                error -> listener.error(NetworkingErrorManager.manageError(error)),
                null,
                headers
        );
        VolleyManager.getInstance(context).addToRequestQueue(request);
    }

}
