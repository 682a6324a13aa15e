/*
 * Shows one client's details and a searchable list of that client's points of sale, and opens the
 * screens for editing the client, adding a pos or opening a pos. The list comes from the backend
 * through Volley when a network is available, and from the local cache when it is not or when the
 * request fails. allPosArray holds the full list and posArray holds the filtered subset that the
 * adapter displays. Every child screen is started with request code 1, and onActivityResult either
 * applies an edited client, inserts a new pos or reloads the list. Pressing back returns the
 * client and its list index to the caller.
 */
package fenvalin.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.R;
import fenvalin.adapters.PosAdapter;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Client;
import fenvalin.model.Pos;
import fenvalin.server.BEHandler;
import fenvalin.server.BERequest;

public class PosesActivity extends AppCompatActivity {

    /**
     * Extra keys for the pos and its index in the full list. They are sent to CabinetsActivity and
     * read back in onActivityResult.
     */
    public static String kSelectedPos = "pos";
    public static String kPosListPosition = "posListPosition";
    TextView clientNameTv;
    TextView clientOrasTv;
    TextView clientCodFiscalTv;
    TextView clientNumarRegistruTv;
    TextView clientAdresaTv;
    TextView clientTelefonTv;
    ActionBar actionBar;
    ProgressDialog progress;
    Client client;
    /**
     * Index of this client in the cached client list, or -1 when the caller passed none. It is
     * used to write an edited client back to the cache and is returned on back.
     */
    Integer clientListPosition;
    ListView listView;
    SearchView searchView;
    MenuItem editClientBtn;

