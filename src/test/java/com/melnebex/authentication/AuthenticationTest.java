/*
 * Tests the authentication requests against StubServer. They cover sign-up, login and lost
 * password for single drivers and teams, token-based account calls with refresh, team code and
 * customer checks, and terms download. Each request gets a listener built by record, a dynamic
 * proxy that appends every callback as {name, args...} to results. call waits on the main looper
 * for the next entry, and pop renders it as name or name:firstArg.
 */
package com.melnebex.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnebex.R;
import com.melnebex.StubRunner;
import com.melnebex.authentication.cgu.CguManager;
import com.melnebex.authentication.cgu.CguResponse;
import com.melnebex.authentication.driveridentity.DriverIdentity;
import com.melnebex.authentication.driveridentity.DriverIdentityResponse;
import com.melnebex.drivekit.core.DriveKit;
import com.melnebex.drivekit.core.DriveKitCoreConstants;
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils;
import com.melnebex.networking.ErrorResponse;
import com.melnebex.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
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
    /**
     * Callbacks are kept in arrival order. call removes from the front, so each request is matched
     * to the oldest unread callback.
     */
    private final List<Object[]> results = new ArrayList<>();
    private static final String ANN = "ann@example.com";

    @Before
    public void setUp() {
        DriveKit.INSTANCE.reset();
        server.clear();
        // The app's own API key is the accepted one, and customer north maps to key-north.
        server.<Set<String>>state("melnebex.apiKeys", HashSet::new).add(app.getString(R.string.melnebex_api_key));
        server.<Map<String, String>>state("melnebex.customers", HashMap::new).put("north", "key-north");
    }

    /** A listener recording each call as {method, arguments...}. */
    private <T> T record(Class<T> type) {
        // Every proxied method returns null, so only void listener methods can be recorded; a
        // primitive return type would fail at the call.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Slot 0 holds the method name; a callback with no arguments (args is null) gives a
            // one-element array.
            Object[] call = new Object[args == null ? 1 : args.length + 1];
            call[0] = method.getName();
            if (args != null) System.arraycopy(args, 0, call, 1, args.length);
            results.add(call);
            return null;
        }));
    }

    private Object[] call() {
        StubRunner.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    private String pop() {
        Object[] call = call();
        // For example, signinFailed(2) becomes "signinFailed:2"; any further arguments are
        // dropped.
        return call[0] + (call.length > 1 ? ":" + call[1] : "");
    }

    private Map<String, String> tokens() {
        return server.state("melnebex.tokens", HashMap::new);
    }

    /**
     * Seeds a logged-in user: a server account with password pw and contract C-12, plus token
     * tok-user and refresh token ref-user, both also stored in preferences.
     */
    private Map<String, Object> loggedIn(String user, String team) {
        Map<String, Object> account = new HashMap<>(Map.of("password", "pw", "clientData", Map.of("contractNumber", "C-12")));
        account.put("team", team);
        server.<Map<String, Object>>state("melnebex.accounts", HashMap::new).put(user, account);
        tokens().put("tok-" + user, user);
        server.<Map<String, String>>state("melnebex.refreshTokens", HashMap::new).put("ref-" + user, user);
        prefs.edit().putString("tokenPref", "tok-" + user).putString("refreshTokenPref", "ref-" + user).commit();
        return account;
    }

    @Test
    public void signUpLogInAndLostPasswordForDriversAndTeams() {
        Signin.SigninListener signin = record(Signin.SigninListener.class);
        Login.LoginListener login = record(Login.LoginListener.class);
        new Signin().melnebexSignin(new Driver(ANN, "pw"), signin, app);
        assertEquals("signinSucceed", pop());
        // Signing up the same address twice makes the second attempt fail with code 2.
        new Signin().melnebexSignin(new Driver(ANN, "pw"), signin, app);
        assertEquals("signinFailed:2", pop());
        new Login().melnebexLogin(new Driver(ANN, "pw"), login, app);
        // A successful login passes the token as its first argument, and the server must map that
        // token back to the user.
        assertEquals(ANN, tokens().get(call()[1]));
        // A wrong password gives HTTP status 401 together with an ErrorResponse whose errorCode is
        // 1.
        new Login().melnebexLogin(new Driver(ANN, "bad"), login, app);
        Object[] error = call();
        assertEquals(401, error[1]);
        assertEquals(1, ((ErrorResponse) error[2]).errorCode);

        new Signin().teamSignin(new Driver("bob@example.com", "pw"), "north", signin, app);
        assertEquals("signinSucceed", pop());
        new Login().teamLogin(new Driver("bob@example.com", "pw"), "north", login, app);
        assertEquals("bob@example.com", tokens().get(call()[1]));
        // Ann signed up without a team, so her team login for north is refused with 401.
        new Login().teamLogin(new Driver(ANN, "pw"), "north", login, app);
        assertEquals("loginError:401", pop());

        LostPasswordListener lost = record(LostPasswordListener.class);
        // Lost-password outcomes arrive as the callback's second argument, a
        // LostPasswordErrorCode.
        new LostPassword().lostPassword(ANN, app.getString(R.string.melnebex_api_key), app, lost);
        assertEquals(LostPassword.LostPasswordErrorCode.SUCCESS, call()[2]);
        new LostPassword().lostPassword("nobody@example.com", null, app, lost);
        assertEquals(LostPassword.LostPasswordErrorCode.UNKNOWN_ID, call()[2]);
        // An unknown customer, south, gives INVALID_CUSTOMER_ID; with server.down set, the known
        // customer gives NETWORK_ERROR.
        new LostPassword().teamLostPassword("bob@example.com", "south", app, lost);
        assertEquals(LostPassword.LostPasswordErrorCode.INVALID_CUSTOMER_ID, call()[2]);
        server.down = true;
        new LostPassword().teamLostPassword("bob@example.com", "north", app, lost);
        assertEquals(LostPassword.LostPasswordErrorCode.NETWORK_ERROR, call()[2]);

        // Without the package's meta-data, no API key: an error with no answer, no crash
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        new Login().melnebexLogin(new Driver(ANN, "pw"), login, app);
        assertEquals("loginError:-1", pop());
        new Signin().melnebexSignin(new Driver(ANN, "pw"), signin, app);
        assertEquals("signinError:-1", pop());
    }

    @Test
    public void accountCallsUseTheStoredTokenAndRefreshAnExpiredOne() {
        Map<String, Object> account = loggedIn(ANN, null);
        // Removing the access token forces the first call to refresh through ref-ann, after which
        // the stored tokenPref must again map to Ann.
        tokens().remove("tok-ann@example.com");
        new AcceptPushData(record(AcceptPushData.Listener.class)).acceptPushData(app, true);
        assertEquals("success", pop());
        assertEquals("true", account.get("acceptPushData"));
        assertEquals(ANN, tokens().get(prefs.getString("tokenPref", "")));

        // The old password comes first and the new one second, so the server account ends up with
        // pw2.
        new ChangePasswordRequest(record(ChangePasswordRequest.Listener.class)).changePassword(new ChangePassword("pw", "pw2"), app);
        assertEquals("passwordChanged:true", pop());
        assertEquals("pw2", account.get("password"));
        new NotificationService(record(NotificationService.NotificationListener.class)).saveNotificationId(app, "push-9");
        assertEquals("notificationResponse:true", pop());
        assertEquals("push-9", account.get("notificationId"));

        // Fetching the identity also stores the user id, the contract number C-12 and the ranking
        // flag in preferences.
        new DriverIdentity(record(DriverIdentity.Listener.class)).getIdentity(app);
        assertEquals(ANN, ((DriverIdentityResponse) call()[1]).getUserId());
        assertEquals(ANN, prefs.getString("userIdPref", ""));
        assertEquals("C-12", prefs.getString("contractNumberPref", ""));
        assertTrue(prefs.getBoolean("rankingPref", false));

        ChangeMail.Listener mail = record(ChangeMail.Listener.class);
        // The address is given with surrounding spaces and stored trimmed in app preferences, the
        // server's token map and DriveKit's user id.
        new ChangeMail(mail).changeMail(app, " ann@new.example ");
        assertEquals("success", pop());
        assertEquals("ann@new.example", prefs.getString("emailPref", ""));
        assertEquals("ann@new.example", tokens().get(prefs.getString("tokenPref", "")));
        assertEquals("ann@new.example", DriveKitSharedPreferencesUtils.INSTANCE.getString(DriveKitCoreConstants.userId));
        // An unknown token with an empty refresh token leaves nothing to refresh with, so the call
        // ends in error 401.
        prefs.edit().putString("tokenPref", "gone").putString("refreshTokenPref", "").commit();
        new ChangeMail(mail).changeMail(app, "x@new.example");
        assertEquals("error:401", pop());
    }

    @Test
    public void teamCodesAndCustomersAreCheckedAtTheServer() {
        // Team code A1 belongs to north. Retrieving it gives north, and validating it against
        // south is rejected.
        server.<Map<String, String>>state("melnebex.teamCodes", HashMap::new).put("A1", "north");
        new CodeValidation().retrieveTeamName(app, "A1", "MelneBex", record(CodeValidation.RetrieveTeamNameListener.class));
        assertEquals("north", ((CodeValidationRetrieveTeamNameResponse) call()[1]).getTeamName());
        CodeValidation.ValidateTeamNameAndCodeListener validate = record(CodeValidation.ValidateTeamNameAndCodeListener.class);
        new CodeValidation().validateTeamNameAndCode(app, "MelneBex", "north", "A1", validate);
        assertTrue(((CodeValidationTeamNameAndCodeResponse) call()[1]).isValid());
        new CodeValidation().validateTeamNameAndCode(app, "MelneBex", "south", "A1", validate);
        assertFalse(((CodeValidationTeamNameAndCodeResponse) call()[1]).isValid());

        // Only north was registered in setUp, so south is invalid; Bob's token returns north's
        // key, key-north.
        new CustomerValidation().isCustomerValid("north", app, record(CustomerValidation.CustomerValidationListener.class));
        assertEquals("isCustomerValid:true", pop());
        new CustomerValidation().isCustomerValid("south", app, record(CustomerValidation.CustomerValidationListener.class));
        assertEquals("isCustomerValid:false", pop());
        loggedIn("bob@example.com", "north");
        new CustomerValidation().getApiKey("tok-bob@example.com", app, record(CustomerValidation.GetApiKeyListener.class));
        assertEquals("apikey:key-north", pop());
    }

    @Test
    public void termsAreKeptOnTheDeviceWhenNotUpToDate() throws Exception {
        // The server holds version 3 of the terms. Asking with version 1 reports not up to date
        // and writes the text to a local file.
        server.state.put("melnebex.cgu", new HashMap<>(Map.of("version", 3, "content", "Terms v3")));
        CguManager cguManager = new CguManager();
        assertFalse(cguManager.hasLocalCgu(app));
        CguManager.CguListener listener = record(CguManager.CguListener.class);
        cguManager.getCgu("key-north", app, 1, listener);
        assertFalse(((CguResponse) call()[1]).isUptodate());
        assertEquals("Terms v3", cguManager.getCguFromFile(app));
        assertTrue(cguManager.hasLocalCgu(app));
        // Asking with the current version, 3, reports up to date and keeps the saved text.
        cguManager.getCgu("key-north", app, 3, listener);
        assertTrue(((CguResponse) call()[1]).isUptodate());
        assertEquals("Terms v3", cguManager.getCguFromFile(app));
        // An unregistered API key is refused with 401.
        cguManager.getCgu("bad-key", app, 1, listener);
        assertEquals("error:401", pop());
    }
}
