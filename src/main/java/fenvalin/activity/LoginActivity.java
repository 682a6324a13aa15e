/*
 * Handles sign-in. When DefaultsHelper already has cached data, the screen forwards straight to
 * DistrictsActivity and finishes. Otherwise it shows a username and password form with the app
 * version. Pressing login checks connectivity and non-empty input, disables the button, and sends
 * the credentials through BEHandler on the shared Volley queue. A reply without an "error" message
 * is turned into a User, which opens DistrictsActivity and is stored as the current user and
 * responsabil in DefaultsHelper.
 */
package fenvalin.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import fenvalin.model.User;
import fenvalin.server.BEHandler;
import fenvalin.server.BERequest;

public class LoginActivity extends AppCompatActivity {

    Button loginBtn;
    EditText usernameEt;
    EditText passwordEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // The layout is set before this check, so the screen can appear briefly before the
        // redirect. The login screen is finished, so Back from the districts list leaves the app.
        if (DefaultsHelper.hasCache()) {
            Intent intent = new Intent(this, DistrictsActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getSupportActionBar().setTitle(R.string.title_login_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }

        usernameEt = (EditText)findViewById(R.id.username_edittext);
        passwordEt = (EditText)findViewById(R.id.password_edittext);
        loginBtn = (Button) findViewById(R.id.login_button);

        // Both fields hide the keyboard when they lose focus, so moving between fields or to the
        // button doesn't leave it covering the form.
        usernameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        passwordEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButtonPressed();
            }
        });


        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int nVersionCode = pInfo.versionCode;

            TextView tv = (TextView)findViewById(R.id.versionTextView);
            // Displays the version as "v.<versionName>(<versionCode>)".
            tv.setText("v."+version+ "(" + nVersionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Initialize location
        InventoryApplication.getInstance().initializeLocation(this);
    }

    public void loginButtonPressed() {

        // String.valueOf turns each Editable into its current text; an empty field gives "".
        String username = String.valueOf(usernameEt.getText());
        String password = String.valueOf(passwordEt.getText());
        login(username, password);
    }

    public void login(String username, String password) {

        if (!BEHandler.getInstance().isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        // Checked after connectivity. Whitespace-only input has non-zero length and passes.
        if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(getApplicationContext(), "User si parola obligatorii", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled while the request is in flight so repeated taps can't queue duplicate logins;
        // both callbacks turn it back on.
        loginBtn.setEnabled(false);
        RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();
        BERequest loginRequest = BEHandler.getInstance().login(username, password, new Response.Listener() {

            @Override
            public void onResponse(Object response) {

                // Re-enabled before any other check, so a null or error reply still leaves the
                // user able to retry.
                loginBtn.setEnabled(true);

                if (response == null) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(response));

                    String error = jsonObject.optString("error");
                    if (!error.isEmpty()) {
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    JSONArray dataArray = jsonObject.optJSONArray("data");

                    // getJSONObject throws JSONException on an empty array, which is caught and
                    // shown. A missing "data" array would throw a NullPointerException instead.
                    User user = new User(dataArray.getJSONObject(0));

                    Intent districtsActivity = new Intent(LoginActivity.this, DistrictsActivity.class);
                    districtsActivity.putExtra("currentUser", user);
                    // Unlike the cached-data path, this screen is not finished, so Back from the
                    // districts list returns to the login form.
                    startActivity(districtsActivity);

                    // Set current user id
                    DefaultsHelper.setUserId(getApplicationContext(), user.getId());
                    // The user id and responsabil are saved for other screens to read through
                    // DefaultsHelper.
                    DefaultsHelper.setResponsabil(user.getResponsabil());

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Local error: " + e, Toast.LENGTH_SHORT).show();
                }
                catch (ParseException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Local error: " + e, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network or server failures reported by Volley restore the button and show the
                // error text.
                loginBtn.setEnabled(true);

                Toast.makeText(getApplicationContext(), "Local error: " + error, Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(loginRequest);
    }

    /**
     * Hides the soft keyboard for the window that holds the given view, using that view's window
     * token.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
