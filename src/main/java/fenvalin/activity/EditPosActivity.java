/*
 * Runs a form for adding or editing a point of sale (Pos) for a client and sends it to the
 * backend. The Intent's list position picks the mode: -1, which is also the default when the extra
 * is absent, means add, and any other value means edit, pre-filled from the Pos passed in. Save
 * first shows a confirmation dialog listing every field. Only after Yes does savePosInfo build a
 * JSON object and queue a BEHandler request on the shared Volley queue. A success reply returns
 * the server's Pos and the unchanged list position with RESULT_OK and closes the screen.
 */
package fenvalin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.R;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Client;
import fenvalin.model.Pos;
import fenvalin.server.BEHandler;
import fenvalin.server.BERequest;

public class EditPosActivity extends AppCompatActivity {

    ActionBar actionBar;
    EditText posNume, posAdresa, posOras, posJudet, posPersContact, posTelefon;
    /**
     * Filled in onCreate with the six editable fields in layout order; codUnic is not added to it.
     */
    ArrayList<EditText> myEditTextList = new ArrayList<EditText>();
    Button posCancelBtn, posSaveBtn, generateCod;
    ProgressDialog progress;
    EditText codUnic;
    /**
     * Pool that random() draws from, so generated unique codes contain digits only.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789";
    RadioButton diRadioBtn, ddRadioBtn, psRadioBtn, ikaRadioBtn;
    RadioGroup radioGroup;

    Pos pos;
    /**
     * -1 means a new Pos is being added, checked by isNewPos; it is passed back unchanged in the
     * result Intent.
     */
    Integer posListPosition;
    Client client;

