/*
 * Robolectric tests check that GPS fixes reach the application's lastLocation field and end up as
 * a new cabinet's coordinates. Each test feeds fixes through gpsFix, which drives the shadow
 * LocationManager, and then walks the screens with helpers inherited from AppTest. One test starts
 * from a fresh login, one starts with location permission denied, and one starts from a stored
 * user and cached clients, so that the login screen closes itself at once.
 */
package fenvalin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import fenvalin.R;
import fenvalin.helper.DefaultsHelper;

public class LocationTest extends AppTest {

    /**
     * Builds a GPS-provider fix stamped with the current time and hands it to Robolectric's shadow
     * LocationManager, which passes it to registered listeners. Idling the main looper afterwards
     * runs anything those listeners posted, so the caller can assert straight away.
     */
    void gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationUpdatesFillTheCabinetCoordinatesThatAreSent() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        gpsFix(46.0667, 23.5833);
        // The fix has to be recorded before any cabinet screen opens, because the new cabinet
        // below is expected to carry these same coordinates; 1e-9 is the allowed difference for
        // the double comparison.
        assertEquals(46.0667, app.lastLocation.getLatitude(), 1e-9);

        CabinetsActivity cabinets = openMagazinCentru();
        click(cabinets, R.id.new_lada_button);
        EditCabinetActivity edit = open(cabinets, EditCabinetActivity.class);
        // Coordinates are held as strings under lada_latitude and lada_longitude, the keys that
        // BackendStub.updateAllInfo copies into latitude and longitude.
        assertEquals("46.0667", edit.cabinet.getJson().getString("lada_latitude"));
        assertEquals("23.5833", edit.cabinet.getJson().getString("lada_longitude"));
    }

    @Test
    public void withoutPermissionTheLoginScreenAsksForIt() {
        // With both location permissions denied, the login screen is expected to ask for fine
        // location with request code 1, and no fix is recorded in the meantime.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(1, shadowOf(login).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(app.lastLocation);

        // Once fine location is granted, a fix delivered after DistrictsActivity starts is
        // expected to be recorded without going back through the login screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(DistrictsActivity.class).setup();
        gpsFix(45.8035, 24.145);
        assertEquals(45.8035, app.lastLocation.getLatitude(), 1e-9);
    }

    @Test
    public void aStartWithCachedDataStillSendsTheCoordinatesOfANewCabinet() throws Exception {
        // what a login and a clients load leave behind
        DefaultsHelper.setUserId(app, 1);
        DefaultsHelper.saveCachedClients(new ArrayList<>());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a stored user id and cached clients, the login screen finishes itself and moves on
        // to the districts screen.
        assertTrue(login.isFinishing());
        open(login, DistrictsActivity.class);
        gpsFix(45.8035, 24.145);

        CabinetsActivity cabinets = openMagazinCentru();
        // Waits for the cabinets list load to end before starting a new cabinet.
        waitFor(() -> !cabinets.progress.isShowing());
        click(cabinets, R.id.new_lada_button);
        ActivityController<EditCabinetActivity> controller = follow(cabinets, EditCabinetActivity.class);
        EditCabinetActivity edit = controller.get();
        scan(controller, R.id.btn_scan_new_serie, "UL0004");
        CabinetEditTest.answerTheRequiredQuestions(edit);
        click(edit, R.id.button_save);
        CabinetEditTest.confirmAndUpload(edit, cabinets);
        // 7 is the id the backend returns for the uploaded cabinet, and the coordinates come back
        // as the same strings that were given to gpsFix.
        assertEquals("45.8035", CabinetEditTest.byId(cabinets, 7).getLatitude());
        assertEquals("24.145", CabinetEditTest.byId(cabinets, 7).getLongitude());
    }
}
