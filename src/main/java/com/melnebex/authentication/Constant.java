package com.melnebex.authentication;

/**
 * Endpoint URLs for authentication and driver account calls.
 */
public class Constant {

    /**
     * Every URL below is concatenated onto this base, so changing it moves all endpoints. Entries
     * containing %s are templates for String.format. The valid-customer URL ends in a slash
     * because the name is appended directly. The setting melnebex.stub.url, when set, puts the host
     * behind that server (the stand-in under stubs/).
     */
    private static final String MELNEBEX_URL = (System.getProperty("melnebex.stub.url") == null
            ? "https:/" : System.getProperty("melnebex.stub.url")) + "/api.service.example/v2/";

    // ----- Signin
    public static final String POST_SIGNIN_URL = MELNEBEX_URL + "signin";
    /**
     * Lost password for individual drivers. Teams use TEAM_LOST_PASSWORD instead.
     */
    public static final String LOST_PASSWORD = MELNEBEX_URL + "lostpassword";

    // ----- Login
    public static final String POST_LOGIN_V3_URL = MELNEBEX_URL + "authentication/login";

    // ----- Change password
    public static final String CHANGE_PASSWORD = MELNEBEX_URL + "driver/changepassword";

    // ----- accept push data
    public static final String ACCEPT_PUSH_DATA = MELNEBEX_URL + "driver/acceptPushData";

    // ----- Change Mail
    public static final String CHANGE_MAIL = MELNEBEX_URL + "driver/email";

    // ----- Save notification ID
    public static final String SAVE_NOTIFICATION = MELNEBEX_URL + "driver/notification";

    // ----- Versions checker
    public static final String VERSIONS_CHECKER = MELNEBEX_URL + "app/%s/versions";

    // ----- GET CGU
    public static final String GET_CGU = MELNEBEX_URL + "customer/cgu";

    // ----- VALID CUSTOMER
    public static final String VALID_CUSTOMER_URL = MELNEBEX_URL + "customer/valid/";

    // ----- GET API KEY
    public static final String CUSTOMER_APIKEY_URL = MELNEBEX_URL + "customer/apikey";

    // ----- DELETE ACCOUNT
    public static final String DELETE_ACCOUNT_URL = MELNEBEX_URL + "driver/account";

    // ----- Driver identity
    public static final String GET_DRIVER_IDENTITY = MELNEBEX_URL + "driver/identity";

    // ----- Team Authentication
    public static final String POST_SIGNIN_TEAM_URL = MELNEBEX_URL + "team/signin";
    /**
     * Team endpoints are called with a Customer-Name header in place of the API key or token.
     */
    public static final String POST_LOGIN_TEAM_URL = MELNEBEX_URL + "team/auth";
    public static final String TEAM_LOST_PASSWORD = MELNEBEX_URL + "team/lostpassword";

    // ----- Refresh Token
    public static final String REFRESH_TOKEN = MELNEBEX_URL + "auth/refreshToken";

    // ----- Retrieve team name
    public static final String POST_RETRIEVE_TEAM_NAME_URL = MELNEBEX_URL + "customer/validate/code";

    // ----- Validate team name and code
    public static final String POST_VALIDATE_TEAM_NAME_AND_CODE_URL = MELNEBEX_URL + "customer/%s/validate/code";

    // ----- OpenID connect
    public static final String OPEN_ID_CONNECT_AUTH = MELNEBEX_URL + "connect/service/auth";

}
