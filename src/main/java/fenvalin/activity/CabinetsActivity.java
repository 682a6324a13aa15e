/*
 * Shows one point of sale, taken from the launching intent, together with the cabinets assigned to
 * it. When a network is available, cabinets are fetched from the server, merged into the
 * application's shared list and persisted. This screen's list is then rebuilt by filtering the
 * shared list on the POS id; when offline or on failure, only the cached shared list is used. Two
 * buttons sort the list. Tapping a row, the add button or the edit menu item opens an edit screen
 * with request code 1, and its result either reloads the cabinets or replaces the POS. Going back
 * returns the POS and its list position.
 */
package fenvalin.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.R;
import fenvalin.adapters.CabinetsAdapter;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Cabinet;
import fenvalin.model.Client;
import fenvalin.model.Model;
import fenvalin.model.Pos;
import fenvalin.server.BEHandler;
import fenvalin.server.BERequest;

public class CabinetsActivity extends AppCompatActivity {
    /**
     * Intent key for a cabinet's index in the application's shared list; it is sent only for
     * cabinets with id 0.
     */
    public static String kCabinetOfflinePosition = "kCabinetOfflinePosition";
    public static String kCabinetListPosition = "cabinetListPosition";
    public static String kSelectedCabinet = "selectedCabinet";
    /**
     * Read from the intent in onCreate and dereferenced there for the title, so the intent must
     * carry it.
     */
    Pos pos;
    Client client;
    /**
     * Position of the POS in the caller's list, -1 when the intent lacks it; it is passed on to
     * edit screens and returned on back.
     */
    Integer posListPosition;
    ActionBar actionBar;

    MenuItem editBtn;
    ProgressDialog progress;
    ListView listView;
    Button addNewLadaBtn;
    Button sortModelBtn;
    Button sortActiveBtn;
    TextView posNameTv;
    TextView posAdresaTv;
    TextView posOrasTv;
    TextView posPersoContactTv;
    TextView posTelTv;
    TextView posCanalDistributieTv;
    TextView posCodUnicTv;

