/*
 * Shows the clients of the district stored by DistrictsActivity, filters them live from a search
 * box, and opens PosesActivity for the tapped client. getClients loads the list from the server
 * when a network is available and saves it to the cache. It falls back to the cached list when
 * offline or when the request fails. A result from PosesActivity replaces the client in the full
 * list at the position that was sent, and the filter is then reapplied so the shown list picks up
 * the change.
 */
package fenvalin.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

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
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Client;
import fenvalin.model.Model;
import fenvalin.model.Pos;
import fenvalin.server.BEHandler;
import fenvalin.server.BERequest;

/**
 * Lists the clients of the chosen district. Online it also fills the caches that the offline
 * screens read (clients, every pos of the district, cabinet models). allClientArray holds every
 * loaded client, clientArray the subset matching the search, which the adapter shows.
 */
public class ClientsActivity extends AppCompatActivity {

    /**
     * Intent extra keys for the client and its full-list position, also read by
     * EditClientActivity.
     */
    public static String kSelectedClient = "client";
    public static String kClientListPosition = "clientListPosition";
    ProgressDialog progress;
    ListView listView;
    SearchView searchView;
    /**
     * Backs the adapter, so it is only changed in place (clear and add) followed by
     * notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
     */
    List<Client> clientArray = new ArrayList<>();
    /**
     * Every loaded client; the search never shrinks it, and positions handed to child screens
     * index this list.
     */
    List<Client> allClientArray = new ArrayList<>();
    ArrayAdapter<Client> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clients);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }

        // Keeps the keyboard from opening for the search view when the screen starts.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // districtsFull holds display names; the same index into districts gives the code sent to
        // the server in getClients.
        String districtName = getResources().getStringArray(R.array.districtsFull)[DefaultsHelper.getDistrictIndex()];
        getSupportActionBar().setTitle(getResources().getString(R.string.title_clients_activity) + " " + districtName);

        progress = new ProgressDialog(this);
        progress.setTitle(R.string.please_wait);
        progress.setCancelable(false);

        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering already happens on each keystroke, so submit only hides the keyboard;
                // returning true stops the default search action.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String searchText) {
                filterClients(searchText);
                // Scrolls back to the top so the first match is visible.
                listView.setSelectionAfterHeaderView();
                return false;
            }
        });

        listView = (ListView) findViewById(R.id.clients_listview);
        // The adapter shows clientArray, and getView sets each row's text to the client name
        // rather than the default toString.
        adapter = new ArrayAdapter<Client>(this, android.R.layout.simple_list_item_1, clientArray) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView nameTv = (TextView) super.getView(position, convertView, parent);
                nameTv.setText(getItem(position).getName());
                return nameTv;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position handed on indexes the full list, as PosesActivity does for a pos.
                Client client = clientArray.get(position);
                Intent intent = new Intent(ClientsActivity.this, PosesActivity.class);
                intent.putExtra(kSelectedClient, client);
                intent.putExtra(kClientListPosition, allClientArray.indexOf(client));
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(intent, 1);
            }
        });

        getClients();
    }

    /**
     * Rebuilds the shown list from the full list: empty text restores everything, otherwise a
     * client is kept if its name contains the text, ignoring case.
     */
    void filterClients(String searchText) {
        // For example, with "Alpin SRL" and "Beta" loaded, the text "ALP" keeps only "Alpin SRL",
        // because both sides are lowercased before contains.
        clientArray.clear();
        for (Client client : allClientArray) {
            if (client.getName().toLowerCase().contains(searchText.toLowerCase())) {
                clientArray.add(client);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void getLocalClients() {
        // When the cache returns null, an empty list is used instead so the filter and the adapter
        // have something to iterate.
        allClientArray = DefaultsHelper.getCachedClients();
        if (allClientArray == null) {
            allClientArray = new ArrayList<>();
        }
        // Reapplies the current search text so the reloaded list stays filtered as the user left
        // it.
        filterClients(searchView.getQuery().toString());
    }

    public void getClients() {
        // Offline, the cached list is shown and no request is made, including the two
        // cache-filling requests below.
        if (!BEHandler.getInstance().isNetworkAvailable()) {
            getLocalClients();
            return;
        }

        // Dismissed by both the response and the error listener of the clients request; it is not
        // cancelable, so the list cannot be used before it loads.
        progress.show();

        // Server-side district code, at the same index as the full name used in the title.
        String district = getResources().getStringArray(R.array.districts)[DefaultsHelper.getDistrictIndex()];

        RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();
        BERequest request = BEHandler.getInstance().getClients(district, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                progress.dismiss();

                // A null response is reported as no connection, and the list is left as it was.
                if (response == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    JSONObject object = new JSONObject(String.valueOf(response));
                    JSONArray jsonData = object.optJSONArray("data");
                    if (jsonData != null) {
                        // The list is replaced in place only once the payload has data, so a reply
                        // without data leaves the previous list.
                        allClientArray.clear();
                        for (int i = 0; i < jsonData.length(); i++) {
                            allClientArray.add(new Client(jsonData.optJSONObject(i)));
                        }
                        // Saved so getLocalClients can show this list when offline or after a
                        // failed request.
                        DefaultsHelper.saveCachedClients(allClientArray);
                        filterClients(searchView.getQuery().toString());
                    } else {
                        // Without "data", the server's "error" text is shown instead.
                        Toast.makeText(getApplicationContext(), object.optString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                Toast.makeText(getApplicationContext(), "Local error. Loaded data from cache", Toast.LENGTH_SHORT).show();
                // On failure the cached list replaces whatever is loaded, with the current search
                // applied.
                getLocalClients();
            }
        });
        queue.add(request);

        // The offline screens read every pos of the district and the cabinet models from the cache.
        queue.add(BEHandler.getInstance().getAllPoses(district, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONArray jsonData = new JSONObject(String.valueOf(response)).optJSONArray("data");
                    // Only a payload with "data" replaces the cached poses; no error listener is
                    // given, so a failed request leaves the cache as it was.
                    if (jsonData != null) {
                        List<Pos> poses = new ArrayList<>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            poses.add(new Pos(jsonData.optJSONObject(i)));
                        }
                        DefaultsHelper.saveCachedPoses(poses);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }, null));

        queue.add(BEHandler.getInstance().getModelsList(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONArray jsonData = new JSONObject(String.valueOf(response)).optJSONArray("data");
                    // As with the poses, only a payload with "data" replaces the cached models,
                    // and a failure leaves them unchanged.
                    if (jsonData != null) {
                        List<Model> models = new ArrayList<>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            models.add(new Model(jsonData.optJSONObject(i)));
                        }
                        DefaultsHelper.saveCachedModels(models);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }, null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PosesActivity always hands back the client (edited or not) and its full-list position.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Replaces the entry in the full list, not the filtered one, then refilters so an
            // edited name is also checked against the current search.
            allClientArray.set(data.getIntExtra(kClientListPosition, -1), (Client) data.getSerializableExtra(kSelectedClient));
            filterClients(searchView.getQuery().toString());
        }
    }
}
