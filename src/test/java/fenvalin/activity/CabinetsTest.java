/*
 * Tests one point of sale's cabinet list. It covers merging the backend's cabinets with ones saved
 * only on the device, row check marks and colours, sorting by model and by existence, and
 * reopening offline from the cache. The helper methods read the activity's cabinets field. row
 * builds the adapter view for one cabinet and packs its name, check mark and colour into one
 * string for comparison.
 */
package fenvalin.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fenvalin.R;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Cabinet;

public class CabinetsTest extends AppTest {

    /**
     * Model names in the order the list currently holds them, used to check sorting.
     */
    static List<String> models(CabinetsActivity screen) {
        List<String> models = new ArrayList<>();
        for (Cabinet cabinet : screen.cabinets) {
            models.add(cabinet.getModelString());
        }
        return models;
    }

    /**
     * Each cabinet's not-exists flag in list order, used to check the existence sort.
     */
    static List<Boolean> notExists(CabinetsActivity screen) {
        List<Boolean> flags = new ArrayList<>();
        for (Cabinet cabinet : screen.cabinets) {
            flags.add(cabinet.getNotExists());
        }
        return flags;
    }

    /** Name, check-mark visibility and colour of the row that shows the cabinet with this id. */
    static String row(CabinetsActivity screen, int id) {
        ListView list = screen.findViewById(R.id.cabinets_list_view);
        for (int i = 0; i < screen.cabinets.size(); i++) {
            if (screen.cabinets.get(i).getId() == id) {
                // Builds a fresh row view at the cabinet's position instead of reading one on
                // screen.
                View row = list.getAdapter().getView(i, null, list);
                TextView name = row.findViewById(R.id.product_name);
                boolean checked = row.findViewById(R.id.product_check).getVisibility() == View.VISIBLE;
                // Masking drops the alpha byte, so opaque green 0xFF008000 prints as "#008000".
                return name.getText() + (checked ? " checked " : " ") + String.format("#%06X", name.getCurrentTextColor() & 0xFFFFFF);
            }
        }
        // No cabinet has this id.
        return null;
    }

    @Test
    public void posCabinetsOnlineMergedWithLocalOnesSortedColouredAndOffline() throws Exception {
        app.onTerminate(); // no upload pass while the screen merges: the local cabinets stay local
        // A new cabinet saved only on the device has no id, so it is found as id 0.
        app.addCabinetOffline(new Cabinet(new JSONObject("{posID:1,modelString:'Congelator',serieVeche:'LOC1'}")));
        Cabinet localEdit = new Cabinet(new JSONObject("{id:2,posID:1,modelString:'Lada 300L',observatii:'editata offline'}"));
        localEdit.isLocalOnly = true;
        // A local edit of cabinet 2 that waits for upload.
        app.saveCabinetOffline(localEdit, -1, true);
        // Writes the offline cabinets to storage so the screen's merge can read them.
        app.saveCabinetsOfflineUserDefaults();

        CabinetsActivity cabinets = openMagazinCentru();
        waitFor(() -> !cabinets.progress.isShowing());
        assertEquals("POS: Magazin Centru", cabinets.getSupportActionBar().getTitle());
        assertEquals("Alba Iulia, jud. Alba", text(cabinets, R.id.pos_oras_textview));
        assertEquals("Ana Pop", text(cabinets, R.id.pos_persoana_contact_textview));
        assertEquals("DI", text(cabinets, R.id.pos_canal_distributie_textview));
        // Five rows: cabinets 1, 2, 5 and 6 plus the local one; the edit of cabinet 2 is merged
        // rather than added as a sixth row.
        assertEquals(5, cabinets.cabinets.size());
        // the server's copy of cabinet 2 does not overwrite the edit that waits for upload
        assertEquals("editata offline", cabinets.cabinets.get(1).getObservatii());

        // Colours by state: checked green, plain black, grey #707070, and checked light grey.
        assertEquals("Lada 200L - UL0001 checked #008000", row(cabinets, 1));
        assertEquals("Lada 300L #000000", row(cabinets, 2));
        assertEquals("Vitrina 400L #707070", row(cabinets, 5));
        assertEquals("Lada 300L checked #D3D3D3", row(cabinets, 6));
        assertEquals("Congelator #000000", row(cabinets, 0));

        click(cabinets, R.id.sort_model_button);
        assertEquals(Arrays.asList("Congelator", "Lada 200L", "Lada 300L", "Lada 300L", "Vitrina 400L"), models(cabinets));
        // The first click sorts by model ascending; a second click reverses the order.
        click(cabinets, R.id.sort_model_button);
        assertEquals(Arrays.asList("Vitrina 400L", "Lada 300L", "Lada 300L", "Lada 200L", "Congelator"), models(cabinets));
        // Existing cabinets (false) come first, then missing ones; a second click reverses that.
        click(cabinets, R.id.sort_active_button);
        assertEquals(Arrays.asList(false, false, false, true, true), notExists(cabinets));
        click(cabinets, R.id.sort_active_button);
        assertEquals(Arrays.asList(true, true, false, false, false), notExists(cabinets));

        setOnline(false);
        // Rebuilt offline from the same intent, the list comes from the cache, which holds all
        // five merged cabinets.
        CabinetsActivity offline = Robolectric.buildActivity(CabinetsActivity.class, cabinets.getIntent()).setup().get();
        assertEquals(5, offline.cabinets.size());
        assertEquals("Lada 200L - UL0001 checked #008000", row(offline, 1));
        assertEquals(5, DefaultsHelper.getCachedCabinets().size());
    }
}
