/*
 * Keeps a sticky background service alive and launches the Alarm activity when a call or SMS comes
 * from one of two numbers saved in the default shared preferences. autostart starts the service,
 * in the foreground on API 26 and up, where onStartCommand posts the required notification. The
 * sms and call receivers normalize the sender like normalizeNumber, compare it with "phoneNumber1"
 * and "phoneNumber2", then acquire WakeLocker and start Alarm in a new task. An SMS must also
 * match "smsText" ignoring case; a call counts unless "only_sms" is set.
 */
package pl.obvazo.alarmospfull;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MyService extends Service {

    public int counter = 0;

    public MyService(Context applicationContext) {
        super();
        Log.i("HERE", "here I am! XXXXXX");
    }

    public MyService() {
    }

    /**
     * Keeps digits and a leading '+', drops every other character and any later '+', then removes
     * "+48"; e.g. "+48 123-456-789" becomes "+48123456789", then "123456789".
     */
    private static String normalizeNumber(String number) {
        return number.replaceAll("[^\\d+]|(?!^)\\+", "").replaceAll("\\+48", "");
    }

    /**
     * senderNum must already be normalized; only savedNumber is normalized here. An empty sender
     * never matches, so an unset saved number (default "") cannot match a sender with no digits.
     */
    private static boolean matchesSavedNumber(String senderNum, String savedNumber) {
        return !senderNum.isEmpty() && senderNum.equals(normalizeNumber(savedNumber));
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // From API 26 a service started by startForegroundService must call startForeground, which
        // needs a notification channel; low importance keeps the ongoing notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("MyService", "Alarm OSP", NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new Notification.Builder(this, "MyService")
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle("Alarm OSP czeka na alarm").build());
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("EXIT", "ondestroy! XXXXXX");
        // Sends an explicit broadcast to SensorRestarterBroadcastReceiver each time the service is
        // destroyed.
        Intent broadcastIntent = new Intent(this,SensorRestarterBroadcastReceiver.class);
        sendBroadcast(broadcastIntent);
    }

    public static class sms extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {



            Bundle bundle = intent.getExtras();           //---get the SMS message passed in---
            SmsMessage[] msgs = null;
            if (bundle != null)
            {

//---retrieve the SMS message received---
                try{
                    // Any failure here, such as a missing "pdus" extra, is swallowed by the empty
                    // catch. Each PDU is checked on its own, so a message split into parts is
                    // compared part by part against smsText.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for (int i=0; i<msgs.length; i++){
                        msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

                        String senderNum = msgs[i].getDisplayOriginatingAddress();
                        senderNum = senderNum.replaceAll("[^\\d+]|(?!^)\\+", "");
                        senderNum = senderNum.replaceAll("\\+48", "");
                        String message = msgs[i].getDisplayMessageBody();

                        SharedPreferences sharedPreferences;
                        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        String phoneNumber1 = sharedPreferences.getString("phoneNumber1", "");
                        String phoneNumber2 = sharedPreferences.getString("phoneNumber2", "");
                        // Read once per PDU; "brak" applies when no text has been saved.
                        String smsText = sharedPreferences.getString("smsText", "brak");

                        if (matchesSavedNumber(senderNum, phoneNumber1) || matchesSavedNumber(senderNum, phoneNumber2)) {
                            // The body must equal the saved text apart from letter case; extra
                            // words or spaces prevent the alarm.
                            if (message.equalsIgnoreCase(smsText)) {
                                WakeLocker.acquire(context);
                                Intent alarmIntent = new Intent(context, Alarm.class);
                                alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(alarmIntent);
                            }
                        }

                    }
                }catch(Exception e){

                }
            }
        }
    }

    public static class call extends BroadcastReceiver {

        /**
         * Static, so the listener is registered only once per process and keeps the Context from
         * the first broadcast.
         */
        private static PhoneStateListener phoneListener;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                TelephonyManager 	 tmgr 	  = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (phoneListener == null) {
                    phoneListener = new MyPhoneStateListener(context);
                    tmgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            } catch (Exception e) {
            }
        }
        private class MyPhoneStateListener extends PhoneStateListener {

            private Context pcontext;

            public MyPhoneStateListener(Context pcontext) {
                this.pcontext = pcontext;
            }

            @Override public void onCallStateChanged(int state, final String incomingNumber) {
                // Only the ringing state is handled; offhook and idle changes are ignored.
                if (state==TelephonyManager.CALL_STATE_RINGING) {

                    SharedPreferences sharedPreferences;
                    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(pcontext);
                    boolean only_sms = sharedPreferences.getBoolean("only_sms", false);

                    if (!only_sms) {
                        String senderNum = incomingNumber.replaceAll("[^\\d+]|(?!^)\\+", "");
                        senderNum = senderNum.replaceAll("\\+48", "");

                        String phoneNumber1 = sharedPreferences.getString("phoneNumber1", "");
                        String phoneNumber2 = sharedPreferences.getString("phoneNumber2", "");

                        if ( matchesSavedNumber(senderNum, phoneNumber1) ||
                                matchesSavedNumber(senderNum, phoneNumber2) ) {
                            // Waits 2000 ms after ringing starts before launching Alarm.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable(){
                                public void run() {
                                    KeyguardManager keyguardManager = (KeyguardManager) pcontext.getSystemService(Context.KEYGUARD_SERVICE);
                                    // This keyguard lock is disabled only around startActivity and
                                    // re-enabled straight after; the one taken by
                                    // WakeLocker.acquire stays until release.
                                    KeyguardManager.KeyguardLock keyguardLock =  keyguardManager.newKeyguardLock("TAG");
                                    keyguardLock.disableKeyguard();

                                    WakeLocker.acquire(pcontext);
                                    Intent alarmIntent = new Intent(pcontext, Alarm.class);
                                    alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    pcontext.startActivity(alarmIntent);
                                    keyguardLock.reenableKeyguard();
                                }
                            }, 2000);

                        }
                    }
                }
            }
        }
    }

    public static class autostart extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // From API 26 the service must be started as foreground; onStartCommand then calls
            // startForeground.
            Intent autostart = new Intent(context, MyService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(autostart);

            } else {
                context.startService(autostart);
            }
        }
    }
}
