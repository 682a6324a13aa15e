/*
 * Lets the user create or edit one cabinet record for a point of sale and client passed in by the
 * calling screen, with two photos, old and new series, model, status choices, notes and an
 * existence flag. Three radio groups write their choice into the shared cabinet object as soon as
 * it changes, while text fields and spinners are copied in by goToCabinetConfirmation after it
 * validates the form and opens ReportActivity. When the report comes back confirmed,
 * onActivityResult calls confirmCabinet, which uploads the cabinet or stores it offline and
 * returns it to the caller. The new serie is looked up on the server as it is typed, scanned or
 * picked from a suggestion list, and a valid one also fills the serie id and model. Request code 1
 * is shared by the camera and the report, told apart by a result extra and two flags.
 */
package fenvalin.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.R;
import fenvalin.helper.DefaultsHelper;
import fenvalin.helper.PhotoHelper;
import fenvalin.model.Cabinet;
import fenvalin.model.Client;
import fenvalin.model.Model;
import fenvalin.model.Pos;
import fenvalin.server.BEHandler;
import fenvalin.server.BERequest;

public class EditCabinetActivity extends AppCompatActivity {

    /**
     * Used as the context for adapters and dialogs built inside listeners, where this would refer
     * to the listener object.
     */
    Context mContext = this;
    TextView titleLadaTv;
    ImageView cabinetImageView;
    ImageView serieImageView;
    Button changeCabinetImageBtn;
    Button changeSerieImageBtn;
    EditText serieVecheEt;
    EditText serieNouaEt;
    TextView responsibleTv;
    EditText basketsNumberTv;
    TextView serieVecheTv;
    TextView observatiiTv;
    EditText observatiiEt;
    Spinner spinnerModels;
    /**
     * Model list cached in DefaultsHelper; its order must match the spinner entries, since
     * goToCabinetConfirmation and updateModelOnSpinner map spinner positions to list indexes.
     */
    ArrayList<Model> models = new ArrayList<>();
    Spinner spinnerStatusEstetic;
    Spinner spinnerStatusGeamuri;
    Spinner spinnerStatusCapac;
    RadioGroup usageRadioGroup;
    RadioButton usageRadioBtn1;
    RadioButton usageRadioBtn2;
    RadioGroup distributionRadioGroup;
    RadioButton distributionRadioBtn1;
    RadioButton distributionRadioBtn2;
    RadioGroup fonctionalityRadioGroup;
    RadioButton fonctionalityRadioBtn1;
    RadioButton fonctionalityRadioBtn2;
    RadioButton fonctionalityRadioBtn3;
    RadioButton fonctionalityRadioBtn4;
    RadioGroup existaRadioGroup;
    RadioButton existaRadioBtn;
    RadioButton nuexistaRadioBtn;
    Button saveBtn;
    Button cancelBtn;
    ProgressDialog progress;
    ListView listView;
    Button btnScanOldSerie;
    Button btnScanNewSerie;

    /**
     * Base file name, a seconds timestamp, of a photo being taken for the cabinet image; it
     * becomes the cabinet's image name only when the camera returns RESULT_OK, and is then set
     * back to null.
     */
    String temporaryCabinetImageName;
    String temporarySerieImageName;
    /**
     * These two flags tell onActivityResult which image a camera result belongs to;
     * onActivityResult resets both after any request-code-1 result, so a cancelled capture leaves
     * the previous image and name in place.
     */
    boolean isChangingSerieImage = false;
    boolean isChangingCabinetImage = false;
    /**
     * Suggestions from the last search answer; the same list object is handed to the list view
     * adapter, so it is cleared and refilled only inside the response handler.
     */
    ArrayList<String> barCodesArray = new ArrayList<>();
    /**
     * Last suggestion picked from the list; the new-serie text watcher skips the server query when
     * the text equals it, so filling the field from a pick does not start a new search.
     */
    String selectedBarCode = "";
    /**
     * Set to true after an upload fails with a network error and not reset in this class, so any
     * later confirmCabinet in this activity goes straight to offline saving.
     */
    boolean backendUnreachable = false;
    /**
     * Position of the cabinet in the caller's list, or -1 when the intent carries none; -1 is what
     * isNewLada tests, and the value is returned unchanged to the caller.
     */
    Integer cabinetPosition;
    /**
     * Index into the offline store passed to saveCabinetOffline when an edited cabinet is saved
     * offline; -1 when the extra is absent.
     */
    Integer cabinetOfflinePosition;
    Cabinet cabinet;
    Pos pos;
    Client client;
    /**
     * Chooses where the next scanned code goes: true writes it into the old-serie field, false
     * sends it through checkSerieOnServer as a new serie.
     */
    private Boolean scanOldSerie = false;