    /**
     * Backs the adapter as the same list object, so it is only ever changed in place with clear
     * and addAll and never reassigned. Otherwise the adapter would keep showing a stale list.
     */
    List<Pos> posArray = new ArrayList<>();
    /**
     * The full, unfiltered list that searches read from. Unlike posArray it may be replaced by the
     * cached list in getLocalPoses.
     */
    List<Pos> allPosArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poses);


        // Portrait is forced only below Android O. On newer versions the orientation is left free.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //set portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }

        // Keeps the keyboard hidden when the screen opens, even though the layout contains a
        // search field.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        clientNameTv = (TextView) findViewById(R.id.client_name_textview);
        clientCodFiscalTv = (TextView) findViewById(R.id.client_cod_fiscal_textview);
        clientNumarRegistruTv = (TextView) findViewById(R.id.client_numar_registru_textview);
        clientOrasTv = (TextView) findViewById(R.id.client_oras_textview);
        clientAdresaTv = (TextView) findViewById(R.id.client_adresa_textview);
        clientTelefonTv = (TextView) findViewById(R.id.client_telefon_textview);

        Intent i = getIntent();
        // The caller must pass a Client under this key, because it is dereferenced without a check
        // for the action bar title and in displayClientInfo.
        client = (Client) i.getSerializableExtra(ClientsActivity.kSelectedClient);
        clientListPosition = i.getIntExtra(ClientsActivity.kClientListPosition, -1);

        //set action bar title
        actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.title_poses_activity) + " " + client.getName());

        progress = new ProgressDialog(this);
        progress.setTitle(R.string.please_wait);
        progress.setCancelable(false);

        //search view
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                // Consumes the submit and only drops focus, which hides the keyboard. Filtering
                // has already happened on each text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String searchText) {
                // listView is assigned further down in onCreate. The listener reads the field only
                // when it fires, which is after onCreate has finished.
                posArray.clear();
                if (searchText.length() == 0) {
                    posArray.addAll(allPosArray);
                }
                else {
                    for (int i=0; i<allPosArray.size(); i++) {
                        Pos pos = allPosArray.get(i);
                        // A pos matches when getNume, getAdresa or getOras contains the text,
                        // ignoring case. For example, "ab" matches a name "Abc". An empty query
                        // restores the whole list.
                        if (pos.getNume().toLowerCase().contains(searchText.toLowerCase()) || pos.getAdresa().toLowerCase().contains(searchText.toLowerCase()) || pos.getOras().toLowerCase().contains(searchText.toLowerCase())) {
                            posArray.add(pos);
                        }
                    }
                }

                ((PosAdapter) listView.getAdapter()).notifyDataSetChanged();
                // Scrolls back to the top so the new results start in view.
                listView.setSelectionAfterHeaderView();

                // Returning false lets the SearchView do its default handling as well.
                return false;
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands the search field when the user taps anywhere on it, not just on its
                // icon.
                searchView.setIconified(false);
            }
        });

        Button newPosBtn = (Button) findViewById(R.id.add_button);
        // The typeface is applied before the text so that the glyph set on the next line is drawn
        // with that asset font.
        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fontello.ttf");
        newPosBtn.setTypeface(font);
        newPosBtn.setText("\ue807");
        newPosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PosesActivity.this, EditPosActivity.class);
                intent.putExtra(ClientsActivity.kSelectedClient, client);
                // No pos index is sent here. A result without kPosListPosition reads as -1 in
                // onActivityResult and is treated as a new pos.
                startActivityForResult(intent, 1);
            }
        });

        displayClientInfo();

        //settings for the ListView
        listView = (ListView) findViewById(R.id.pos_listview);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //open new activity
                Intent intent = new Intent(PosesActivity.this, CabinetsActivity.class);
                // position indexes the filtered list. realPosition looks the same object up in the
                // full list, so the index stays correct during a search. For example, if only the
                // third of five poses matches, position is 0 and realPosition is 2.
                Pos pos = posArray.get(position);
                intent.putExtra(kSelectedPos, pos);

                Integer realPosition = allPosArray.indexOf(pos);
                intent.putExtra(kPosListPosition, realPosition);

                intent.putExtra(ClientsActivity.kSelectedClient, client);

                startActivityForResult(intent, 1);
            }
        });
        PosAdapter adapter = new PosAdapter(this, posArray);
        listView.setAdapter(adapter);

        // Called after the adapter is set, because both the network path and the cache path call
        // notifyDataSetChanged on the list's adapter.
        getPoses();

        //update text size on tablet
        if (getResources().getBoolean(R.bool.isTablet)) {
            updateTabletTextSize();
        }
    }

    /**
     * Method uses to update the text size for tablet.
     */
    void updateTabletTextSize() {
        // Values are in sp, the unit used by setTextSize(float).
        Integer size = 20;
        clientNameTv.setTextSize(size);
        clientCodFiscalTv.setTextSize(size);
        clientNumarRegistruTv.setTextSize(size);
        clientOrasTv.setTextSize(size);
        clientAdresaTv.setTextSize(size);
        clientTelefonTv.setTextSize(size);

        TextView posTitle = (TextView) findViewById(R.id.poses_title_textview);
        posTitle.setTextSize(30);
    }

    void displayClientInfo() {
        clientNameTv.setText(client.getName());
        clientCodFiscalTv.setText(client.getCodFiscal());
        clientNumarRegistruTv.setText(client.getNumarRegistru());
        clientAdresaTv.setText(client.getAdresa());
        clientTelefonTv.setText(client.getTelefon());

        String localitate = "";
        if (client.getLocalitate().length() != 0) {
            localitate += (client.getLocalitate() + ", ");
        }
        // Reads the same district index that getPoses uses on R.array.districts, so the full name
        // shown here and the code sent to the server stay in step.
        String district = getResources().getStringArray(R.array.districtsFull)[DefaultsHelper.getDistrictIndex()];
        // With a locality "X" the text becomes "X, " followed by the region abbreviation and the
        // district. With no locality only the abbreviation and the district are shown.
        localitate += getResources().getString(R.string.region_abbreviation) + " " + district;
        clientOrasTv.setText(localitate);

        // Assumes the address view sits directly inside a LinearLayout. The whole row is hidden
        // only when both the address and the phone are empty.
        LinearLayout adresaParent =  (LinearLayout) clientAdresaTv.getParent();
        if (clientAdresaTv.getText().length() == 0 && clientTelefonTv.getText().length() == 0) {
            adresaParent.setVisibility(View.GONE);
        }
        else {
            adresaParent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_new_button, menu);
        editClientBtn = menu.findItem(R.id.button_edit);
        // The edit action is shown only when the client's user ID equals the stored user ID, and
        // never when there is no client.
        if (client != null && client.getUserID() == DefaultsHelper.getUserId()) {
            editClientBtn.setVisible(true);
        }
        else {
            editClientBtn.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.button_edit) {
            Intent intent = new Intent(PosesActivity.this, EditClientActivity.class);
            intent.putExtra(ClientsActivity.kSelectedClient, client);
            intent.putExtra(ClientsActivity.kClientListPosition, clientListPosition);
            startActivityForResult(intent, 1);
        }

        return super.onOptionsItemSelected(item);
    }

    public void getLocalPoses() {
        //get poses from cache
        allPosArray = DefaultsHelper.getCachedPoses(client);
        posArray.clear();
        if (allPosArray == null) {
            // nothing cached yet: an empty list, so search, add and a later reload still work
            allPosArray = new ArrayList<>();
        }
        posArray.addAll(allPosArray);

        ((PosAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    public void getPoses() {
        // When offline, the cache is loaded and no request or progress dialog is created.
        if (!BEHandler.getInstance().isNetworkAvailable()) {
            getLocalPoses();
            return;
        }

        progress.show();

        // Uses the short district code from R.array.districts, not the full name shown in the
        // header.
        String district = getResources().getStringArray(R.array.districts)[DefaultsHelper.getDistrictIndex()];

        RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();
        // Volley delivers both callbacks on the main thread after the request completes, so they
        // can touch the views directly.
        BERequest request = BEHandler.getInstance().getPoses(client.getId(), district, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // The dialog is dismissed first on every path, including a null response and parse
                // failures, so it never stays up.
                progress.dismiss();

                if (response == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    return;
                }

                JSONObject object;
                try {
                    object = new JSONObject(String.valueOf(response));
                    JSONArray jsonData = object.optJSONArray("data");
                    // Only a reply with a "data" array replaces the lists. Both lists are filled
                    // with the same Pos objects, which lets indexOf in the item click find the
                    // tapped pos.
                    if (jsonData != null) {
                        posArray.clear();
                        allPosArray.clear();
                        for (int i = 0; i < jsonData.length(); i++) {
                            Pos pos = new Pos(jsonData.optJSONObject(i));
                            posArray.add(pos);
                            allPosArray.add(pos);
                        }
                        ((PosAdapter) listView.getAdapter()).notifyDataSetChanged();
                    } else {
                        // A reply without "data" leaves the current lists untouched and shows the
                        // server's "error" text instead.
                        String error = object.optString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // The dialog is already dismissed and the lists may be partly filled.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Local error: " + e, Toast.LENGTH_SHORT).show();
                } catch (ParseException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Local error: " + e, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                Toast.makeText(getApplicationContext(), "Local error. Loaded data from cache", Toast.LENGTH_SHORT).show();
                // A failed request falls back to the cache, just as the offline case does.
                getLocalPoses();
            }
        });

        // The request is only queued here, and getPoses returns before any callback runs.
        queue.add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every child screen uses request code 1. The result is told apart by which extra it
        // carries.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                //check if client is updated
                Client editedClient = (Client) data.getSerializableExtra(ClientsActivity.kSelectedClient);
                // A returned client means the client was edited. The header, the title and the
                // cached client list at clientListPosition are updated.
                if (editedClient != null) {
                    client = editedClient;
                    displayClientInfo();

                    actionBar.setTitle(getResources().getString(R.string.title_poses_activity) + " " + client.getName());

                    List<Client> allClients = DefaultsHelper.getCachedClients();
                    allClients.set(clientListPosition, editedClient);
                    DefaultsHelper.saveCachedClients(allClients);
                }
                //check if a new pos is added
                else {
                    Pos pos = (Pos) data.getSerializableExtra(kSelectedPos);
                    Integer listPosition = data.getIntExtra(kPosListPosition, -1);

                    // -1, which is also the default when the extra is missing, marks a new pos. It
                    // is put first in the full list, and the search is reset so that it shows.
                    if (listPosition == -1) {
                        allPosArray.add(0, pos);

                        //reset search view
                        searchView.setQuery("", false);
                        searchView.clearFocus();

                        posArray.clear();
                        posArray.addAll(allPosArray);

                        ((PosAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                    //existing pos position returned, reload poses
                    else {
                        // Any other index means an existing pos may have changed, so the list is
                        // reloaded from the server or the cache.
                        allPosArray.clear();
                        getPoses();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        // Returns the possibly edited client and its index so the caller can refresh its entry.
        // The activity finishes directly instead of calling super.
        i.putExtra(ClientsActivity.kSelectedClient, client);
        i.putExtra(ClientsActivity.kClientListPosition, clientListPosition);
        setResult(RESULT_OK, i);
        finish();
    }
}
