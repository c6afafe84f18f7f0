/*
 * Checks an invitation code against the server in two ways. retrieveTeamName posts the application
 * name and code to learn the team, and validateTeamNameAndCode posts the same pair to a URL that
 * carries a team name. Neither sends an Authorization header. Each passes its listener's methods
 * straight in as the success and error callbacks, so parsed responses and VolleyErrors reach the
 * caller unchanged. The two calls share no state.
 */
package com.melnebex.authentication;

import android.app.Application;

import com.android.volley.VolleyError;
import com.melnebex.networking.PostRequest;
import com.melnebex.networking.VolleyManager;

public class CodeValidation {

    public interface RetrieveTeamNameListener {
        void retrieveTeamName(CodeValidationRetrieveTeamNameResponse codeValidationRetrieveTeamNameResponse);
        void error(VolleyError volleyError);
    }

    public interface ValidateTeamNameAndCodeListener {
        void validate(CodeValidationTeamNameAndCodeResponse codeValidationTeamNameAndCodeResponse);
        void error(VolleyError volleyError);
    }

    public void retrieveTeamName(Application application, String code, String applicationName, final RetrieveTeamNameListener listener) {
        VolleyManager volleyManager = VolleyManager.getInstance(application);

        CodeValidationRetrieveTeamNameRequest request = new CodeValidationRetrieveTeamNameRequest();
        request.setApplicationName(applicationName);
        request.setCode(code);

        PostRequest<CodeValidationRetrieveTeamNameRequest, CodeValidationRetrieveTeamNameResponse> postRequest = new PostRequest<>(
                Constant.POST_RETRIEVE_TEAM_NAME_URL,
                CodeValidationRetrieveTeamNameResponse.class,
                listener::retrieveTeamName,
                listener::error,
                request,
                null
        );

        volleyManager.addToRequestQueue(postRequest);
    }

    public void validateTeamNameAndCode(Application application, String applicationName, String teamName, String code, final ValidateTeamNameAndCodeListener listener) {
        VolleyManager volleyManager = VolleyManager.getInstance(application);
        // Only the application name and code go in the body; the team name is used only to build
        // the URL.
        CodeValidationTeamNameAndCodeRequest request = new CodeValidationTeamNameAndCodeRequest();
        request.setApplicationName(applicationName);
        request.setCode(code);

        PostRequest<CodeValidationTeamNameAndCodeRequest, CodeValidationTeamNameAndCodeResponse> postRequest = new PostRequest<>(
                String.format(Constant.POST_VALIDATE_TEAM_NAME_AND_CODE_URL, teamName),
                CodeValidationTeamNameAndCodeResponse.class,
                listener::validate,
                listener::error,
                request,
                null
        );

        volleyManager.addToRequestQueue(postRequest);
    }
}
