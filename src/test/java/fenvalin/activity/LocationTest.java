package fenvalin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import fenvalin.R;

public class LocationTest extends AppTest {

    @Test
    public void locationUpdatesFillTheCabinetCoordinatesThatAreSent() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.0667);
        fix.setLongitude(23.5833);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(46.0667, app.lastLocation.getLatitude(), 1e-9);

        CabinetsActivity cabinets = openMagazinCentru();
        click(cabinets, R.id.new_lada_button);
        EditCabinetActivity edit = open(cabinets, EditCabinetActivity.class);
        assertEquals("46.0667", edit.cabinet.getJson().getString("lada_latitude"));
        assertEquals("23.5833", edit.cabinet.getJson().getString("lada_longitude"));
    }

    @Test
    public void withoutPermissionTheLoginScreenAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(1, shadowOf(login).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(app.lastLocation);
    }
}
