/*
 * Shows a setup screen that reports whether each of five runtime permissions is granted, lets the
 * user request any missing one, and lets them continue to MainActivity only once all five are
 * counted as granted. onCreate checks each permission once, colours its status label and adds one
 * to grantedPermission for each granted permission, then wires the request buttons.
 * onRequestPermissionsResult adds one more for each approval the system reports, matching rows by
 * request code. Two extra rows open system screens, one for battery optimisation exemption and one
 * for a vendor permission editor, but neither changes the counter. The help buttons only show
 * static dialogs or toasts.
 */
package pl.obvazo.alarmospfull;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import static android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;

public class grantPermission extends AppCompatActivity {

    /**
     * One request button per row; the battery row has no status label, so its state shows only
     * through the button's enabled flag.
     */
    Button btnPerm_RECEIVE_SMS, btnPerm_VIBRATE, btnPerm_READ_PHONE_STATE, btnPerm_CALL_PHONE, btnPerm_BATERRY, btnPerm_WAKE_LOCK, btnPerm_XIAOMI;
    TextView textViewPerm_RECEIVE_SMS_info, textViewPerm_VIBRATE_info, textViewPerm_READ_PHONE_STATE_info, textViewPerm_CALL_PHONE_info, textViewPerm_WAKE_LOCK_info;
    Button btnForward, btnCloseApp;

    /**
     * Count of the five runtime permissions known to be granted, compared against 5 by the forward
     * button. It rises both from the checks in onCreate and from approvals in
     * onRequestPermissionsResult, and only the reset at the start of onCreate lowers it.
     */
    int grantedPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, otherwise those lookups find
        // no views.
        setContentView(R.layout.activity_grant_permission);

        // Reset so the checks below recount from scratch, which means a recreated activity, for
        // example after rotation, starts from what the system reports now rather than from an old
        // total.
        grantedPermission = 0;

