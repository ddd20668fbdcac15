/*
 * Robolectric tests that drive the app's screens, broadcasts and service on a simulated main
 * looper and check what each step starts. Preferences are written to the default SharedPreferences
 * before the code under test runs, so that code sees them. The helpers pop intents from the shadow
 * application's queues of started activities and services. Each read removes one entry, so a null
 * read after an assertion proves nothing else was started. SMS and call triggers are simulated
 * with hand-built PDUs, call-state changes and synthetic touch gestures, and `idleFor` advances
 * the clock so delayed tasks run.
 */
package pl.obvazo.alarmospfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmOspTest {

    /**
     * Robolectric gives each test a fresh application, so preferences and the started-intent
     * queues do not leak between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Callers must `commit` the returned editor before starting the code that reads the values.
     */
    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /**
     * Runs every main-looper task due within `millis` of simulated time; 0 runs only what is
     * already due, such as delivered broadcasts and posted clicks.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The class of the next activity that the app started, or null. */
    private String nextActivity() {
        // `getNextStartedActivity` removes the intent it returns, so two calls in a row see two
        // separate starts.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private String nextService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherAsksForFivePermissionsBeforeOpeningSettings() {
        // zwykłe uprawnienia są przyznane już przy instalacji
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
        // The launcher intent resolves to the screen declared as launcher, which this test expects
        // to be `grantPermission`.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        grantPermission activity = Robolectric.buildActivity(grantPermission.class, launch).setup().get();
        // Both arrays are in the same order, so index i in each refers to the same permission.
        int[] infos = {R.id.textViewPerm_RECEIVE_SMS_info, R.id.textViewPerm_VIBRATE_info, R.id.textViewPerm_WAKE_LOCK_info,
                R.id.textViewPerm_READ_PHONE_STATE_info, R.id.textViewPerm_CALL_PHONE_info};
        int[] buttons = {R.id.btnPerm_RECEIVE_SMS, R.id.btnPerm_VIBRATE, R.id.btnPerm_WAKE_LOCK,
                R.id.btnPerm_READ_PHONE_STATE, R.id.btnPerm_CALL_PHONE};

        for (int i = 0; i < infos.length; i++) {
            // Only indices 1 and 2, VIBRATE and WAKE_LOCK, were granted above.
            assertEquals(i == 1 || i == 2 ? "PRZYZNANE" : "NIE PRZYZNANO", text(activity, infos[i]));
        }
        // Until the last button has been asked, every tap on forward must show the toast and start
        // nothing. After the fifth grant the loop ends and forward opens the settings.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(R.id.btnForward).performClick();
            assertEquals("Najpierw przyznaj wszystkie uprawnienia!", ShadowToast.getTextOfLatestToast());
            assertNull(nextActivity());
            ask(activity, buttons[i]); // przyznanego uprawnienia nie liczy drugi raz
            assertEquals("PRZYZNANE", text(activity, infos[i]));
        }
        activity.findViewById(R.id.btnForward).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity());

        // przy kolejnym starcie uprawnienia są już przyznane
        grantPermission again = Robolectric.buildActivity(grantPermission.class, launch).setup().get();
        assertEquals("PRZYZNANE", text(again, R.id.textViewPerm_CALL_PHONE_info));
        again.findViewById(R.id.btnForward).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity());
    }

    /** Taps the button; the request that it makes, if any, is granted and its screen dropped. */
    private void ask(grantPermission activity, int button) {
        // The last request is kept so that identity comparison can tell whether this tap made a
        // new one; a button for an already granted permission may make none.
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        // Equal start and end points make a plain tap in the middle of the button.
        touch(activity.findViewById(button), 0.5f, 0.5f);
        idleFor(0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != before) {
            // The grant is recorded before the result callback runs, so a permission check inside
            // the callback already sees it. The single result entry assumes one permission per
            // request.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // Drops any activity intents queued during the request, so the later `nextActivity`
            // checks see only what the forward button starts.
            shadowOf(app).clearNextStartedActivities();
        }
    }

    @Test
    public void settingsShowTheKeysTheAlarmReadsAndStartTheService() {
        // `setup` runs create, start and resume, and `onCreate` is what queues the service start
        // checked at the end.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String key : new String[]{"phoneNumber1", "phoneNumber2", "smsText", "only_sms", "alarm_sound",
                "alarm_sound_list", "alarm_vibration", "alarm_vibration_list", "switch_reaction"}) {
            // The key is passed as the failure message, so a missing preference is named.
            assertNotNull(key, activity.findPreference(key));
        }
        ((EditTextPreference) activity.findPreference("smsText")).setText("ALARM");
        // Setting the text through the preference writes it to the default SharedPreferences.
        assertEquals("ALARM", PreferenceManager.getDefaultSharedPreferences(app).getString("smsText", "brak"));
        assertEquals(MyService.class.getName(), nextService());
    }

    /** A GSM SMS-DELIVER PDU from a national number, with 7-bit text. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Layout is: SMSC length, first octet, sender length in digits, type of address, swapped
        // semi-octets, PID, DCS, timestamp, then user-data length and the packed septets.
        out.write(0x00); // bez numeru centrum SMS
        out.write(0x04); // SMS-DELIVER
        out.write(from.length());
        out.write(0x81); // numer krajowy
        // Each octet holds two digits with the low nibble first, and an odd count is padded with
        // F. For example, "600100200" becomes 0x06, 0x10, 0x20, 0x00, 0xF0.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00); // PID
        out.write(0x00); // DCS: 7 bitów
        out.write(new byte[]{0x62, 0x21, 0x11, 0x00, 0x00, 0x00, 0x00}, 0, 7); // 2026-12-11 00:00:00
        // The user-data length counts septets, not octets.
        out.write(text.length());
        int bits = 0;
        int acc = 0;
        for (char c : text.toCharArray()) {
            // Septets are packed least significant bit first. For example, "AB" gives acc 0x41 and
            // then 0x2141 at 14 bits; 0x41 is written, 0x21 is left with 6 bits, and the tail
            // write emits 0x21.
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) out.write(acc);
        return out.toByteArray();
    }

    private String sms(String from, String text) {
        // The broadcast carries a one-element array of raw PDUs under "pdus", and idling delivers
        // it before the started activity is read.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu(from, text)}));
        idleFor(0);
        return nextActivity();
    }

    @Test
    public void smsWithTheAgreedTextFromASavedNumberStartsTheAlarm() {
        // Saved numbers contain spaces and a +48 prefix while senders are bare digits. The
        // expected results show that matching ignores these and the letter case of the text.
        prefs().putString("phoneNumber1", "+48 600 100 200").putString("phoneNumber2", "601 200 300")
                .putString("smsText", "Alarm OSP").commit();
        assertEquals(Alarm.class.getName(), sms("600100200", "ALARM osp"));
        assertEquals(Alarm.class.getName(), sms("601200300", "alarm osp"));
        assertNull(sms("600100200", "Cwiczenia"));
        assertNull(sms("600100999", "Alarm OSP"));
    }

    @Test
    public void ringingFromASavedNumberStartsTheAlarmTwoSecondsLaterUnlessOnlySms() {
        prefs().putString("phoneNumber1", "600 100 200").commit();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // An initial phone-state broadcast is delivered before any call, so the following state
        // changes reach code that is already handling them.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idleFor(0);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+48600100200");
        // No alarm after 1900 ms but one by 2100 ms brackets the two-second delay. The caller's
        // +48 prefix still matches the saved number.
        idleFor(1900);
        assertNull(nextActivity());
        idleFor(200);
        assertEquals(Alarm.class.getName(), nextActivity());

        // każda zmiana stanu przychodzi też broadcastem, a alarm startuje raz
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idleFor(0);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        idleFor(2100);
        // Exactly one Alarm start, followed by a null, shows the ringing state and its broadcast
        // do not both trigger.
        assertEquals(Alarm.class.getName(), nextActivity());
        assertNull(nextActivity());

        // numer ukryty nie pasuje do pustego drugiego numeru
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "");
        idleFor(3000);
        assertNull(nextActivity());

        // With `only_sms` set, a matching ringing number must start nothing.
        prefs().putBoolean("only_sms", true).commit();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        idleFor(3000);
        assertNull(nextActivity());
    }

    @Test
    public void alarmPlaysTheChosenSoundAndVibratesUntilTapped() {
        // Every source gets a default MediaInfo, so the shadow player can prepare and start
        // without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // List value "3" must map to `R.raw.alarm3`.
        prefs().putString("alarm_sound_list", "3").commit();
        Alarm alarm = Robolectric.buildActivity(Alarm.class).setup().get();
        ShadowMediaPlayer player = shadowOf(alarm.mediaPlayer);
        assertEquals(R.raw.alarm3, player.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(alarm.mediaPlayer.isLooping());
        // One second lets the vibration and the timer updates posted after start run.
        idleFor(1000);
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // The timer shows three two-digit fields, and the middle one is still below 10 here.
        assertTrue(text(alarm, R.id.tv_timer).matches("00:0\\d:\\d\\d"));

        alarm.findViewById(R.id.mainLayout).performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void withSwipeReactionOnlyASwipeAcrossTheButtonClosesTheAlarm() {
        // With the sound off the alarm needs no media player, and swipe reaction makes the swipe
        // button visible.
        prefs().putBoolean("switch_reaction", true).putBoolean("alarm_sound", false).commit();
        Alarm alarm = Robolectric.buildActivity(Alarm.class).setup().get();
        View swipe = alarm.findViewById(R.id.swipe_btn);
        assertEquals(View.VISIBLE, swipe.getVisibility());

        // In swipe mode a tap on the layout must not close the alarm.
        alarm.findViewById(R.id.mainLayout).performClick();
        // The swipe button accepts a drag only if it starts left of the middle and is released at
        // 90% of its width or more. Starting at 60% fails, while 5% to 95% succeeds.
        touch(swipe, 0.6f, 1f);
        assertFalse(alarm.isFinishing());
        touch(swipe, 0.05f, 0.95f);
        assertTrue(alarm.isFinishing());
    }

    private static void touch(View view, float from, float to) {
        // All three events share one timestamp and the vertical centre, so only their x positions
        // differ.
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() * from, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, view.getWidth() * to, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() * to, y, 0));
    }

    @Test
    public void bootAndDestroyStartTheServiceAgain() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleFor(0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // od Androida 8 usługa uruchomiona z boot musi od razu przejść na pierwszy plan
        MyService service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // A separate instance is destroyed, and idling delivers the restart broadcast that queues
        // a new service start.
        Robolectric.buildService(MyService.class).create().destroy();
        idleFor(0);
        assertEquals(MyService.class.getName(), nextService());
    }
}