    /**
     * The save click and dialog listeners are anonymous classes whose own this is the listener, so
     * the dialog builder uses this field as its Context.
     */
    Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_pos);

        // Portrait is locked only on versions before Android 8.0 (O); newer versions keep the
        // orientation the system chooses.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        actionBar = getSupportActionBar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }

        // Keeps the soft keyboard closed when the form opens, even though the first field may take
        // focus.
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        posNume = (EditText)findViewById(R.id.pos_nume);
        myEditTextList.add(posNume);
        posAdresa = (EditText) findViewById(R.id.pos_adresa);
        myEditTextList.add(posAdresa);
        posOras = (EditText) findViewById(R.id.pos_oras);
        myEditTextList.add(posOras);
        posJudet = (EditText) findViewById(R.id.pos_judet);
        myEditTextList.add(posJudet);
        posPersContact = (EditText) findViewById(R.id.pos_persoana_contact);
        myEditTextList.add(posPersContact);
        posTelefon = (EditText) findViewById(R.id.pos_telefon);
        myEditTextList.add(posTelefon);
        codUnic = (EditText) findViewById(R.id.cod_unic);

        diRadioBtn = (RadioButton) findViewById(R.id.di_radio_button);
        ddRadioBtn = (RadioButton) findViewById(R.id.dd_radio_button);
        psRadioBtn = (RadioButton) findViewById(R.id.ps_radio_button);
        ikaRadioBtn = (RadioButton) findViewById(R.id.ika_radio_button);

        radioGroup = (RadioGroup) findViewById(R.id.radio_group);

        generateCod = (Button)findViewById(R.id.generate_cod);

        generateCod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces any existing code with six random digits, for example "042917"; leading
                // zeros survive because the value stays a string.
                codUnic.setText(random(), TextView.BufferType.EDITABLE);
            }
        });

        Intent i = getIntent();

        // client is read only when adding (for clientID) and pos is dereferenced only when
        // editing, so each extra is needed in just one mode.
        client = (Client) i.getSerializableExtra(ClientsActivity.kSelectedClient);
        pos = (Pos) i.getSerializableExtra(PosesActivity.kSelectedPos);
        // getIntExtra returns the default -1 when the extra is missing, so a launch without a
        // position opens in add mode.
        posListPosition = i.getIntExtra(PosesActivity.kPosListPosition, -1);

        //default judet name
        String[] judetArrayNames = getResources().getStringArray(R.array.districtsFull);
        // The displayed name comes from the full-name array at the saved district index.
        // savePosInfo sends the entry at the same index from the separate districts array, not
        // this field's text.
        String selectedDistrictName = judetArrayNames[DefaultsHelper.getDistrictIndex()];

        // Set in both modes and never overwritten from pos, so editing also shows the current
        // default district.
        posJudet.setText(selectedDistrictName);

        if (posListPosition == -1) {
            actionBar.setTitle(R.string.title_add_pos);
        }
        else {
            actionBar.setTitle(this.getResources().getString(R.string.title_edit_pos) + pos.getNume());

            posNume.setText(pos.getNume(), TextView.BufferType.EDITABLE);
            posAdresa.setText(pos.getAdresa(), TextView.BufferType.EDITABLE);
            posOras.setText(pos.getOras(), TextView.BufferType.EDITABLE);

            codUnic.setText(pos.getCodUnic(), TextView.BufferType.EDITABLE);

            posPersContact.setText(pos.getPersoanaContact(), TextView.BufferType.EDITABLE);
            posTelefon.setText(pos.getTelefon(), TextView.BufferType.EDITABLE);

            // Maps the stored channel code to its radio button. An unrecognised code leaves none
            // checked, and stringForCanalDistributie then yields "".
            if (pos.getCanalDistributie().equals("DI")) {
                diRadioBtn.setChecked(true);
            }
            else if (pos.getCanalDistributie().equals("DD")) {
                ddRadioBtn.setChecked(true);
            }
            else if (pos.getCanalDistributie().equals("PS")) {
                psRadioBtn.setChecked(true);
            }
            else if (pos.getCanalDistributie().equals("IKA")) {
                ikaRadioBtn.setChecked(true);
            }
        }

        posCancelBtn = (Button) findViewById(R.id.pos_cancel_button);
        posCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back to list
                finish();
            }
        });

        posSaveBtn = (Button)findViewById(R.id.pos_save_button);
        posSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialogBuilder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                }
                else {
                    alertDialogBuilder = new AlertDialog.Builder(mContext);
                }

                // Built from the fields' current text, so the dialog shows exactly what the user
                // is about to confirm; the region line shows the displayed district name.
                String messageString = getResources().getText(R.string.entity_name) + " " + posNume.getText();
                messageString += "\n" + getResources().getText(R.string.entity_address) + " " + posAdresa.getText();
                messageString += "\n" + getResources().getText(R.string.entity_city) + " " + posOras.getText();
                messageString += "\n" + getResources().getText(R.string.entity_region) + " " + posJudet.getText();
                messageString += "\n" + getResources().getText(R.string.pos_contact_person) + " " + posPersContact.getText();
                messageString += "\n" + getResources().getText(R.string.entity_phone) + " " + posTelefon.getText();
                messageString += "\n" + getResources().getText(R.string.pos_distribution_channel) + " " + stringForCanalDistributie();
                messageString += "\n" + getResources().getText(R.string.pos_unique_code) + " " + codUnic.getText();

                alertDialogBuilder.setTitle(R.string.save_confirmation_title)
                                   .setMessage(messageString)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Only the positive button saves; the negative button
                                            // just lets the dialog close with the form unchanged.
                                            EditPosActivity.this.savePosInfo();
                                        }
                                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
            }
        });

        // Shown by savePosInfo and dismissed in both Volley callbacks. It is not cancelable, so
        // the user cannot close it before a reply or error arrives.
        progress = new ProgressDialog(this);
        progress.setTitle(R.string.please_wait);
        progress.setCancelable(false);

        // The isTablet resource flag decides whether the larger text sizes below are applied.
        Boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            updateTabletTextSize();
        }
    }

    /**
     * Enlarges the editable fields to 30 and their labels and radio buttons to 20;
     * setTextSize(float) treats these as scaled pixels, so user font scaling still applies.
     */
    void updateTabletTextSize() {

        posNume.setTextSize(30);
        posAdresa.setTextSize(30);
        posOras.setTextSize(30);
        codUnic.setTextSize(30);
        posPersContact.setTextSize(30);
        posTelefon.setTextSize(30);
        posJudet.setTextSize(30);

        TextView labelNume = (TextView)findViewById(R.id.label_nume);
        labelNume.setTextSize(20);
        TextView labelAdresa = (TextView)findViewById(R.id.label_adresa);
        labelAdresa.setTextSize(20);
        TextView labelOras = (TextView)findViewById(R.id.label_oras);
        labelOras.setTextSize(20);
        TextView labelJudet = (TextView)findViewById(R.id.label_judet);
        labelJudet.setTextSize(20);
        TextView labelPersContact = (TextView)findViewById(R.id.label_persoana_contact);
        labelPersContact.setTextSize(20);
        TextView labelTelefon = (TextView)findViewById(R.id.label_telefon);
        labelTelefon.setTextSize(20);
        TextView labelCanal = (TextView)findViewById(R.id.label_canal_distributie);
        labelCanal.setTextSize(20);
        TextView labelCod = (TextView)findViewById(R.id.label_cod_unic);
        labelCod.setTextSize(20);

        diRadioBtn.setTextSize(20);
        ddRadioBtn.setTextSize(20);
        psRadioBtn.setTextSize(20);
        ikaRadioBtn.setTextSize(20);
    }

    public Boolean isNewPos() {
        return posListPosition == -1;
    }


    /**
     * Validates connectivity, serialises the form, and sends it. The reply decides whether the
     * screen closes with a result or stays open showing an error.
     */
    public void savePosInfo() {

        // Returns before the progress dialog is shown, so being offline leaves the form usable
        // with only a toast.
        if (!BEHandler.getInstance().isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsObject = new JSONObject();

        try {
            // A new Pos is sent with id "0"; an edited one keeps its existing id.
            jsObject.put("id", isNewPos() ? "0" : pos.getId());
            jsObject.put("userID", DefaultsHelper.getUserId());
            // When adding, the owning client comes from the Intent's client; when editing, it
            // comes from the Pos itself.
            jsObject.put("clientID", isNewPos() ? client.getId() : pos.getClientID());
            jsObject.put("nume", posNume.getText());
            jsObject.put("adresa", posAdresa.getText());
            jsObject.put("oras", posOras.getText());
            // The district sent is looked up by the saved index, so edits typed into the judet
            // field are not part of the request.
            String[] judetArrayNames = getResources().getStringArray(R.array.districts);
            String selectedDistrictName = judetArrayNames[DefaultsHelper.getDistrictIndex()];
            jsObject.put("judet", selectedDistrictName);
            jsObject.put("canalDistributie", stringForCanalDistributie());
            jsObject.put("codUnic", codUnic.getText());
            jsObject.put("persoanaContact", posPersContact.getText());
            jsObject.put("telefon", posTelefon.getText());

        } catch (JSONException e) {
            // A failure here is only logged, and the request still goes out with whatever keys
            // were already put.
            e.printStackTrace();
        }

        progress.show();
        RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();

        BERequest updatePosInfoRequest = BEHandler.getInstance().updatePosInfo(jsObject, new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                // Dismissed before the null check so the blocking dialog never stays up, even on
                // an empty response.
                progress.dismiss();

                if (response == null) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(response));

                    String error = jsonObject.optString("error");
                    // A non-empty "error" takes precedence: the message is shown and the form
                    // stays open for correction.
                    if (!error.isEmpty()) {
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String success = jsonObject.optString("success");

                    // Only a non-empty "success" closes the screen. A reply with neither key
                    // dismisses the progress dialog and leaves the form as it was.
                    if (!success.isEmpty()) {
                        Toast.makeText(getApplicationContext(), success, Toast.LENGTH_SHORT).show();

                        JSONArray dataArray = jsonObject.optJSONArray("data");
                        // Rebuilds pos from the first element of "data". The Pos constructor is
                        // what can throw the ParseException caught below.
                        pos = new Pos(dataArray.optJSONObject(0));

                        Intent i = new Intent();
                        i.putExtra(PosesActivity.kSelectedPos, pos);
                        i.putExtra(PosesActivity.kPosListPosition, posListPosition);

                        EditPosActivity.this.setResult(Activity.RESULT_OK, i);
                        EditPosActivity.this.finish();
                    }

                } catch (JSONException e) {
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
                Toast.makeText(getApplicationContext(), "Local error: " + error, Toast.LENGTH_SHORT).show();
            }
        });

        queue.add(updatePosInfoRequest);
    }

    /**
     * Maps the checked radio button to its channel code. With nothing checked the group reports
     * -1, no case matches, and "" is returned.
     */
    public String stringForCanalDistributie() {

        switch ( radioGroup.getCheckedRadioButtonId()) {
            case R.id.dd_radio_button:
                return "DD";

            case R.id.di_radio_button:
                return "DI";

            case R.id.ps_radio_button:
                return "PS";

            case R.id.ika_radio_button:
                return "IKA";
        }

        return "";
    }


    /**
     * Builds a six-character string by picking each character uniformly from ALLOWED_CHARACTERS,
     * with a fresh Random for each call.
     */
    private static String random() {
        Random generator = new Random();
        StringBuilder randomStringBuilder = new StringBuilder(6);

        int randomLength = 6;
        char tempChar;
        for (int i = 0; i < randomLength; i++){
            tempChar = ALLOWED_CHARACTERS.charAt(generator.nextInt(ALLOWED_CHARACTERS.length()));
            randomStringBuilder.append(tempChar);
        }

        return randomStringBuilder.toString();
    }
}