        btnCloseApp = findViewById(R.id.btnCloseApp);
        btnCloseApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this screen; the counter lives only in this activity's memory and is
                // not stored anywhere.
                finish();
            }
        });
        btnForward = findViewById(R.id.btnForward);
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The threshold 5 equals the number of runtime-permission rows below. For example,
                // three permissions granted at start plus two approved in the dialogs gives 3 + 2
                // = 5 and lets the user through, while a count of 4 shows the toast asking to
                // grant every permission first.
                if(grantedPermission >= 5)
                {
                    // finish() only schedules this activity's removal, so startActivity on the
                    // next line still runs; MainActivity opens and this screen is not left behind
                    // it on the back stack.
                    finish();
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                }else Toast.makeText(grantPermission.this, "Najpierw przyznaj wszystkie uprawnienia!", Toast.LENGTH_SHORT).show();
            }
        });

        // UPRAWNIENIE 1
        textViewPerm_RECEIVE_SMS_info = findViewById(R.id.textViewPerm_RECEIVE_SMS_info);
        btnPerm_RECEIVE_SMS = findViewById(R.id.btnPerm_RECEIVE_SMS);
        // Each row follows the same pattern: when the permission is missing, a red "not granted"
        // label and an active button; when it is already held, a green "granted" label, a disabled
        // button and one added to the counter.
        if (ContextCompat.checkSelfPermission(grantPermission.this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            textViewPerm_RECEIVE_SMS_info.setTextColor(Color.RED);
            textViewPerm_RECEIVE_SMS_info.setText("NIE PRZYZNANO");
            btnPerm_RECEIVE_SMS.setClickable(true);
        } else {
            textViewPerm_RECEIVE_SMS_info.setTextColor(Color.GREEN);
            textViewPerm_RECEIVE_SMS_info.setText("PRZYZNANE");
            // setEnabled(false) keeps the button from responding at all, which differs from the
            // setClickable(false) used after a later approval in the result handler.
            btnPerm_RECEIVE_SMS.setEnabled(false);
            grantedPermission++;
        }
        btnPerm_RECEIVE_SMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 routes the system's answer to case 1 of
                // onRequestPermissionsResult; each row needs its own distinct code.
                ActivityCompat.requestPermissions(grantPermission.this, new String[]{Manifest.permission.RECEIVE_SMS}, 1);
            }
        });

        // UPRAWNIENIE 2
        textViewPerm_VIBRATE_info = findViewById(R.id.textViewPerm_VIBRATE_info);
        btnPerm_VIBRATE = findViewById(R.id.btnPerm_VIBRATE);
        if (ContextCompat.checkSelfPermission(grantPermission.this, Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
            textViewPerm_VIBRATE_info.setTextColor(Color.RED);
            textViewPerm_VIBRATE_info.setText("NIE PRZYZNANO");
            btnPerm_VIBRATE.setClickable(true);
        } else {
            textViewPerm_VIBRATE_info.setTextColor(Color.GREEN);
            textViewPerm_VIBRATE_info.setText("PRZYZNANE");
            btnPerm_VIBRATE.setEnabled(false);
            grantedPermission++;
        }
        btnPerm_VIBRATE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 ties this row to case 2 of the result handler.
                ActivityCompat.requestPermissions(grantPermission.this, new String[]{Manifest.permission.VIBRATE}, 2);
            }
        });

        // UPRAWNIENIE 3
        textViewPerm_WAKE_LOCK_info = findViewById(R.id.textViewPerm_WAKE_LOCK_info);
        btnPerm_WAKE_LOCK = findViewById(R.id.btnPerm_WAKE_LOCK);
        if (ContextCompat.checkSelfPermission(grantPermission.this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            textViewPerm_WAKE_LOCK_info.setTextColor(Color.RED);
            textViewPerm_WAKE_LOCK_info.setText("NIE PRZYZNANO");
            btnPerm_WAKE_LOCK.setClickable(true);
        } else {
            textViewPerm_WAKE_LOCK_info.setTextColor(Color.GREEN);
            textViewPerm_WAKE_LOCK_info.setText("PRZYZNANE");
            btnPerm_WAKE_LOCK.setEnabled(false);
            grantedPermission++;
        }
        btnPerm_WAKE_LOCK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row is third on screen but uses request code 5, so its answer lands in case
                // 5 of the result handler; when rows are added or moved, the code must match the
                // case, not the position.
                ActivityCompat.requestPermissions(grantPermission.this, new String[]{Manifest.permission.WAKE_LOCK}, 5);
            }
        });

       // UPRAWNIENIE 4
        textViewPerm_READ_PHONE_STATE_info = findViewById(R.id.textViewPerm_READ_PHONE_STATE_info);
        btnPerm_READ_PHONE_STATE = findViewById(R.id.btnPerm_READ_PHONE_STATE);
        if (ContextCompat.checkSelfPermission(grantPermission.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            textViewPerm_READ_PHONE_STATE_info.setTextColor(Color.RED);
            textViewPerm_READ_PHONE_STATE_info.setText("NIE PRZYZNANO");
            btnPerm_READ_PHONE_STATE.setClickable(true);
        } else {
            textViewPerm_READ_PHONE_STATE_info.setTextColor(Color.GREEN);
            textViewPerm_READ_PHONE_STATE_info.setText("PRZYZNANE");
            btnPerm_READ_PHONE_STATE.setEnabled(false);
            grantedPermission++;
        }
        btnPerm_READ_PHONE_STATE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 3 pairs with case 3 of the result handler.
                ActivityCompat.requestPermissions(grantPermission.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 3);
            }
        });

        // UPRAWNIENIE 5
        textViewPerm_CALL_PHONE_info = findViewById(R.id.textViewPerm_CALL_PHONE_info);
        btnPerm_CALL_PHONE = findViewById(R.id.btnPerm_CALL_PHONE);
        if (ContextCompat.checkSelfPermission(grantPermission.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            textViewPerm_CALL_PHONE_info.setTextColor(Color.RED);
            textViewPerm_CALL_PHONE_info.setText("NIE PRZYZNANO");
            btnPerm_CALL_PHONE.setClickable(true);
        } else {
            textViewPerm_CALL_PHONE_info.setTextColor(Color.GREEN);
            textViewPerm_CALL_PHONE_info.setText("PRZYZNANE");
            btnPerm_CALL_PHONE.setEnabled(false);
            grantedPermission++;
        }
        btnPerm_CALL_PHONE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 4 pairs with case 4 of the result handler.
                ActivityCompat.requestPermissions(grantPermission.this, new String[]{Manifest.permission.CALL_PHONE}, 4);
            }
        });

        // UPRAWNIENIE 6 -> BATERRY
        btnPerm_BATERRY = findViewById(R.id.btnPerm_BATERRY);
        // isIgnoringBatteryOptimizations exists only from API 23 (M); on older releases no check
        // runs and the button keeps the state the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // An exempt app gets a disabled button. This row adds nothing to grantedPermission, so
            // it has no effect on whether the forward button works.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                btnPerm_BATERRY.setClickable(true);
            } else {
                btnPerm_BATERRY.setEnabled(false);
            }
        }
        btnPerm_BATERRY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the system request for battery optimisation exemption; its data must be a
                // "package:" URI followed by this app's package name. The user's choice is not
                // read back here, so the button state refreshes only the next time onCreate runs.
                Intent intent = new Intent();
                String packageName = getPackageName();
                intent.setAction(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        });

        // UPRANIENIE 7 -> UPRAWNIENIA XIAOMI
        LinearLayout xiaomiLayout = findViewById(R.id.linearLayout_XIAOMI);

        btnPerm_XIAOMI = findViewById(R.id.btnPerm_XIAOMI);
        // Exact, case-sensitive comparison with the device manufacturer string; any other value,
        // including a different capitalisation, falls to the branch that only shows a toast.
        if(Build.MANUFACTURER.equals("Xiaomi")){
            btnPerm_XIAOMI.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the vendor permission editor through a custom intent action, passing
                    // this app's package name under the extra key extra_pkgname. Nothing comes
                    // back from it, so the counter stays unchanged.
                    startActivity(new Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname",getPackageName()));
                }
            });
        }
        else{
            btnPerm_XIAOMI.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(grantPermission.this, "Opcja tylko dla telefonów XIAOMI.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        Button btnPerm_RECEIVE_SMS_ASK = findViewById(R.id.btnPerm_RECEIVE_SMS_ASK);
        btnPerm_RECEIVE_SMS_ASK.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            // Each help button only shows an informational dialog; the negative button with a null
            // listener just dismisses it.
            new AlertDialog.Builder(v.getContext()).setTitle("Informacje o uprawnieniu").setMessage("Aplikacja sczytuje przychodzące SMS'y i wyłapuje czy jego treść zawiera ustalony tekst. Apka nigdy nie wyśle SMS ani nie wykorzysta Twoich ich w inny sposób.")
                    .setNegativeButton("Zamknij", null).show();
        }});

        Button btnPerm_VIBRATE_ASK = findViewById(R.id.btnPerm_VIBRATE_ASK);
        btnPerm_VIBRATE_ASK.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            new AlertDialog.Builder(v.getContext()).setTitle("Informacje o uprawnieniu").setMessage("Wymagamy tych uprawnien aby aplikacja mogła odpalić wibracje podczas alarmu!")
                    .setNegativeButton("Zamknij", null).show();
        }});

        Button btnPerm_READ_PHONE_STATE_ASK = findViewById(R.id.btnPerm_READ_PHONE_STATE_ASK);
        btnPerm_READ_PHONE_STATE_ASK.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            new AlertDialog.Builder(v.getContext()).setTitle("Informacje o uprawnieniu").setMessage("Musimy posiadać te uprawnienia by funkcja włączenia alarmu podczas telefonu z remizy działała poprawnie.")
                    .setNegativeButton("Zamknij", null).show();
        }});

        Button btnPerm_CALL_PHONE_ASK = findViewById(R.id.btnPerm_CALL_PHONE_ASK);
        btnPerm_CALL_PHONE_ASK.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            new AlertDialog.Builder(v.getContext()).setTitle("Informacje o uprawnieniu").setMessage("Musimy posiadać te uprawnienia by funkcja włączenia alarmu podczas telefonu z remizy działała poprawnie.")
                    .setNegativeButton("Zamknij", null).show();
        }});

        Button btnPerm_WAKE_LOCK_ASK = findViewById(R.id.btnPerm_WAKE_LOCK_ASK);
        btnPerm_WAKE_LOCK_ASK.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            new AlertDialog.Builder(v.getContext()).setTitle("Informacje o uprawnieniu").setMessage("Aby aplikacja mogła włączyć alarm nawet gdy telefon jest wygaszony potrzebujemy tego uprawnienia.")
                    .setNegativeButton("Zamknij", null).show();
        }});

        Button btnPerm_XIAOMI_ASK = findViewById(R.id.btnPerm_XIAOMI_ASK);
        btnPerm_XIAOMI_ASK.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            // Same manufacturer test as the vendor button above, so the help text and that
            // button's behaviour agree on every device.
            if(Build.MANUFACTURER.equals("Xiaomi")){
            new AlertDialog.Builder(v.getContext()).setTitle("Informacje o uprawnieniach").setMessage("Wykryliśmy, że Twój telefon należy do producenta XIAOMI. Potrzebujemy dodatkowych uprawnień aby aplikacja mogła wyświetlić alarm. " +
                    "Kliknij przycisk 'UPRAWNIENIA XIAOMI' a następnie zaznacz wszystkie opcje na 'ZWZWÓL'")
                    .setNegativeButton("Zamknij", null).show();
        }
            else{
                Toast.makeText(grantPermission.this, "Opcja tylko dla telefonów XIAOMI.", Toast.LENGTH_SHORT).show();
            }
        }});

        Button btnPerm_BATERRY_ASK = findViewById(R.id.btnPerm_BATERRY_ASK);
        btnPerm_BATERRY_ASK.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            new AlertDialog.Builder(v.getContext()).setTitle("Informacje o optymalizacji baterii").setMessage("Aby aplikacja mogła w pełni działać potrzebuje zezwolenia na ignorowanie wyłączenia jej w celu oszczędzania baterii. Zaznacz proszę opcję ZEZWÓL gdy wyskoczy okno z prośbą o uprawnienie.")
                    .setNegativeButton("Zamknij", null).show();
        }});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Dispatches on the request code passed to requestPermissions in onCreate: 1 SMS receipt,
        // 2 vibration, 3 phone state, 4 calling, 5 wake lock. Any other code matches no case and
        // changes nothing.
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before index 0 is read. A denial leaves the label red, the button active
                // and the counter unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    textViewPerm_RECEIVE_SMS_info.setTextColor(Color.GREEN);
                    textViewPerm_RECEIVE_SMS_info.setText("PRZYZNANE");
                    // This only stops click handling. The counter rises by one for each approval
                    // reported here, bringing it one step closer to the 5 the forward button
                    // needs.
                    btnPerm_RECEIVE_SMS.setClickable(false);
                    grantedPermission++;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    textViewPerm_VIBRATE_info.setTextColor(Color.GREEN);
                    textViewPerm_VIBRATE_info.setText("PRZYZNANE");
                    btnPerm_VIBRATE.setClickable(false);
                    grantedPermission++;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    textViewPerm_READ_PHONE_STATE_info.setTextColor(Color.GREEN);
                    textViewPerm_READ_PHONE_STATE_info.setText("PRZYZNANE");
                    btnPerm_READ_PHONE_STATE.setClickable(false);
                    grantedPermission++;
                }
                break;
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    textViewPerm_CALL_PHONE_info.setTextColor(Color.GREEN);
                    textViewPerm_CALL_PHONE_info.setText("PRZYZNANE");
                    btnPerm_CALL_PHONE.setClickable(false);
                    grantedPermission++;
                }
                break;
            case 5:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    textViewPerm_WAKE_LOCK_info.setTextColor(Color.GREEN);
                    textViewPerm_WAKE_LOCK_info.setText("PRZYZNANE");
                    // Same update as the other cases, for the wake lock row, which sends its
                    // request with code 5.
                    btnPerm_WAKE_LOCK .setClickable(false);
                    grantedPermission++;
                }
                break;
        }
    }
}