    /**
     * Reads the cabinet, point of sale and client from the intent, wires the views and listeners,
     * and, for an existing cabinet, fills the form last through displayInventoryContent, after all
     * listeners exist, which is why the existence listener there has to be suppressed with a tag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_cabinet);
        // Portrait is forced only below Android O; on O and later the orientation follows the
        // device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The action bar title is set below, once isNewLada has decided between add and edit.
        ActionBar ab = getSupportActionBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Allows http requests on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Intent i = getIntent();
        // Whatever is read here is replaced below with a fresh Cabinet of id 0 when isNewLada is
        // true.
        cabinet = (Cabinet) getIntent().getSerializableExtra(CabinetsActivity.kSelectedCabinet);
        cabinetPosition = getIntent().getIntExtra(CabinetsActivity.kCabinetListPosition, -1);
        cabinetOfflinePosition = getIntent().getIntExtra(CabinetsActivity.kCabinetOfflinePosition, -1);
        pos = (Pos) i.getSerializableExtra(PosesActivity.kSelectedPos);
        client = (Client) i.getSerializableExtra(ClientsActivity.kSelectedClient);

        // The mode depends only on the list-position extra: a caller that passes no position gets
        // the add screen with an empty cabinet whose id is 0, even if it also passed a cabinet.
        if(!isNewLada()) {
            ab.setTitle(R.string.title_edit_cabinet);
        } else {
            cabinet = new Cabinet();
            cabinet.setId(0);
            ab.setTitle(R.string.title_add_cabinet);
        }
        // The last known location from the application object is stamped on the cabinet as decimal
        // strings in both add and edit mode, replacing stored coordinates; with no location yet,
        // the cabinet keeps what it had.
        if (InventoryApplication.getInstance().lastLocation != null) {
            cabinet.setLatitude(Double.toString(InventoryApplication.getInstance().lastLocation.getLatitude()));
            cabinet.setLongitude(Double.toString(InventoryApplication.getInstance().lastLocation.getLongitude()));
        }

        titleLadaTv = (TextView) findViewById(R.id.title_lada_tv);
        titleLadaTv.setText(getResources().getString(R.string.name_new_cabinet));

        cabinetImageView = (ImageView) findViewById(R.id.image_product);
        // Opens the photo viewer with the local file when it exists, otherwise with the server
        // URL. Example: image name 4999, folder F and id 12 give photosUrl followed by
        // F/12/4999.jpg.
        cabinetImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditCabinetActivity.this, PhotoActivity.class);
                File imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cabinet.getCabinetImageName() + ".jpg");
                if (imageFile.exists()) {
                    Uri imageUri = Uri.fromFile(imageFile);
                    intent.putExtra("imageUri", imageUri);
                } else {
                    String imageUrl = BEHandler.getInstance().photosUrl + cabinet.getIdFolder() + "/" + cabinet.getId() + "/" + cabinet.getCabinetImageName() + ".jpg";
                    intent.putExtra("imageUrl", imageUrl);
                }
                startActivity(intent);
            }
        });

        serieImageView = (ImageView) findViewById(R.id.image_serie_product);
        // Same local-then-remote lookup as the cabinet photo, using the serie image name instead.
        serieImageView.setOnClickListener(view -> {
            Intent intent = new Intent(EditCabinetActivity.this, PhotoActivity.class);
            File imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cabinet.getSerieImageName() + ".jpg");
            if (imageFile.exists()) {
                Uri imageUri = Uri.fromFile(imageFile);
                intent.putExtra("imageUri", imageUri);
            } else {
                String imageUrl = BEHandler.getInstance().photosUrl + cabinet.getIdFolder() + "/" + cabinet.getId() + "/" + cabinet.getSerieImageName() + ".jpg";
                intent.putExtra("imageUrl", imageUrl);
            }
            startActivity(intent);
        });

        changeCabinetImageBtn = (Button) findViewById(R.id.change_picture_button);
        changeCabinetImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Camera and storage permissions are both checked because the camera app writes
                // the photo to a file in external storage; when either is missing this click only
                // requests them, and the user must tap again once they are granted.
                if (ContextCompat.checkSelfPermission(EditCabinetActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(EditCabinetActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    // Seconds since the epoch minus one, used as the photo file name. Example:
                    // 5,000,750 ms gives 5000 - 1 = 4999, so the file is 4999.jpg at the root of
                    // external storage.
                    Long tsLong = System.currentTimeMillis() / 1000 - 1;
                    temporaryCabinetImageName = tsLong.toString();
                    isChangingCabinetImage = true;

                    // Request code 1 is also used for the report screen; onActivityResult tells
                    // them apart by the report's confirmation extra and the isChanging flags.
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri imageUri = Uri.fromFile(
                            new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + temporaryCabinetImageName + ".jpg"));
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(cameraIntent, 1);
                } else {
                    ActivityCompat.requestPermissions(EditCabinetActivity.this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            232);
                }
            }
        });

        changeSerieImageBtn = (Button) findViewById(R.id.change_serie_picture_button);
        changeSerieImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the cabinet photo button, but with the serie photo's name and flag,
                // so onActivityResult updates the serie image instead.
                if (ContextCompat.checkSelfPermission(EditCabinetActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(EditCabinetActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    Long tsLong = System.currentTimeMillis() / 1000 - 1;
                    temporarySerieImageName = tsLong.toString();
                    isChangingSerieImage = true;

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri imageUri = Uri.fromFile(
                            new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + temporarySerieImageName + ".jpg"));
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(cameraIntent, 1);
                } else {
                    ActivityCompat.requestPermissions(EditCabinetActivity.this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            232);
                }
            }
        });

        responsibleTv = (TextView) findViewById(R.id.responsabil_textview);
        // The responsible person comes from DefaultsHelper, not from the cabinet, in both add and
        // edit mode.
        responsibleTv.setText(DefaultsHelper.getResponsabil(), TextView.BufferType.EDITABLE);

        observatiiEt = (EditText) findViewById(R.id.observatii_edittext);
        observatiiTv = (TextView) findViewById(R.id.observatii_textview);
        // Starts the notes counter at 0; the watcher below keeps it equal to the text length, and
        // displayInventoryContent resets it to the stored notes length.
        observatiiTv.setText(String.format(getResources().getString(R.string.cabinet_notes), 0));

        observatiiEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged receives the whole new text, so s.length() is the full length, not
                // the size of this edit.
                observatiiTv.setText(String.format(getResources().getString(R.string.cabinet_notes), s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

         saveBtn = (Button) findViewById(R.id.button_save);
         // Saving does not upload directly: it validates, fills the cabinet and opens the report
         // for confirmation.
         saveBtn.setOnClickListener(view -> goToCabinetConfirmation());

        cancelBtn = (Button) findViewById(R.id.button_cancel);
        // Cancelling finishes without setting a result, so the caller gets RESULT_CANCELED.
        cancelBtn.setOnClickListener(view -> finish());

        usageRadioGroup = (RadioGroup) findViewById(R.id.radio_group_utilizare);
        usageRadioBtn2 = (RadioButton) findViewById(R.id.cumparare_radio_button);
        usageRadioBtn1 = (RadioButton) findViewById(R.id.vanzare_radio_button);
        // Stores the choice in the cabinet at once: vanzare is index 0 and cumparare 1, the same
        // mapping displayInventoryContent uses when it checks a button from the stored index.
        usageRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch(checkedId){
                case R.id.cumparare_radio_button:
                    cabinet.setUsageForIndex(1);
                    break;
                case R.id.vanzare_radio_button:
                    cabinet.setUsageForIndex(0);
                    break;
            }
        });

        distributionRadioGroup = (RadioGroup) findViewById(R.id.radio_group_segment_distributie);
        distributionRadioBtn1 = (RadioButton) findViewById(R.id.traditional_radio_button);
        distributionRadioBtn2 = (RadioButton) findViewById(R.id.scooping_radio_button);
        // traditional is index 0 and scooping 1; this must stay in step with the matching branch
        // in displayInventoryContent.
        distributionRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch(checkedId){
                case R.id.scooping_radio_button:
                    cabinet.setDistributionForIndex(1);
                    break;
                case R.id.traditional_radio_button:
                    cabinet.setDistributionForIndex(0);
                    break;
            }
        });

        fonctionalityRadioGroup = (RadioGroup) findViewById(R.id.radio_group_functionalitate);
        fonctionalityRadioBtn1 = (RadioButton) findViewById(R.id.operational_radio_button);
        fonctionalityRadioBtn2 = (RadioButton) findViewById(R.id.nonoperational_radio_button);
        fonctionalityRadioBtn3 = (RadioButton) findViewById(R.id.service_radio_button);
        fonctionalityRadioBtn4 = (RadioButton) findViewById(R.id.casare_radio_button);
        // Index order is operational 0, nonoperational 1, service 2, casare 3, the order
        // displayInventoryContent reads back.
        fonctionalityRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch(checkedId){
                case R.id.casare_radio_button:
                    cabinet.setFonctionalityForIndex(3);
                    break;
                case R.id.nonoperational_radio_button:
                    cabinet.setFonctionalityForIndex(1);
                    break;
                case R.id.operational_radio_button:
                    cabinet.setFonctionalityForIndex(0);
                    break;
                case R.id.service_radio_button:
                    cabinet.setFonctionalityForIndex(2);
                    break;
            }
        });

        spinnerStatusEstetic = (Spinner) findViewById(R.id.spinner_status_estetic);
        ArrayList<String> modelsItemsStatusEstetic = new ArrayList<>();
        modelsItemsStatusEstetic.add(getResources().getString(R.string.cabinet_aesthetic_type1));
        modelsItemsStatusEstetic.add(getResources().getString(R.string.cabinet_aesthetic_type2));
        modelsItemsStatusEstetic.add(getResources().getString(R.string.cabinet_aesthetic_type3));
        modelsItemsStatusEstetic.add(getResources().getString(R.string.cabinet_aesthetic_type4));
        // A stored index of -1 leaves the spinner on its first entry, and goToCabinetConfirmation
        // then saves position 0, so an unset status becomes the first option once saved.
        setSpinnerContent(modelsItemsStatusEstetic, spinnerStatusEstetic, cabinet.getAestheticStatusIndex());

        spinnerStatusGeamuri = (Spinner) findViewById(R.id.spinner_status_geamuri);
        ArrayList<String> modelsItemsStatusGeamuri = new ArrayList<>();
        modelsItemsStatusGeamuri.add(getResources().getString(R.string.cabinet_windows_type1));
        modelsItemsStatusGeamuri.add(getResources().getString(R.string.cabinet_windows_type2));
        modelsItemsStatusGeamuri.add(getResources().getString(R.string.cabinet_windows_type3));
        setSpinnerContent(modelsItemsStatusGeamuri, spinnerStatusGeamuri, cabinet.getWindowsStatusIndex());

        spinnerStatusCapac = (Spinner) findViewById(R.id.spinner_status_capac);
        ArrayList<String> modelsItemsStatusCapac = new ArrayList<>();
        modelsItemsStatusCapac.add(getResources().getString(R.string.cabinet_topover_type_not_exists));
        modelsItemsStatusCapac.add(getResources().getString(R.string.cabinet_topover_type_exists));
        // Index 0 is the not-exists entry and index 1 the exists entry, because the list is built
        // in that order.
        setSpinnerContent(modelsItemsStatusCapac, spinnerStatusCapac, cabinet.getCoverStatusIndex());

        LinearLayout cabinetExists = (LinearLayout) findViewById(R.id.layout_prezenta_lada);
        existaRadioGroup = (RadioGroup) findViewById(R.id.radio_group_exista);
        existaRadioBtn = (RadioButton) findViewById(R.id.exista_radio_button);
        nuexistaRadioBtn = (RadioButton) findViewById(R.id.nuexista_radio_button);
        // When the option is hidden the cabinet counts as existing, so goToCabinetConfirmation
        // requires the new serie, usage, distribution, functionality and baskets.
        if (getResources().getBoolean(R.bool.hide_cabinet_existence_option)) {
            cabinetExists.setVisibility(View.GONE);
            existaRadioBtn.setChecked(true);
        } else {
            // If it is an edit mode, we have to set the checked state manually
            if (!isNewLada()) {
                // These calls run before the listener below is attached, so they open no
                // confirmation dialog.
                existaRadioBtn.setChecked(!cabinet.getNotExists());
                nuexistaRadioBtn.setChecked(cabinet.getNotExists());
            }
        }

        // Only a switch to not-exists reacts, by asking for confirmation; moving back to exists
        // needs none.
        existaRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId){
                    case R.id.nuexista_radio_button:
                        // We have to filter out programatic clicks
                        if (existaRadioBtn.getTag() != null) {
                            // displayInventoryContent sets this tag around its own setChecked
                            // calls, so loading a cabinet marked as not existing does not open the
                            // dialog.
                            if (existaRadioBtn.getTag().equals("ignore")) {
                                break;
                            }
                        }

                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(mContext);
                        }

                        String message = "";

                        // The dialog appears each time the user picks not-exists; answering no
                        // checks exists again, which fires this listener with the exists id and
                        // does nothing further.
                        builder.setTitle(getResources().getString(R.string.cabinet_not_exists_confirmation))
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming requires GPS to be on; when it is off,
                                        // statusCheck shows its settings dialog and this answer
                                        // does nothing more.
                                        if (!statusCheck()) {
                                            return;
                                        }

                                        existaRadioBtn.setChecked(false);
                                        nuexistaRadioBtn.setChecked(true);

                                        cabinet.setNotExists(true);
                                        // For an existing cabinet the report opens right away,
                                        // before goToCabinetConfirmation has copied the text
                                        // fields and spinners into the cabinet; cabinetInfo takes
                                        // its short branch for a not-existing cabinet, so it reads
                                        // no radio group. A new cabinet waits for the save button
                                        // instead.
                                        if (!isNewLada()) {
                                            Intent intent = new Intent(EditCabinetActivity.this, ReportActivity.class);
                                            intent.putExtra(ReportActivity.kClientInfo, clientInfo());
                                            intent.putExtra(ReportActivity.kPosInfo, posInfo());
                                            intent.putExtra(ReportActivity.kCabinetInfo, cabinetInfo());
                                            intent.putExtra(ReportActivity.kCabinetNotExist, nuexistaRadioBtn.isChecked());
                                            startActivityForResult(intent, 1);
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        existaRadioBtn.setChecked(true);
                                        nuexistaRadioBtn.setChecked(false);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        break;
                }
            }
        });

        basketsNumberTv = (EditText) findViewById(R.id.cosuri_status_edittext);
        listView = (ListView) findViewById(R.id.barcode_listview);

        serieVecheTv = (TextView) findViewById(R.id.serie_veche_textview);
        serieVecheEt = (EditText) findViewById(R.id.serie_veche_edittext);

        // If the new serie changed, also display the list of series
        serieNouaEt = (EditText) findViewById(R.id.serie_noua_edittext);
        // Typing in the new-serie field runs a server search for matching series, shown as a list
        // under the field.
        serieNouaEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //listener is triggered only if change is made by user
                if (getCurrentFocus() == serieNouaEt) {

                    // Don't refresh the list if the response was just chosen.
                    if (s.toString().equals(selectedBarCode)) {
                        return;
                    }
                    // An emptied field starts no search and leaves the previous suggestions as
                    // they are.
                    if (!s.toString().equals("")) {
                        getSeriesFromServer(s.toString());
                    }
                }
            }
        });

        btnScanOldSerie = (Button) findViewById(R.id.btn_scan_old_serie);
        // A resource flag can hide the old-serie scanner; the new-serie scanner has no such flag.
        btnScanOldSerie.setOnClickListener(view -> scan(true) );
        if (!getResources().getBoolean(R.bool.is_old_serie_scanable)) {
            btnScanOldSerie.setVisibility(View.GONE);
        }

        btnScanNewSerie = (Button) findViewById(R.id.btn_scan_new_serie);
        btnScanNewSerie.setOnClickListener(view -> scan(false) );

        spinnerModels = (Spinner) findViewById(R.id.spinner_models);
        // Spinner entries are the model names in list order, so spinner position i is models index
        // i.
        models = DefaultsHelper.getCachedModels();
        ArrayList<String> modelsString = new ArrayList<>();
        for (int j = 0; j < models.size(); j++) {
            modelsString.add(models.get(j).getName());
        }
        spinnerModels.setAdapter(new ArrayAdapter<>(mContext, R.layout.models_item_list, modelsString));
        if (!getResources().getBoolean(R.bool.is_model_selectable)) {
            spinnerModels.setEnabled(false);
        }
        // The button label reads change or add depending on whether the cabinet already names an
        // image.
        changeCabinetImageBtn.setText(getResources().getString(cabinet.getCabinetImageName() != null && !cabinet.getCabinetImageName().isEmpty() ? R.string.button_change_image : R.string.button_add_image));
        changeSerieImageBtn.setText(getResources().getString(cabinet.getSerieImageName() != null && !cabinet.getSerieImageName().isEmpty() ? R.string.button_change_image : R.string.button_add_image));

        // Created once and shown by confirmCabinet while the upload runs; the user cannot dismiss
        // it, so both upload listeners dismiss it themselves.
        progress = new ProgressDialog(this);
        progress.setTitle(R.string.please_wait);
        progress.setCancelable(false);

        // -------------------------------
        //
        // If this is not a new lada --> populate all the fields
        //
        // -------------------------------
        if(!isNewLada()) {
            displayInventoryContent();
        }
    }

    /**
     * Clears the stored scanned code whenever the activity leaves the foreground, including when
     * the scanner opens, so onResume acts only on a code stored while this activity was paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DefaultsHelper.saveScannedCode("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ah, we have something!
        if (!DefaultsHelper.getScannedCode().isEmpty()) {
            // The scanner is started with startActivity, not for a result, so its code arrives
            // through DefaultsHelper and is routed by scanOldSerie.
            setScanText(DefaultsHelper.getScannedCode());
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * An old serie is written straight into its field; a new serie goes through
     * checkSerieOnServer, which writes the field and the cabinet's serie data.
     */
    private void setScanText(String result) {
        if (scanOldSerie) {
            serieVecheEt.setText(result);
        } else {
            checkSerieOnServer(result);
        }
    }

