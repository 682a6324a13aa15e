package fenvalin.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import fenvalin.R;

/**
 * The activity displays a report.
 * It consists of client info, pos info, cabinet info and the current date.
 * At the bottom are two buttons: "Back" and "Confirm".
 * User click on "Back" to close this activity.
 * User click on "Confirm" to return a confirmed result to the previous activity.
 */
public class ReportActivity extends AppCompatActivity {

    /**
     * These are the keys for the extras this screen reads, plus the key of the result it returns.
     */
    public static String kClientInfo = "clientInfo";
    public static String kPosInfo = "posInfo";
    public static String kCabinetInfo = "cabinetInfo";
    public static String kCabinetNotExist = "notExists";
    public static String kReportConfirmed = "reportConfirmed";

    TextView clientInfoTf;
    TextView posInfoTf;
    TextView ladaInfoTf;
    TextView dateInfoTf;
    TextView notExistsTextView;

    Button backBtn;
    Button confirmBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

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

        //get data from intent
        Intent i = getIntent();
        String clientInfo = i.getStringExtra(kClientInfo);
        clientInfoTf = (TextView) findViewById(R.id.client_info_tv);
        clientInfoTf.setText(clientInfo);

        String posInfo = i.getStringExtra(kPosInfo);
        posInfoTf = (TextView) findViewById(R.id.pos_info_tv);
        posInfoTf.setText(posInfo);

        String ladaInfo = i.getStringExtra(kCabinetInfo);
        ladaInfoTf = (TextView) findViewById(R.id.lada_info_tv);
        ladaInfoTf.setText(ladaInfo);

        // If this extra is missing, the notice that the cabinet does not exist is shown.
        Boolean cabinetNotExists = i.getBooleanExtra(kCabinetNotExist, true);
        notExistsTextView = (TextView) findViewById(R.id.cabinet_not_exists_tv);
        notExistsTextView.setVisibility(cabinetNotExists ? View.VISIBLE : View.GONE);

        dateInfoTf = (TextView) findViewById(R.id.date_info_tv);
        // The time comes from the device clock in its default time zone, on a 24-hour clock, to
        // the minute. It shows as "Data: yyyy-MM-dd HH:mm".
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String mDate = df.format(Calendar.getInstance().getTime());
        String dateString = "Data: " + mDate;
        dateInfoTf.setText(dateString);

        //add action listen to activity buttons
        backBtn = (Button) findViewById(R.id.button_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is set here, so the caller gets RESULT_CANCELED and no confirmation
                // flag.
                finish();
            }
        });

        confirmBtn = (Button) findViewById(R.id.button_confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                // The caller treats the report as confirmed only when this flag comes back with
                // RESULT_OK.
                i.putExtra(kReportConfirmed, true);
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }
}