    /**
     * Sort directions, each flipped only by its own button, so the first click of each button
     * sorts ascending.
     */
    Boolean nameSorted = false;
    Boolean activeSorted = false;
    /**
     * Holds the same Cabinet objects as the shared list, filtered by POS. The adapter keeps this
     * list instance, so it is cleared and refilled in place rather than reassigned.
     */
    List<Cabinet> cabinets = new ArrayList<>();
    List<Model> models = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cabinets);

        // Below Android 8 the screen is locked to portrait; on Android 5 and later the status bar
        // is drawn in the primary dark color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }

        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent incomingIntent = this.getIntent();

        pos = (Pos) incomingIntent.getSerializableExtra(PosesActivity.kSelectedPos);
        posListPosition = incomingIntent.getIntExtra(PosesActivity.kPosListPosition, -1);
        client  = (Client) incomingIntent.getSerializableExtra(ClientsActivity.kSelectedClient);

        actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.pos_headline) + " " + pos.getNume());

        progress = new ProgressDialog(this);
        progress.setTitle(R.string.please_wait);
        progress.setCancelable(false);

        // pos details
        posNameTv = (TextView) findViewById(R.id.pos_name_textview);
        posAdresaTv = (TextView) findViewById(R.id.pos_adresa_textview);
        posOrasTv = (TextView) findViewById(R.id.pos_oras_textview);
        posPersoContactTv = (TextView) findViewById(R.id.pos_persoana_contact_textview);
        posTelTv = (TextView) findViewById(R.id.pos_telefon_textview);
        posCanalDistributieTv = (TextView) findViewById(R.id.pos_canal_distributie_textview);
        posCodUnicTv = (TextView) findViewById(R.id.pos_cod_unic_textview);
        displayPosDetails();

        listView = findViewById(R.id.cabinets_list_view);
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectCabinet(position);
            }
        });
        // Because the adapter wraps the cabinets field itself, later changes to that list only
        // need notifyDataSetChanged.
        listView.setAdapter(new CabinetsAdapter(this , cabinets));

        // sort buttons
        sortModelBtn = (Button) findViewById(R.id.sort_model_button);
        sortModelBtn.setOnClickListener(new View.OnClickListener () {
            public void onClick(View view) {
                sortModelBtn.setTypeface(null, Typeface.BOLD);
                sortActiveBtn.setTypeface(null, Typeface.NORMAL);
                // The flag is toggled before sorting, so clicks alternate. With models "b" and
                // "A", the first click gives "A", "b" (case ignored) and the second gives "b",
                // "A".
                nameSorted = !nameSorted;
                Collections.sort(cabinets, new Comparator<Cabinet>() {
                    public int compare(Cabinet obj1, Cabinet obj2) {
                        if (nameSorted) { return obj1.getModelString().compareToIgnoreCase(obj2.getModelString());
                        } else { return obj2.getModelString().compareToIgnoreCase(obj1.getModelString()); }
                    }
                });
                ((CabinetsAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        } );

        sortActiveBtn = (Button) findViewById(R.id.sort_active_button);
        sortActiveBtn.setOnClickListener(new View.OnClickListener () {
            public void onClick(View view) {
                sortModelBtn.setTypeface(null, Typeface.NORMAL);
                sortActiveBtn.setTypeface(null, Typeface.BOLD);
                // Boolean.compare orders false before true, so the first click lists cabinets
                // whose getNotExists is false first, and the next click reverses that.
                activeSorted = !activeSorted;
                Collections.sort(cabinets, new Comparator<Cabinet>() {
                    public int compare(Cabinet obj1, Cabinet obj2) {
                        if (activeSorted) { return Boolean.compare(obj1.getNotExists(), obj2.getNotExists());
                        } else { return Boolean.compare(obj2.getNotExists(), obj1.getNotExists()); }
                    }
                });
                ((CabinetsAdapter) listView.getAdapter()).notifyDataSetChanged();

            }
        } );


        addNewLadaBtn = (Button) findViewById(R.id.new_lada_button);
        // The add button's label is a glyph from the icon font loaded from the assets.
        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fontello.ttf");
        addNewLadaBtn.setTypeface(font);
        addNewLadaBtn.setText("\uE807");
        addNewLadaBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CabinetsActivity.this, EditCabinetActivity.class);
                intent.putExtra(ClientsActivity.kSelectedClient, client);
                intent.putExtra(PosesActivity.kSelectedPos, pos);
                startActivityForResult(intent, 1);
            }
        });

        models = DefaultsHelper.getCachedModels();

        // Runs after the adapter is set, since both the cache path and the server path call
        // notifyDataSetChanged on it.
        getCabinetsList();

        if (this.getResources().getBoolean(R.bool.isTablet)) {
            updateTabletTextSize();
        }
    }

    /**
     * Called only when the tablet flag is set. setTextSize takes scaled pixels: 30 for the name
     * and the title, 20 for the rest.
     */
    void updateTabletTextSize( ) {
        // pos details
        posNameTv.setTextSize(30);
        Integer textSize = 20;
        posAdresaTv.setTextSize(textSize);
        posCanalDistributieTv.setTextSize(textSize);
        posCodUnicTv.setTextSize(textSize);

        posPersoContactTv.setTextSize(textSize);
        posTelTv.setTextSize(textSize);
        posOrasTv.setTextSize(textSize);

        // buttons
        sortModelBtn.setTextSize(textSize);
        sortActiveBtn.setTextSize(textSize);

        // Title
        TextView titleTv = this.findViewById(R.id.titleTextView);
        titleTv.setTextSize(30);

        LinearLayout detailsLayout = findViewById(R.id.pos_details_layout);
        detailsLayout.invalidate();
    }

    /**
     * Builds the locality line. When the POS city equals the configured district name, it stands
     * alone. Otherwise the city, if not empty, is followed by a comma, then the region
     * abbreviation and the district. For example, city "X" and district "D" give "X, <abbr> D",
     * and an empty city gives "<abbr> D".
     */
    void displayPosDetails() {
        posNameTv.setText(pos.getNume());
        posAdresaTv.setText(pos.getAdresa());
        posCanalDistributieTv.setText(pos.getCanalDistributie());
        posCodUnicTv.setText(pos.getCodUnic());
        posPersoContactTv.setText(pos.getPersoanaContact());
        posTelTv.setText(pos.getTelefon());

        String localitate = "";
        // The stored district index must lie within the districtsFull array.
        String district = this.getResources().getStringArray(R.array.districtsFull)[DefaultsHelper.getDistrictIndex()];
        if (pos.getOras().equals(district)) {
            localitate = pos.getOras();
        } else {
            if (pos.getOras().length() > 0) {
                localitate = pos.getOras()+", ";
            }
            localitate += this.getResources().getString(R.string.region_abbreviation) + " " + district;
        }
        posOrasTv.setText(localitate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_button, menu);
        editBtn  = menu.findItem(R.id.button_edit);
        // Edit is offered only when the POS's user id equals the id stored in DefaultsHelper.
        if  (pos != null && pos.getUserID() == DefaultsHelper.getUserId() ) {
            editBtn.setVisible(true);
        } else {
            editBtn.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The POS edit returns through onActivityResult under the same request code 1 as cabinet
        // edits; there, the presence of a returned cabinet tells the cases apart.
        if (id == R.id.button_edit) {
            Intent intent = new Intent(CabinetsActivity.this, EditPosActivity.class);
            intent.putExtra(PosesActivity.kSelectedPos, pos);
            intent.putExtra(PosesActivity.kPosListPosition, posListPosition);
            startActivityForResult(intent, 1);
        }
        return super.onOptionsItemSelected(item);
    }

    public void selectCabinet(int position) {
        Intent intent = new Intent(CabinetsActivity.this, EditCabinetActivity.class);
        // position indexes this screen's filtered and possibly sorted list, not the shared list.
        Cabinet cabinet = cabinets.get(position);
        intent.putExtra(kSelectedCabinet, cabinet);
        intent.putExtra(kCabinetListPosition, position);
        intent.putExtra(PosesActivity.kSelectedPos, pos);
        intent.putExtra(PosesActivity.kPosListPosition, posListPosition);
        intent.putExtra(ClientsActivity.kSelectedClient, client);

        // cabinets not yet on the server are identified by their offline position
        if (cabinet.getId() == 0) {
            // indexOf matches with equals and gives -1 when no entry in the shared list matches.
            int index = InventoryApplication.getInstance().cabinets.indexOf(cabinet);
            intent.putExtra(kCabinetOfflinePosition, index);
        }

        startActivityForResult(intent, 1);
    }


    // get local stored cabinets
    public void getCabinetsFromCache() {
        // Rebuilt from the shared list on every call, in the shared list's order, so any earlier
        // sort is lost.
        cabinets.clear();
        for (Cabinet cabinet : InventoryApplication.getInstance().cabinets) {
            if (pos.getId() == cabinet.getPosID()) {
                cabinets.add(cabinet);
            }
        }
        ((CabinetsAdapter) listView.getAdapter()).notifyDataSetChanged();
    }


    public void getCabinetsList() {

        // Offline, the list comes only from the cache and no progress dialog is shown.
        if (!BEHandler.getInstance().isNetworkAvailable()){
            getCabinetsFromCache();
            return;
        }
        // Every path below dismisses the dialog: the null response, the parsed response after the
        // UI refresh, and the error listener.
        progress.show();

        RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                if (response == null) {
                    getCabinetsFromCache();
                    progress.dismiss();
                    return;
                }
                // Parsing and merging run off the main thread; the list is redrawn only in the
                // runOnUiThread step at the end.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray dataArray = jsonObject.optJSONArray("data");
                            if (dataArray != null) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject cabinetData = dataArray.optJSONObject(i);
                                    Cabinet cabinet = new Cabinet(cabinetData);
                                    // With isOffline false, a cached cabinet with unsent local
                                    // edits is kept instead of the server copy.
                                    InventoryApplication.getInstance().saveCabinetOffline(cabinet, -1, false); // update only the online stuff
                                }
                                // Persisted once after the loop, since saveCabinetOffline does not
                                // save.
                                InventoryApplication.getInstance().saveCabinetsOfflineUserDefaults();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Also reached after a parse error, so the dialog is still dismissed and
                        // the cached list is shown.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getCabinetsFromCache();
                                progress.dismiss();

                            }
                        });
                    }
                });

            }
        };

        // On a request error, the cached cabinets are shown after a short toast with the error
        // text.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error){
                progress.dismiss();
                Toast.makeText(getApplicationContext(), "Local error: " + error, Toast.LENGTH_SHORT).show();
                getCabinetsFromCache();
            }
        };

        BERequest request = BEHandler.getInstance().getCabinetsList(String.valueOf(pos.getId()), responseListener, errorListener);
        queue.add(request);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 covers the add, select and edit-POS launches alike.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Pos returnedPOS = (Pos) data.getSerializableExtra(PosesActivity.kSelectedPos);
                Cabinet editedCabinet = (Cabinet) data.getSerializableExtra(kSelectedCabinet);
                // When a cabinet extra is returned, the whole list is reloaded from the server or
                // the cache. Otherwise a returned POS replaces this one and refreshes the details
                // and the title.
                if (editedCabinet != null) {
                    getCabinetsList();
                } else {
                    if (returnedPOS != null) {
                        pos = returnedPOS;
                        displayPosDetails();
                        actionBar.setTitle(getResources().getString(R.string.pos_headline) + " " + pos.getNume());
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always finishes with RESULT_OK, returning the current POS (the replaced one after a
        // POS edit) and its list position.
        Intent i = new Intent();
        i.putExtra(PosesActivity.kSelectedPos, pos);
        i.putExtra(PosesActivity.kPosListPosition, posListPosition);
        setResult(RESULT_OK, i);
        finish();
    }
}
