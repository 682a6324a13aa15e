/*
 * Robolectric tests for the login screen, started the same way the launcher starts it. launch
 * resolves the manifest's launch intent, checks that it targets LoginActivity and builds the
 * activity with it; login then types the credentials and presses the button. The tests cover a
 * good login, a wrong password, and empty fields both online and offline. They also cover a start
 * from cached clients and a password change sent through BEHandler on the application's request
 * queue, after which the changed password decides which of two later logins succeeds.
 */
package fenvalin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import fenvalin.InventoryApplication;
import fenvalin.R;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.User;

public class LoginTest extends AppTest {

    LoginActivity launch() {
        // getLaunchIntentForPackage finds the activity declared with the launcher category in the
        // manifest, so the assertion fails if that entry points at another screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    LoginActivity login(String username, String password) {
        LoginActivity login = launch();
        type(login, R.id.username_edittext, username);
        type(login, R.id.password_edittext, password);
        click(login, R.id.login_button);
        return login;
    }

    @Test
    public void appStartsOnTheLoginFormFromTheManifest() {
        LoginActivity login = launch();
        assertTrue(login.getApplication() instanceof InventoryApplication);
        assertEquals("v.2.3.3(11)", text(login, R.id.versionTextView));
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void goodCredentialsOpenTheDistrictsAndStoreTheUser() {
        // Live thread count before the login. The check below allows at most two extra threads
        // once the districts screen is open: 10 before means at most 12 after.
        int threads = Thread.activeCount();
        LoginActivity login = login("agent2", "parola2");
        DistrictsActivity districts = awaitOpen(login, DistrictsActivity.class);
        assertTrue(Thread.activeCount() < threads + 3);
        // Both the user passed to DistrictsActivity and the id stored in DefaultsHelper carry the
        // backend id 2 for agent2.
        assertEquals(2, ((User) districts.getIntent().getSerializableExtra("currentUser")).getId());
        assertEquals(2, (int) DefaultsHelper.getUserId());
        assertEquals("Maria Ionescu", DefaultsHelper.getResponsabil());
        // The button is enabled again after a successful login as well.
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void wrongPasswordShowsTheBackendError() {
        LoginActivity login = login("agent1", "gresit");
        // Waiting for the button to be enabled again is how the test knows the login request has
        // ended.
        waitFor(() -> login.findViewById(R.id.login_button).isEnabled());
        // This is the text BackendStub.login returns under its error key when no user matches.
        assertEquals("Utilizator sau parola gresita", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
        // A failed login leaves the stored user id at 0.
        assertEquals(0, (int) DefaultsHelper.getUserId());
    }

    @Test
    public void missingFieldsAreCheckedOnlyWhenOnline() {
        login("agent1", "");
        assertEquals("User si parola obligatorii", ShadowToast.getTextOfLatestToast());

        // Offline, even empty fields give the no-internet message rather than the required-fields
        // one, so the connection is checked before the fields.
        setOnline(false);
        LoginActivity offline = login("", "");
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline).peekNextStartedActivityForResult());
    }

    @Test
    public void returnVisitWithCachedDataOpensTheDistrictsAndLeavesNoLoginBehind() {
        // Saving a cached clients list is enough for the launch to go straight to the districts
        // screen and finish the login screen.
        DefaultsHelper.saveCachedClients(new ArrayList<>());
        LoginActivity login = launch();
        open(login, DistrictsActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void updatePasswordChangesTheLoginOnTheBackend() {
        // A one-element array lets the callback lambdas, which may only capture effectively final
        // locals, hand back the reply. An error is stored as its toString, so waitFor also ends
        // when the request fails.
        String[] reply = new String[1];
        app.getRequestQueue().add(fenvalin.server.BEHandler.getInstance().updatePassword("agent1", "nou123", response -> reply[0] = (String) response, error -> reply[0] = error.toString()));
        waitFor(() -> reply[0] != null);
        // The raw reply is passed as the assertion message, so a failure shows what came back.
        // BackendStub.updatePassword answers with a success key only when the username exists.
        assertTrue(reply[0], reply[0].contains("success"));

        // The old password must now fail: the test waits for the request to end and checks that no
        // screen was started.
        LoginActivity oldPassword = login("agent1", "parola1");
        waitFor(() -> oldPassword.findViewById(R.id.login_button).isEnabled());
        assertNull(shadowOf(oldPassword).peekNextStartedActivityForResult());
        awaitOpen(login("agent1", "nou123"), DistrictsActivity.class);
        assertEquals(1, (int) DefaultsHelper.getUserId());

        // Cleared so that the next waitFor waits for the second reply instead of returning at once
        // on the first one.
        reply[0] = null;
        app.getRequestQueue().add(fenvalin.server.BEHandler.getInstance().updatePassword("nimeni", "x", response -> reply[0] = (String) response, error -> reply[0] = error.toString()));
        waitFor(() -> reply[0] != null);
        assertFalse(reply[0].contains("success"));
    }
}