    /**
     * Example: a caller passing position 3 gets edit mode; one passing no position gets the
     * default -1 and add mode.
     */
    public Boolean isNewLada() {
        return cabinetPosition == -1;
    }

    /**
     * Loads the stored cabinet into the form; each photo comes from the local file when it exists,
     * scaled to 800 pixels wide, otherwise from the server through Picasso.
     */
    public void displayInventoryContent() {
        int newWidth = 800;

        //-- if an image exists in the cached directory, display it
        File imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cabinet.getCabinetImageName() + ".jpg");
        if (imageFile.exists()) {
            Uri imageUri = Uri.fromFile(imageFile);
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                        InventoryApplication.getInstance().getContentResolver(), imageUri);
                // Keeps the aspect ratio with integer math, multiplying before dividing. Example:
                // a 3000 x 4000 photo becomes 800 x (4000 * 800 / 3000) = 800 x 1066.
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, bitmap.getHeight() * newWidth / bitmap.getWidth(), true);
                cabinetImageView.setImageDrawable(null);
                cabinetImageView.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // confirmCabinet deletes local files after a successful upload, so cabinets already
            // sent load their photos from this server path.
            String imageUrl = BEHandler.getInstance().photosUrl + cabinet.getIdFolder() + "/" + cabinet.getId() + "/" + cabinet.getCabinetImageName() + ".jpg";
            Picasso.get().load(imageUrl).into(cabinetImageView);
            cabinetImageView.setVisibility(View.VISIBLE);
        }

        //-- if an image exists in the cached directory, display it
        File serieImageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cabinet.getSerieImageName() + ".jpg");
        if (serieImageFile.exists()) {
            Uri imageUri = Uri.fromFile(serieImageFile);
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                        InventoryApplication.getInstance().getContentResolver(), imageUri);
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, bitmap.getHeight() * newWidth / bitmap.getWidth(), true);
                serieImageView.setImageDrawable(null);
                serieImageView.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            String imageSerieUrl = BEHandler.getInstance().photosUrl + cabinet.getIdFolder() + "/" + cabinet.getId() + "/" + cabinet.getSerieImageName() + ".jpg";
            Picasso.get().load(imageSerieUrl).into(serieImageView);
            serieImageView.setVisibility(View.VISIBLE);
        }

        // For an existing cabinet the title shows the model name, replacing the new-cabinet text
        // set in onCreate.
        titleLadaTv.setText(cabinet.getModelString());

        // Observatii field
        observatiiEt.setText(cabinet.getObservatii(), TextView.BufferType.EDITABLE);
        serieVecheEt.setText(cabinet.getSerieVeche(), TextView.BufferType.EDITABLE);

        responsibleTv.setText(DefaultsHelper.getResponsabil(), TextView.BufferType.EDITABLE);
        basketsNumberTv.setText(cabinet.getBasketsNumber(), TextView.BufferType.EDITABLE);

        // Initialize the observation label
        observatiiTv.setText(String.format(getResources().getString(R.string.cabinet_notes), cabinet.getObservatii().length()));

        // Serie Noua
        if (cabinet.getSerieNouaID() == 0) {
            // A serie id of 0 means no new serie, so the field stays empty and
            // goToCabinetConfirmation will ask for one when the cabinet exists.
            serieNouaEt.setText("", TextView.BufferType.EDITABLE);
        } else {
            serieNouaEt.setText(cabinet.getSerieNouaString(), TextView.BufferType.EDITABLE);
        }

        // Update the spinner
        updateModelOnSpinner();

        // Tip utilizare
        if (cabinet.getUsageIndex() == 0) {
            // Any usage index other than 0, including -1, checks the second button, whose listener
            // then stores 1 in the cabinet.
            usageRadioBtn1.setChecked(true);
        } else {
            usageRadioBtn2.setChecked(true);
        }

        // Segment distributie
        if (cabinet.getDistributionIndex() == 0) {
            distributionRadioBtn1.setChecked(true);
        } else {
            distributionRadioBtn2.setChecked(true);
        }

        if (cabinet.getFonctionalityIndex() == 0) {
            fonctionalityRadioBtn1.setChecked(true);
        } else if (cabinet.getFonctionalityIndex() == 1) {
            fonctionalityRadioBtn2.setChecked(true);
        } else if (cabinet.getFonctionalityIndex() == 2) {
            fonctionalityRadioBtn3.setChecked(true);
        } else{
            // Any index other than 0, 1 or 2, including -1, checks the fourth button, and its
            // listener stores 3.
            fonctionalityRadioBtn4.setChecked(true);
        }

        // The tag is set before and cleared after these calls, so the existence listener skips the
        // dialog only for this programmatic change and not for later user clicks.
        existaRadioBtn.setTag("ignore");
        existaRadioBtn.setChecked(!cabinet.getNotExists());
        nuexistaRadioBtn.setChecked(cabinet.getNotExists());
        existaRadioBtn.setTag(null);
    }

    /**
     * An index of -1 skips setSelection, leaving the adapter's first item selected.
     */
    public void setSpinnerContent(ArrayList<String> modelsItems, Spinner spinner, int index) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.status_item_list, modelsItems);
        spinner.setAdapter(adapter);
        if (index != -1) {
            spinner.setSelection(index);
        }
    }

    /**
     * Asks the server for series matching the typed text and shows them as suggestions; with no
     * network it only shows a toast and keeps the current list.
     */
    public void getSeriesFromServer(String s) {
        if (!BEHandler.getInstance().isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();
        // A new cabinet searches with id 0; an existing one sends its own id.
        Integer cabinetID = 0;
        if (!isNewLada()) {
            cabinetID = cabinet.getId();
        }
        BERequest request = BEHandler.getInstance().searchBarCodeOnServer(cabinetID, s, response -> {
            if (response == null) {
                return;
            }
            try {
                JSONObject jsonResponse = new JSONObject(String.valueOf(response));

                // optString returns an empty string for a missing key, so any non-empty error text
                // counts as failure and clears the suggestions.
                String error = jsonResponse.optString("error");
                if (error != "") {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    barCodesArray.clear();
                    displaySearchResults(barCodesArray);
                    return;
                }

                // A reply with no data array also clears and hides the list.
                JSONArray jsonData = jsonResponse.optJSONArray("data");
                if (jsonData == null) {
                    barCodesArray.clear();
                    displaySearchResults(barCodesArray);
                } else {
                    // Cleared only when an answer arrives, so the shown list never changes under
                    // its adapter, and a later answer replaces an earlier one.
                    barCodesArray.clear();
                    for (int i=0; i<jsonData.length(); i++) {
                        barCodesArray.add(jsonData.optString(i));
                    }
                    displaySearchResults(barCodesArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Toast.makeText(getApplicationContext(), "Local error: " + error, Toast.LENGTH_SHORT).show());

        queue.add(request);
    }

    /**
     * Validates a scanned or picked new serie on the server; on success the field and the
     * cabinet's serie string, id and, when given, model are updated from the reply.
     */
    public void checkSerieOnServer(final String s) {
        if (!BEHandler.getInstance().isNetworkAvailable()) {
            // Offline, the scanned text is stored as the serie string without a server check,
            // while the serie id and model keep their previous values.
            Toast.makeText(getApplicationContext(), "No internet, the serie will be checked later", Toast.LENGTH_SHORT).show();
            serieNouaEt.setText(s);
            cabinet.setSerieNouaString(s);
            return;
        }

        RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();
        BERequest request = BEHandler.getInstance().checkBarCodeOnServer(s, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                if (response == null) {
                    return;
                }
                try {
                    JSONObject jsonResponse = new JSONObject(String.valueOf(response));

                    // An error reply only shows its text; the field and cabinet are left
                    // unchanged.
                    String error = jsonResponse.optString("error");
                    if (error != "") {
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String success = jsonResponse.optString("success");
                    if(success != "") {
                        serieNouaEt.setText(s);
                        String serieNouaString = jsonResponse.optString("serieNouaString");
                        cabinet.setSerieNouaString(serieNouaString);
                        // optInt gives 0 for a missing key, the value displayInventoryContent
                        // treats as no new serie.
                        int serieNouaID = jsonResponse.optInt("serieNouaID");
                        cabinet.setSerieNouaID(serieNouaID);
                        // The reply's model replaces the cabinet's model and moves the spinner to
                        // it, so goToCabinetConfirmation later saves this model unless the user
                        // changes the spinner.
                        JSONObject jsonModel = jsonResponse.optJSONObject("model");
                        if (jsonModel != null) {
                            Model model = new Model(jsonModel);
                            cabinet.setModelID(model.getId());
                            cabinet.setModelString(model.getName());
                            updateModelOnSpinner();
                        }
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
                // This method shows no progress dialog; calling dismiss on a dialog that is not
                // showing has no effect.
                progress.dismiss();
                Toast.makeText(getApplicationContext(), "Local error: " + error, Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);
    }

    /**
     * Stores the target field first, so the choice is known when the code comes back in onResume;
     * without camera permission it only requests it, and the user must press scan again.
     */
    public void scan(Boolean oldSerie) {
        scanOldSerie = oldSerie;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    232);
            return;
        }
        Intent intent = new Intent(this, BarcodeScanningActivity.class);
        startActivity(intent);
    }

    /**
     * Hides the list for an empty result; otherwise it builds a new adapter and wires click and
     * touch handling on every call.
     */
    public void displaySearchResults(ArrayList<String> barCodesArray) {
        if (barCodesArray.size() == 0) {
            listView.setVisibility(View.GONE);
            return;
        }
        listView.setVisibility(View.VISIBLE);
        ArrayAdapter<String> setListAdapter  = new ArrayAdapter<>(this, R.layout.series_item_list, barCodesArray);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Must be set before setText, because the text watcher compares against it to
                // avoid querying the server again. The pick goes to the cabinet as a scanned new
                // serie does: checkSerieOnServer fills its serie string, serie id and model.
                selectedBarCode = barCodesArray.get(position);
                serieNouaEt.setText(selectedBarCode);
                listView.setVisibility(View.GONE);
                checkSerieOnServer(selectedBarCode);
            }
        });
        listView.setOnTouchListener((v, event) -> {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // Disallow ScrollView to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    // Allow ScrollView to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }

            // Handle ListView touch events.
            v.onTouchEvent(event);
            // Returning true after v.onTouchEvent keeps each event with the list, whose own
            // handling still delivers item clicks.
            return true;
        });
        listView.setAdapter(setListAdapter);
    }

    /**
     * Moves the spinner to the first model whose id equals the cabinet's model id; with no match
     * the selection stays where it was.
     */
    public void updateModelOnSpinner() {
        for (int i = 0; i < models.size(); i++) {
            if (models.get(i).getId() == cabinet.getModelID()) {
                spinnerModels.setSelection(i);
                break;
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows its warning and stops. Example:
     * with neither existence button checked and an empty new serie, the serie warning appears
     * before the existence warning.
     */
    public void goToCabinetConfirmation() {
        // Rejects a selected model whose name is empty.
        if(spinnerModels.getSelectedItem().toString().equals("")){
            Toast.makeText(this, getResources().getString(R.string.warning_cabinet_type), Toast.LENGTH_LONG).show();
            return;
        }

        // With mandatory pictures, both image views must hold a drawable, whether from a local
        // file, from Picasso or from a new capture.
        if (getResources().getBoolean(R.bool.mandatory_pictures)) {
            if (cabinetImageView.getDrawable() == null || serieImageView.getDrawable() == null) {
                Toast.makeText(this, getResources().getString(R.string.warning_pictures), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The new serie is required unless not-exists is checked.
        if (((!existaRadioBtn.isChecked() && !nuexistaRadioBtn.isChecked()) || existaRadioBtn.isChecked()) && serieNouaEt.getText().toString().equals("")){
            Toast.makeText(this, getResources().getString(R.string.warning_serie_unilever), Toast.LENGTH_LONG).show();
            return;
        }

        if (!existaRadioBtn.isChecked() && !nuexistaRadioBtn.isChecked()) {
            Toast.makeText(this, getResources().getString(R.string.warning_cabinet_exists), Toast.LENGTH_LONG).show();
            return;
        }

        // Usage, distribution, functionality and baskets are required only for an existing
        // cabinet; one marked as not existing needs just the model, the photos when mandatory, and
        // GPS.
        if(existaRadioBtn.isChecked()) {
            if (cabinet.getUsageIndex() == -1) {
                Toast.makeText(this, getResources().getString(R.string.warning_cabinet_usage), Toast.LENGTH_LONG).show();
                return;
            }
            if (cabinet.getDistributionIndex() == -1) {
                Toast.makeText(this, getResources().getString(R.string.warning_cabinet_distribution), Toast.LENGTH_LONG).show();
                return;
            }
            if (cabinet.getFonctionalityIndex() == -1) {
                Toast.makeText(this, getResources().getString(R.string.warning_cabinet_fonctionality), Toast.LENGTH_LONG).show();
                return;
            }
            if (basketsNumberTv.getText().toString().equals("")) {
                Toast.makeText(this, getResources().getString(R.string.warning_cabinet_baskets), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // GPS must be on before the report opens; when it is off the user gets the settings dialog
        // and must press save again.
        if (!statusCheck()) {
            return;
        }

        // Text fields and spinners reach the cabinet only here, after validation, so the report
        // and confirmCabinet see what the user entered.
        cabinet.setPosID(pos.getId());
        cabinet.setModelString(spinnerModels.getSelectedItem().toString());
        // ArrayAdapter item ids equal positions, so the selected id indexes models directly.
        // Example: the third spinner entry has id 2 and maps to models.get(2).
        cabinet.setModelID(models.get((int) spinnerModels.getSelectedItemId()).getId());
        cabinet.setSerieVeche(serieVecheEt.getText().toString());
        cabinet.setResponsabilScanare(responsibleTv.getText().toString());
        // Spinner positions become the stored status indexes, matching the order the lists were
        // built in onCreate.
        cabinet.setAestheticStatusForIndex(spinnerStatusEstetic.getSelectedItemPosition());
        cabinet.setWindowsStatusForIndex(spinnerStatusGeamuri.getSelectedItemPosition());
        cabinet.setCoverStatusForIndex(spinnerStatusCapac.getSelectedItemPosition());
        cabinet.setBasketsNumber(basketsNumberTv.getText().toString());
        cabinet.setObservatii(observatiiEt.getText().toString());
        cabinet.setNotExists(nuexistaRadioBtn.isChecked());

        // The confirmed result comes back to onActivityResult under request code 1, where
        // confirmCabinet does the saving.
        Intent intent = new Intent(this, ReportActivity.class);
        intent.putExtra(ReportActivity.kClientInfo, clientInfo());
        intent.putExtra(ReportActivity.kPosInfo, posInfo());
        intent.putExtra(ReportActivity.kCabinetInfo, cabinetInfo());
        intent.putExtra(ReportActivity.kCabinetNotExist, nuexistaRadioBtn.isChecked());
        startActivityForResult(intent, 1);
    }

    /**
     * Builds the client block of the report: name, then address and locality when not empty, the
     * district, and registry and tax numbers on their own lines when present. Example: name A,
     * address B and an empty locality give the client headline with A - B, then the region and
     * district.
     */
    public String clientInfo() {
        String clientInfo = getResources().getString(R.string.client_headline) + " " + client.getName();

        if (!client.getAdresa().isEmpty()) {
            clientInfo += " - " + client.getAdresa();
        }

        if (!client.getLocalitate().isEmpty()) {
            clientInfo += ", " + client.getLocalitate();
        }

        // The district comes from the saved district index in DefaultsHelper, not from the client,
        // so reports name the same region until that setting changes.
        String district = getResources().getStringArray(R.array.districtsFull)[DefaultsHelper.getDistrictIndex()];
        clientInfo += ", " + getResources().getString(R.string.entity_region) + " " + district;

        if (!client.getNumarRegistru().isEmpty()) {
            clientInfo += "\n" + getResources().getString(R.string.client_jreg) + " " + client.getNumarRegistru();
        }

        if (!client.getCodFiscal().isEmpty()) {
            clientInfo += "\n" + getResources().getString(R.string.client_tax_number) + " " + client.getCodFiscal();
        }

        return clientInfo;
    }

    /**
     * Builds the point-of-sale block: name, then address, city and county joined by commas, and
     * the distribution channel on a new line, leaving out empty parts.
     */
    public String posInfo() {
        String posInfo = getResources().getString(R.string.pos_headline) + " " + pos.getNume();

        if (!pos.getAdresa().isEmpty()) {
            posInfo += "\n" + getResources().getString(R.string.entity_address) + " " + pos.getAdresa();
        }

        if (!pos.getOras().isEmpty()) {
            posInfo += ", " + pos.getOras();
        }

        if (!pos.getJudet().isEmpty()) {
            posInfo += ", " + pos.getJudet();
        }

        if (!pos.getCanalDistributie().isEmpty()) {
            posInfo += "\n" + getResources().getString(R.string.pos_distribution_channel) + " " + pos.getCanalDistributie();
        }

        return posInfo;
    }

    /**
     * A cabinet marked as not existing lists only the model, old serie and responsible person;
     * otherwise the new serie and each status follow, read from the checked radio buttons and
     * spinners, so that branch needs a checked button in each of the three radio groups.
     */
    public String cabinetInfo() {
        String cabinetInfo = getResources().getString(R.string.report_cabinet_headline);

        cabinetInfo += "\n" + getResources().getString(R.string.cabinet_type_label) + " " + cabinet.getModelString();

        if (!cabinet.getSerieVeche().isEmpty()) {
            cabinetInfo += "\n" + getResources().getString(R.string.cabinet_serie_betty_label) + " " + cabinet.getSerieVeche();
        }
        if (cabinet.getNotExists()) {
            cabinetInfo += "\n" + getResources().getString(R.string.cabinet_responsabil) + " " + cabinet.getResponsabilScanare();
        } else {
            cabinetInfo += "\n" + getResources().getString(R.string.cabinet_serie_unilever_label) + " " + cabinet.getSerieNouaString();
            cabinetInfo += "\n" + getResources().getString(R.string.cabinet_usage_headline) + " " + ((RadioButton) findViewById(usageRadioGroup.getCheckedRadioButtonId())).getText();
            cabinetInfo += "\n" + getResources().getString(R.string.cabinet_distribution_headline) + " " + ((RadioButton) findViewById(distributionRadioGroup.getCheckedRadioButtonId())).getText();
            cabinetInfo += "\n" + getResources().getString(R.string.cabinet_fonctionality_headline) + " " + ((RadioButton) findViewById(fonctionalityRadioGroup.getCheckedRadioButtonId())).getText();
            cabinetInfo += "\n" + getResources().getString(R.string.cabinet_aesthetic_headline) + " " + spinnerStatusEstetic.getSelectedItem().toString();
            cabinetInfo += "\n" + getResources().getString(R.string.cabinet_windows_headline) + " " + spinnerStatusGeamuri.getSelectedItem().toString();
            cabinetInfo += "\n" + getResources().getString(R.string.cabinet_topover_headline) + " " + spinnerStatusCapac.getSelectedItem().toString();
            cabinetInfo += "\n" + getResources().getString(R.string.cabinet_baskets_headline) + " " + cabinet.getBasketsNumber();
            cabinetInfo += "\n\n" + getResources().getString(R.string.cabinet_responsabil) + " " + cabinet.getResponsabilScanare();
        }

        return cabinetInfo;
    }

    /**
     * Only the GPS provider counts, so network location alone is not enough; when it is off the
     * settings dialog is shown and false is returned at once, without waiting for the user.
     */
    public boolean statusCheck() {
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            buildAlertMessageNoGps();
            return false;
        }

        return true;
    }

    /**
     * The dialog cannot be dismissed by tapping outside; its positive button opens the system
     * location settings, and the caller has to be triggered again afterwards.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.location_activation_advice))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.location_activation_buton), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
                    }
                })
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Handles both uses of request code 1: a confirmed report triggers confirmCabinet, and any
     * other OK result is taken as a finished capture for whichever photo flag is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==1){
            if(resultCode== RESULT_OK){

                // data can be null for a camera result, and only the report sets the confirmation
                // extra, so this test separates the two.
                if (data != null && data.getBooleanExtra(ReportActivity.kReportConfirmed, false)) {
                    confirmCabinet();
                    return;
                }

                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                bmpFactoryOptions.inJustDecodeBounds = false;

                // The new photo is read from the timestamp-named file the camera wrote, and its
                // name is stored in the cabinet so the upload and later views refer to that file.
                try {
                    // Cabinet Picture
                    if (isChangingCabinetImage) {
                        cabinetImageView.setImageDrawable(null);
                        cabinetImageView.setImageBitmap(PhotoHelper.getLocalBitmap(temporaryCabinetImageName));
                        changeCabinetImageBtn.setText("Schimbare");
                        cabinet.setCabinetImageName(temporaryCabinetImageName);
                        temporaryCabinetImageName = null;
                        isChangingCabinetImage = false;

                    // Serie Picture
                    } else if(isChangingSerieImage) {
                        serieImageView.setImageDrawable(null);
                        serieImageView.setImageBitmap(PhotoHelper.getLocalBitmap(temporarySerieImageName));
                        changeSerieImageBtn.setText("Schimbare");
                        cabinet.setSerieImageName(temporarySerieImageName);
                        temporarySerieImageName = null;
                        isChangingSerieImage = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reset for any result code, so a cancelled or failed capture cannot make a later
            // result be taken as a photo.
            isChangingCabinetImage = false;
            isChangingSerieImage = false;
        }
    }

    /**
     * Offline, or once the backend could not be reached, the cabinet is kept locally and the
     * activity returns at once. Online, it is sent, and the result is set only on a "success"
     * reply.
     */
    public void confirmCabinet() {
        if (backendUnreachable || !BEHandler.getInstance().isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), "Nu aveti internet, lada a fost salvata offline", Toast.LENGTH_SHORT).show();

            // Save offline
            if (isNewLada()) {
                // A new cabinet is appended to the offline store.
                InventoryApplication.getInstance().addCabinetOffline(cabinet);
            } else {
                // An edited cabinet is flagged local only and overwrites its entry at
                // cabinetOfflinePosition, then the offline store is written to user defaults.
                cabinet.isLocalOnly = true;
                InventoryApplication.getInstance().saveCabinetOffline(cabinet, cabinetOfflinePosition, true);
                InventoryApplication.getInstance().saveCabinetsOfflineUserDefaults();
            }

            // The caller receives the cabinet and its list position, which is -1 for a new
            // cabinet.
            Intent i = new Intent();
            i.putExtra(CabinetsActivity.kSelectedCabinet, cabinet);
            i.putExtra(CabinetsActivity.kCabinetListPosition, cabinetPosition);
            setResult(RESULT_OK, i);
            finish();
            return;
        }

        // Shown before the request is queued, and dismissed first thing in both response
        // listeners.
        progress.show();

        // The background task only builds and queues the request; Volley delivers the listeners
        // below on the main thread, where the toasts and finish run.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run(){
                RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();
                // The cabinet is sent as the JSON built by its getJson method.
                BERequest request = BEHandler.getInstance().updateAllInfo(cabinet.getJson(), new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        progress.dismiss();

                        // A null reply leaves the activity open with no message, so the user can
                        // press save again.
                        if (response == null) {
                            return;
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(String.valueOf(response));

                            // An error reply keeps the activity open and the local photos in
                            // place.
                            String error = jsonResponse.optString("error");
                            if (error != "") {
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            String success = jsonResponse.optString("success");

                            // Success marks the cabinet as no longer local only and returns it;
                            // finish does not stop this method, so the photo files are still
                            // deleted after it.
                            if(success!=""){
                                Toast.makeText(getApplicationContext(), success, Toast.LENGTH_SHORT).show();
                                cabinet.isLocalOnly = false;
                                Intent i = new Intent();
                                i.putExtra(CabinetsActivity.kSelectedCabinet, cabinet);
                                i.putExtra(CabinetsActivity.kCabinetListPosition, cabinetPosition);
                                setResult(RESULT_OK, i);
                                finish();

                                // Delete images after successful upload to server
                                File cabinetImageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cabinet.getCabinetImageName() + ".jpg");
                                cabinetImageFile.delete();

                                File serieImageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cabinet.getSerieImageName() + ".jpg");
                                serieImageFile.delete();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        Toast.makeText(getApplicationContext(), "Local error: " + error, Toast.LENGTH_SHORT).show();
                        // On a network error the cabinet is kept offline, as without internet, and
                        // the application's timer uploads it later.
                        backendUnreachable = true;
                        // With backendUnreachable now true this call takes the offline branch, so
                        // the retry happens once and cannot loop.
                        confirmCabinet();
                    }
                });
                queue.add(request);
            }
        });
    }
}
