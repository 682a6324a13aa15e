/*
 * Builds the first screen of the navigation, a list of districts taken from the districtsFull
 * resource. onCreate also starts location setup through the application before the list is built.
 * A tap saves the row index and starts ClientsActivity, which reads that index for its title and
 * for its server request.
 */
package fenvalin.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import fenvalin.InventoryApplication;
import fenvalin.R;
import fenvalin.helper.DefaultsHelper;

/**
 * Lists the districts by their full names. A tap stores the district index, which every later
 * screen reads, and opens the clients of that district.
 */
public class DistrictsActivity extends AppCompatActivity {

    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_districts);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }

        getSupportActionBar().setTitle(R.string.title_districts_activity);
        // Location setup is started here, on the first screen, with this activity as the context.
        InventoryApplication.getInstance().initializeLocation(this);

        listView = (ListView) findViewById(R.id.districts_listview);
        // Row positions equal indexes in the districtsFull array, and those indexes are what
        // setDistrictIndex stores.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.districtsFull)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is shared by districts and districtsFull.
                DefaultsHelper.setDistrictIndex(getApplicationContext(), position);
                startActivity(new Intent(DistrictsActivity.this, ClientsActivity.class));
            }
        });
    }
}
