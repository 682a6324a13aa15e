/*
 * Exercises the client and point-of-sale browsing screens under Robolectric. It covers listing and
 * searching clients and their points of sale online and offline, falling back to cached clients
 * when the backend stops, the count text and colour of recycled point-of-sale rows, and a client's
 * owner editing it. Each test drives the activities through AppTest helpers: opening a screen,
 * typing, clicking, answering dialogs and handing a finished activity's result back to its caller.
 * waitFor covers work that completes off the main thread. The offline steps only pass because the
 * online visit earlier in the same test filled the cache.
 */
package fenvalin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import fenvalin.R;
import fenvalin.adapters.PosAdapter;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Client;
import fenvalin.model.Pos;

public class BrowseTest extends AppTest {

    @Test
    public void districtClientsAndPosesListOnlineAndOfflineWithSearch() {
        ClientsActivity clients = openClients();
        ListView clientList = clients.findViewById(R.id.clients_listview);
        // Two clients load in this order; the query "BOR" below still matches the second one, so
        // the search ignores case.
        assertEquals(Arrays.asList("Alpin SRL", "Boreal SA"), names(clientList, 0));
        ((SearchView) clients.findViewById(R.id.search_view)).setQuery("BOR", false);
        assertEquals(Arrays.asList("Boreal SA"), names(clientList, 0));
        ((SearchView) clients.findViewById(R.id.search_view)).setQuery("", false);

        PosesActivity poses = openPoses(clients, "Alpin SRL");
        assertEquals("Alba Iulia, jud. Alba", text(poses, R.id.client_oras_textview));
        ListView posList = poses.findViewById(R.id.pos_listview);
        // Points of sale arrive asynchronously, so the rows are read only once the adapter holds
        // both.
        waitFor(() -> posList.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Magazin Centru", "Chiosc Parc"), names(posList, R.id.pos_name));
        // Online, each row shows its cabinet counts as a fraction; the first row reads "2/4".
        assertEquals("2/4", text(posList.getAdapter().getView(0, null, posList), R.id.pos_numar_lazi));
        ((SearchView) poses.findViewById(R.id.search_view)).setQuery("transilvaniei", false);
        // "transilvaniei" appears in neither displayed name yet keeps the second point of sale, so
        // the filter also matches text other than the name.
        assertEquals(Arrays.asList("Chiosc Parc"), names(posList, R.id.pos_name));

        setOnline(false);
        // A new activity is built after going offline, so its list can only come from what the
        // online visit cached.
        ClientsActivity offlineClients = Robolectric.buildActivity(ClientsActivity.class).setup().get();
        assertEquals(Arrays.asList("Alpin SRL", "Boreal SA"), names(offlineClients.findViewById(R.id.clients_listview), 0));
        PosesActivity offlinePoses = openPoses(offlineClients, "Alpin SRL");
        ListView offlinePosList = offlinePoses.findViewById(R.id.pos_listview);
        assertEquals(Arrays.asList("Magazin Centru", "Chiosc Parc"), names(offlinePosList, R.id.pos_name));
        // Offline, the first row hides its count field instead of showing a fraction.
        assertEquals(View.GONE, offlinePosList.getAdapter().getView(0, null, offlinePosList).findViewById(R.id.pos_numar_lazi).getVisibility());
        ((SearchView) offlinePoses.findViewById(R.id.search_view)).setQuery("centru", false);
        assertEquals(Arrays.asList("Magazin Centru"), names(offlinePosList, R.id.pos_name));
    }

    @Test
    public void clientsFallBackToTheCacheWhenTheBackendFails() {
        // This first, online opening is what fills the client cache.
        openClients();
        backend.stop();
        ClientsActivity clients = Robolectric.buildActivity(ClientsActivity.class).setup().get();
        // The cached clients load asynchronously; a toast reports that the backend failed and the
        // cache was used.
        waitFor(() -> clients.allClientArray.size() == 2);
        assertEquals("Local error. Loaded data from cache", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void posesOfflineWithNothingCachedCanStillBeSearched() throws Exception {
        // Offline with no earlier visit, so no points of sale are cached for this client.
        setOnline(false);
        Client client = new Client(new JSONObject("{id:1,nume:'Alpin SRL'}"));
        PosesActivity poses = Robolectric.buildActivity(PosesActivity.class, new Intent(app, PosesActivity.class).putExtra(ClientsActivity.kSelectedClient, client)).setup().get();
        ((SearchView) poses.findViewById(R.id.search_view)).setQuery("centru", false);
        // Searching the empty list leaves zero rows.
        assertEquals(0, ((ListView) poses.findViewById(R.id.pos_listview)).getAdapter().getCount());
    }

    /**
     * Finds the TextView by id inside any view, such as an adapter row built outside an activity
     * layout, and returns its text.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void recycledPosRowTakesTheColourOfItsOwnCounts() throws Exception {
        ArrayList<Pos> poses = new ArrayList<>();
        for (String json : new String[] {"{nume:'A',totalLazi:2,totalLaziVerificate:2}", "{nume:'B',totalLazi:2,totalLaziVerificate:1}", "{nume:'C'}"}) {
            poses.add(new Pos(new org.json.JSONObject(json)));
        }
        PosAdapter adapter = new PosAdapter(app, poses);
        View row = adapter.getView(0, null, null);
        // Row A has 2 of 2 counted, which gives green (#008000).
        assertEquals(Color.parseColor("#008000"), ((TextView) row.findViewById(R.id.pos_numar_lazi)).getCurrentTextColor());
        // Passing the previous row back in as the view to reuse checks that B, with 1 of 2, is
        // reset to black rather than keeping A's green.
        row = adapter.getView(1, row, null);
        assertEquals(Color.BLACK, ((TextView) row.findViewById(R.id.pos_numar_lazi)).getCurrentTextColor());
        row = adapter.getView(0, row, null);
        // C has no counts, so it shows "0/0" in black even though the reused row was just green
        // from A.
        row = adapter.getView(2, row, null);
        assertEquals("0/0", text(row, R.id.pos_numar_lazi));
        assertEquals(Color.BLACK, ((TextView) row.findViewById(R.id.pos_numar_lazi)).getCurrentTextColor());
    }

    @Test
    public void ownerEditsAClientAndTheChangeIsShownAndCached() {
        // As user 1, the test owns the first client but not the second, as the edit menu item's
        // visibility shows.
        DefaultsHelper.setUserId(app, 1);
        ClientsActivity clients = openClients();
        PosesActivity notOwned = openPoses(clients, "Boreal SA");
        assertFalse(shadowOf(notOwned).getOptionsMenu().findItem(R.id.button_edit).isVisible());

        PosesActivity poses = openPoses(clients, "Alpin SRL");
        assertTrue(shadowOf(poses).getOptionsMenu().findItem(R.id.button_edit).isVisible());
        shadowOf(poses).clickMenuItem(R.id.button_edit);
        EditClientActivity edit = open(poses, EditClientActivity.class);
        assertEquals("RO1001", text(edit, R.id.client_cod_fiscal));
        type(edit, R.id.client_nume, "Alpin Grup SRL");
        type(edit, R.id.client_telefon, "0258999999");
        click(edit, R.id.client_save_button);
        // Saving asks for confirmation first; the edit screen finishes only after the backend
        // answers.
        confirmDialog();
        waitFor(edit::isFinishing);
        // Hands the edit result to the point-of-sale screen, which then shows the new name and
        // phone.
        returnResult(edit, poses);

        assertEquals("Alpin Grup SRL", text(poses, R.id.client_name_textview));
        assertEquals("0258999999", text(poses, R.id.client_telefon_textview));
        // The edited client also replaces the first entry in the client cache.
        assertEquals("Alpin Grup SRL", DefaultsHelper.getCachedClients().get(0).getName());
        poses.onBackPressed();
        // Going back returns the change to the client list, which renames that row in place.
        returnResult(poses, clients);
        assertEquals(Arrays.asList("Alpin Grup SRL", "Boreal SA"), names(clients.findViewById(R.id.clients_listview), 0));
    }

    @Test
    public void clientEditErrorsKeepTheScreenOpen() throws Exception {
        android.content.Intent intent = new android.content.Intent(app, EditClientActivity.class);
        // A client id the backend does not know, with user 1 as owner, so the save is rejected.
        intent.putExtra(ClientsActivity.kSelectedClient, new Client(new org.json.JSONObject("{id:99,userID:1,nume:'Fantoma'}")));
        EditClientActivity edit = Robolectric.buildActivity(EditClientActivity.class, intent).setup().get();
        click(edit, R.id.client_save_button);
        // Declining the confirmation sends nothing; the second attempt is confirmed.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        click(edit, R.id.client_save_button);
        confirmDialog();
        // The backend's error text is shown as a toast and the screen stays open.
        waitFor(() -> "Clientul nu exista".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());

        setOnline(false);
        click(edit, R.id.client_save_button);
        confirmDialog();
        // Offline, the save stops right after confirmation with a no-connection toast, so no wait
        // is needed.
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        click(edit, R.id.client_cancel_button);
        // Cancel closes the screen whatever the earlier saves did.
        assertTrue(edit.isFinishing());
    }
}
