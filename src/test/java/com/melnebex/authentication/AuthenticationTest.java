package com.melnebex.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.melnebex.R;
import com.melnebex.StubRunner;
import com.melnebex.authentication.cgu.CguManager;
import com.melnebex.authentication.cgu.CguResponse;
import com.melnebex.authentication.driveridentity.DriverIdentity;
import com.melnebex.authentication.driveridentity.DriverIdentityResponse;
import com.melnebex.drivekit.core.DriveKitCoreConstants;
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils;
import com.melnebex.networking.ErrorResponse;
import com.melnebex.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(StubRunner.class)
public class AuthenticationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final StubServer server = StubServer.get();
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        server.clear();
        server.<Set<String>>state("melnebex.apiKeys", HashSet::new).add(app.getString(R.string.melnebex_api_key));
        server.<Map<String, String>>state("melnebex.customers", HashMap::new).put("north", "key-north");
    }

    private Object next() {
        StubRunner.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    private Map<String, String> tokens() {
        return server.state("melnebex.tokens", HashMap::new);
    }

    private Map<String, Object> loggedIn(String user, String team) {
        Map<String, Object> account = new HashMap<>(Map.of("password", "pw", "firstname", "Ann", "clientData", Map.of("contractNumber", "C-12")));
        account.put("team", team);
        server.<Map<String, Object>>state("melnebex.accounts", HashMap::new).put(user, account);
        tokens().put("tok-" + user, user);
        server.<Map<String, String>>state("melnebex.refreshTokens", HashMap::new).put("ref-" + user, user);
        prefs.edit().putString("tokenPref", "tok-" + user).putString("refreshTokenPref", "ref-" + user).commit();
        return account;
    }

    private final Login.LoginListener login = new Login.LoginListener() {
        @Override
        public void loginSuccess(String token, String refreshToken, String pushData, String firstname, String lastname, String pseudo,
                                 boolean notRanked, HashMap<String, String> clientData) {
            results.add(token);
        }

        @Override
        public void loginFailed() {
            results.add("failed");
        }

        @Override
        public void loginError(int error, ErrorResponse errorResponse) {
            results.add(error + ":" + (errorResponse == null ? null : errorResponse.errorCode));
        }
    };

    private final Signin.SigninListener signin = new Signin.SigninListener() {
        @Override
        public void signinSucceed() {
            results.add("ok");
        }

        @Override
        public void signinFailed(int statusCode) {
            results.add("failed:" + statusCode);
        }

        @Override
        public void signinError(int errorCode) {
            results.add("error:" + errorCode);
        }
    };

    @Test
    public void signUpLogInAndLostPasswordForDriversAndTeams() {
        new Signin().melnebexSignin(new Driver("ann@example.com", "pw"), signin, app);
        assertEquals("ok", next());
        new Signin().melnebexSignin(new Driver("ann@example.com", "pw"), signin, app);
        assertEquals("failed:2", next());
        new Login().melnebexLogin(new Driver("ann@example.com", "pw"), login, app);
        assertEquals("ann@example.com", tokens().get(next()));
        new Login().melnebexLogin(new Driver("ann@example.com", "bad"), login, app);
        assertEquals("401:1", next());

        new Signin().teamSignin(new Driver("bob@example.com", "pw"), "north", signin, app);
        assertEquals("ok", next());
        new Signin().teamSignin(new Driver("cy@example.com", "pw"), "south", signin, app);
        assertEquals("failed:3", next());
        new Login().teamLogin(new Driver("bob@example.com", "pw"), "north", login, app);
        assertEquals("bob@example.com", tokens().get(next()));
        new Login().teamLogin(new Driver("ann@example.com", "pw"), "north", login, app);
        assertEquals("401:null", next());

        LostPasswordListener lost = (ok, code) -> results.add(ok + ":" + code);
        new LostPassword().lostPassword("ann@example.com", app.getString(R.string.melnebex_api_key), app, lost);
        assertEquals("true:SUCCESS", next());
        new LostPassword().lostPassword("nobody@example.com", null, app, lost);
        assertEquals("false:UNKNOWN_ID", next());
        new LostPassword().teamLostPassword("bob@example.com", "south", app, lost);
        assertEquals("false:INVALID_CUSTOMER_ID", next());
        server.down = true;
        new LostPassword().teamLostPassword("bob@example.com", "north", app, lost);
        assertEquals("false:NETWORK_ERROR", next());
    }

    @Test
    public void accountCallsUseTheStoredTokenAndRefreshAnExpiredOne() {
        Map<String, Object> account = loggedIn("ann@example.com", null);
        tokens().remove("tok-ann@example.com");
        new AcceptPushData(new AcceptPushData.Listener() {
            @Override
            public void success() {
                results.add("ok");
            }

            @Override
            public void error(VolleyError error) {
                results.add(error);
            }
        }).acceptPushData(app, true);
        assertEquals("ok", next());
        assertEquals("true", account.get("acceptPushData"));
        assertEquals("ann@example.com", tokens().get(prefs.getString("tokenPref", "")));

        new ChangePasswordRequest((status, code) -> results.add(status + ":" + code)).changePassword(new ChangePassword("bad", "pw2"), app);
        assertEquals("false:1", next());
        new ChangePasswordRequest((status, code) -> results.add(status + ":" + code)).changePassword(new ChangePassword("pw", "pw2"), app);
        assertEquals("true:0", next());
        assertEquals("pw2", account.get("password"));
        new NotificationService((status, code) -> results.add(status)).saveNotificationId(app, "push-9");
        assertEquals(true, next());
        assertEquals("push-9", account.get("notificationId"));

        DriverIdentity.Listener identity = new DriverIdentity.Listener() {
            @Override
            public void success(DriverIdentityResponse response) {
                results.add(response.getFirstName());
            }

            @Override
            public void error(int error) {
                results.add(error);
            }
        };
        new DriverIdentity(identity).getIdentity(app);
        assertEquals("Ann", next());
        assertEquals("ann@example.com", prefs.getString("userIdPref", ""));
        assertEquals("C-12", prefs.getString("contractNumberPref", ""));
        assertTrue(prefs.getBoolean("rankingPref", false));

        ChangeMail.Listener mail = new ChangeMail.Listener() {
            @Override
            public void success() {
                results.add("ok");
            }

            @Override
            public void error(int error) {
                results.add(error);
            }
        };
        new ChangeMail(mail).changeMail(app, " ann@new.example ");
        assertEquals("ok", next());
        assertEquals("ann@new.example", prefs.getString("emailPref", ""));
        assertEquals("ann@new.example", tokens().get(prefs.getString("tokenPref", "")));
        assertEquals("ann@new.example", DriveKitSharedPreferencesUtils.INSTANCE.getString(DriveKitCoreConstants.userId));
        prefs.edit().putString("tokenPref", "gone").putString("refreshTokenPref", "").commit();
        new ChangeMail(mail).changeMail(app, "x@new.example");
        assertEquals(401, next());
        new DriverIdentity(identity).getIdentity(app);
        assertEquals(401, next());
    }

    @Test
    public void teamCodesAndCustomersAreCheckedAtTheServer() {
        server.<Map<String, String>>state("melnebex.teamCodes", HashMap::new).put("A1", "north");
        CodeValidation.RetrieveTeamNameListener teamName = new CodeValidation.RetrieveTeamNameListener() {
            @Override
            public void retrieveTeamName(CodeValidationRetrieveTeamNameResponse response) {
                results.add(new Gson().toJson(response));
            }

            @Override
            public void error(VolleyError volleyError) {
                results.add("error");
            }
        };
        new CodeValidation().retrieveTeamName(app, "A1", "MelneBex", teamName);
        assertEquals("{\"teamName\":\"north\"}", next());
        new CodeValidation().retrieveTeamName(app, "ZZ", "MelneBex", teamName);
        assertEquals("error", next());
        CodeValidation.ValidateTeamNameAndCodeListener validate = new CodeValidation.ValidateTeamNameAndCodeListener() {
            @Override
            public void validate(CodeValidationTeamNameAndCodeResponse response) {
                results.add(new Gson().toJson(response));
            }

            @Override
            public void error(VolleyError volleyError) {
                results.add("error");
            }
        };
        new CodeValidation().validateTeamNameAndCode(app, "MelneBex", "north", "A1", validate);
        assertEquals("{\"valid\":true}", next());
        new CodeValidation().validateTeamNameAndCode(app, "MelneBex", "south", "A1", validate);
        assertEquals("{\"valid\":false}", next());

        CustomerValidation.CustomerValidationListener valid = new CustomerValidation.CustomerValidationListener() {
            @Override
            public void isCustomerValid(boolean isValid) {
                results.add(isValid);
            }

            @Override
            public void error(int error) {
                results.add(error);
            }
        };
        new CustomerValidation().isCustomerValid("north", app, valid);
        assertEquals(true, next());
        new CustomerValidation().isCustomerValid("My Team", app, valid);
        assertEquals(false, next());
        loggedIn("bob@example.com", "north");
        CustomerValidation.GetApiKeyListener apiKey = new CustomerValidation.GetApiKeyListener() {
            @Override
            public void apikey(String key) {
                results.add(key);
            }

            @Override
            public void error(int error) {
                results.add(error);
            }
        };
        new CustomerValidation().getApiKey("tok-bob@example.com", app, apiKey);
        assertEquals("key-north", next());
        new CustomerValidation().getApiKey("unknown", app, apiKey);
        assertEquals(401, next());
    }

    @Test
    public void termsAreKeptOnTheDeviceWhenNotUpToDate() throws Exception {
        server.state.put("melnebex.cgu", new HashMap<>(Map.of("version", 3, "content", "Terms v3")));
        CguManager cguManager = new CguManager();
        assertFalse(cguManager.hasLocalCgu(app));
        CguManager.CguListener listener = new CguManager.CguListener() {
            @Override
            public void success(CguResponse cgu) {
                results.add(cgu.isUptodate());
            }

            @Override
            public void error(int errorCode) {
                results.add(errorCode);
            }
        };
        cguManager.getCgu("key-north", app, 1, listener);
        assertEquals(false, next());
        assertEquals("Terms v3", cguManager.getCguFromFile(app));
        assertTrue(cguManager.hasLocalCgu(app));
        cguManager.getCgu("key-north", app, 3, listener);
        assertEquals(true, next());
        assertEquals("Terms v3", cguManager.getCguFromFile(app));
        cguManager.getCgu("bad-key", app, 1, listener);
        assertEquals(401, next());
    }
}
