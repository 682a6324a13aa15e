/*
 * Fills seven text fields from the client passed in the intent and keeps the client's full-list
 * position for the reply. Save shows every typed value in a confirmation dialog, and only Yes
 * calls saveClientInfo. That method needs a network, posts the edited values as JSON and waits for
 * the server. On a "success" reply the client is rebuilt from the first element of the returned
 * "data" and sent back with its position. An "error" reply is shown as a toast and the screen
 * stays open, while Cancel finishes without setting a result.
 */
package fenvalin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.R;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Client;
import fenvalin.server.BEHandler;
import fenvalin.server.BERequest;

/**
 * Edits one client. After the user confirms, the fields go to the server under the keys that
 * Client(JSONObject) reads; the server's copy is handed back with RESULT_OK only on "success".
 */
public class EditClientActivity extends AppCompatActivity {

    EditText clientNume, clientCodFiscal, clientNumarRegistru, clientPid, clientAdresa, clientLocalitate, clientTelefon;
    Button clientCancelBtn, clientSaveBtn;
    ProgressDialog progress;
    /**
     * The client as received, replaced by the server's copy after a successful save; id and userID
     * are sent from it, not from the fields.
     */
    Client client;
    /**
     * Position in the full list of ClientsActivity, -1 when the extra is absent; it is only echoed
     * back in the result.
     */
    Integer clientListPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_client);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }

        // Keeps the keyboard hidden until a field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent i = getIntent();
        client = (Client) i.getSerializableExtra(ClientsActivity.kSelectedClient);
        clientListPosition = i.getIntExtra(ClientsActivity.kClientListPosition, -1);

        getSupportActionBar().setTitle(R.string.title_edit_client);

        clientNume = (EditText) findViewById(R.id.client_nume);
        clientCodFiscal = (EditText) findViewById(R.id.client_cod_fiscal);
        clientNumarRegistru = (EditText) findViewById(R.id.client_numar_registru);
        clientPid = (EditText) findViewById(R.id.client_pid);
        clientAdresa = (EditText) findViewById(R.id.client_adresa);
        clientLocalitate = (EditText) findViewById(R.id.client_localitate);
        clientTelefon = (EditText) findViewById(R.id.client_telefon);

        // BufferType.EDITABLE lets the user change the stored values in place.
        clientNume.setText(client.getName(), TextView.BufferType.EDITABLE);
        clientCodFiscal.setText(client.getCodFiscal(), TextView.BufferType.EDITABLE);
        clientNumarRegistru.setText(client.getNumarRegistru(), TextView.BufferType.EDITABLE);
        clientPid.setText(client.getPid(), TextView.BufferType.EDITABLE);
        clientAdresa.setText(client.getAdresa(), TextView.BufferType.EDITABLE);
        clientLocalitate.setText(client.getLocalitate(), TextView.BufferType.EDITABLE);
        clientTelefon.setText(client.getTelefon(), TextView.BufferType.EDITABLE);

        clientCancelBtn = (Button) findViewById(R.id.client_cancel_button);
        clientCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult call is made, so the caller gets RESULT_CANCELED and keeps its
                // client.
                finish();
            }
        });

        clientSaveBtn = (Button) findViewById(R.id.client_save_button);
        clientSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message pairs each label with the value currently typed, so the user
                // confirms exactly what will be sent.
                String messageString = getResources().getText(R.string.entity_name) + " " + clientNume.getText();
                messageString += "\n" + getResources().getText(R.string.client_tax_number) + " " + clientCodFiscal.getText();
                messageString += "\n" + getResources().getText(R.string.client_jreg) + " " + clientNumarRegistru.getText();
                messageString += "\n" + getResources().getText(R.string.client_pid) + " " + clientPid.getText();
                messageString += "\n" + getResources().getText(R.string.entity_address) + " " + clientAdresa.getText();
                messageString += "\n" + getResources().getText(R.string.client_locality) + " " + clientLocalitate.getText();
                messageString += "\n" + getResources().getText(R.string.entity_phone) + " " + clientTelefon.getText();

                new AlertDialog.Builder(EditClientActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle(R.string.save_confirmation_title)
                        .setMessage(messageString)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                saveClientInfo();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        progress = new ProgressDialog(this);
        progress.setTitle(R.string.please_wait);
        progress.setCancelable(false);
    }

    public void saveClientInfo() {
        // Checked before building the request; offline, nothing is saved and the screen stays open
        // with the edits.
        if (!BEHandler.getInstance().isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsObject = new JSONObject();
        try {
            // id and userID identify the record and come from the original client; the other
            // values come from the edit boxes.
            jsObject.put("id", client.getId());
            jsObject.put("userID", client.getUserID());
            jsObject.put("nume", clientNume.getText());
            jsObject.put("cod_fiscal", clientCodFiscal.getText());
            jsObject.put("numar_registru", clientNumarRegistru.getText());
            jsObject.put("pid", clientPid.getText());
            jsObject.put("adresa", clientAdresa.getText());
            jsObject.put("localitate", clientLocalitate.getText());
            jsObject.put("telefon", clientTelefon.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shown until either listener runs; because it cannot be cancelled, the user cannot start
        // a second save in the meantime.
        progress.show();
        RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();
        BERequest request = BEHandler.getInstance().updateClientInfo(jsObject, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                progress.dismiss();

                // With a null response nothing is reported, and the screen stays open with the
                // edits.
                if (response == null) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(response));

                    String error = jsonObject.optString("error");
                    // An error is checked before success, so a reply carrying both keys is treated
                    // as a failure and the screen stays open for another try.
                    if (!error.isEmpty()) {
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String success = jsonObject.optString("success");
                    // A reply with neither key only dismisses the progress dialog.
                    if (!success.isEmpty()) {
                        Toast.makeText(getApplicationContext(), success, Toast.LENGTH_SHORT).show();

                        JSONArray dataArray = jsonObject.optJSONArray("data");
                        // The client returned to the caller is what the server stored, not a copy
                        // built from the typed fields.
                        client = new Client(dataArray.optJSONObject(0));

                        Intent i = new Intent();
                        i.putExtra(ClientsActivity.kSelectedClient, client);
                        // The received position is passed back unchanged so ClientsActivity knows
                        // which entry to replace.
                        i.putExtra(ClientsActivity.kClientListPosition, clientListPosition);
                        setResult(Activity.RESULT_OK, i);
                        finish();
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
                // On a network or server failure the edits stay in the fields and no result is
                // set.
                Toast.makeText(getApplicationContext(), "Local error: " + error, Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);
    }
}
