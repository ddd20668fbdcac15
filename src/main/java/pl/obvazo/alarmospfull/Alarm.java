/*
 * Shows a full-screen alarm over the lock screen and keeps the device awake until the user
 * dismisses it. onCreate starts a stopwatch loop and, if the default shared preferences enable
 * them, a vibration loop and a looping sound; each loop is a Runnable that re-posts itself on its
 * own Handler. A tap on the layout or a completed swipe, chosen by "switch_reaction", calls
 * disableAlarm, which stops everything, finishes the task and releases WakeLocker. onPause, onStop
 * and onDestroy also call disableAlarm, so leaving the screen ends the alarm.
 */
package pl.obvazo.alarmospfull;

import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.ebanx.swipebtn.OnActiveListener;
import com.ebanx.swipebtn.SwipeButton;

public class Alarm extends AppCompatActivity {

    public static final String APP_TAG = "WAKE PHONE!";

    MediaPlayer mediaPlayer;
    SharedPreferences sharedPreferences;
    SwipeButton swipe_btn;
    TransitionDrawable trans;
    Vibrator vibrator;
    TextView alarm;
    TextView tv_timer;

    /**
     * Stopwatch digits shown by runable_timer as minutes, seconds and a sub-second pair, each
     * printed as a left and a right digit side by side.
     */
    long timer_sec_LEFT = 0;
    long timer_mili_LEFT = 0;
    long timer_min_LEFT = 0;
    long timer_sec_RIGHT = 0;
    long timer_mili_RIGHT = 0;
    long timer_min_RIGHT = 0;



    private Handler handler_animation = new Handler();
    /**
     * Each run replays a 500 ms transition on the alarm view's background and re-posts itself 1000
     * ms later; disableAlarm removes it.
     */
    private Runnable runable_animation = new Runnable() {
        @Override
        public void run() {
            Alarm.this.alarm.setBackgroundDrawable(trans);
            trans.startTransition(500);
            handler_animation.postDelayed(Alarm.this.runable_animation,1000);
        }
    };

    private Handler handler_vibration = new Handler();
    private Runnable runable_vibration = new Runnable() {

        @Override
        public void run() {

            // Preferences are reread on every run, so changed vibration settings apply from the
            // next cycle.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            boolean vibration_on = sharedPreferences.getBoolean("alarm_vibration", true);
            String vibration_power = sharedPreferences.getString("alarm_vibration_list", "1000");

            // A non-numeric stored value makes parseInt throw inside the callback. The value is
            // also the repeat delay below, so "1000" repeats every 1000 ms.
            int vib_power = Integer.parseInt(vibration_power);

            if (vibration_on) {
                // From API 26 each pulse is a fixed 600 ms whatever vib_power is; older versions
                // vibrate for vib_power ms, which with "1000" fills the whole cycle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(600, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(vib_power);
                }
            }
            // Re-posts even when vibration is off, so the loop keeps polling and resumes if the
            // preference is switched back on.
            handler_vibration.postDelayed(Alarm.this.runable_vibration, vib_power);
        }
    };
    private Handler handler_timer = new Handler();
    /**
     * Each run prints the digits, then advances them; the checks cascade in order, so one tick can
     * carry through every position. Example: "00:09:95" is shown, then mili_RIGHT 5→6 wraps to 0,
     * mili_LEFT 9→10 wraps to 0, sec_RIGHT 9→10 wraps to 0 and sec_LEFT becomes 1, so the next run
     * shows "00:10:00".
     */
    private Runnable runable_timer = new Runnable() {
        @Override
        public void run() {
            // Starting from "" makes every + a string join, so 0 and 5 print as "05" rather than
            // being summed.
            tv_timer.setText(""+timer_min_LEFT+timer_min_RIGHT+":" +timer_sec_LEFT+timer_sec_RIGHT+":"+ timer_mili_LEFT + timer_mili_RIGHT);

            // The right sub-second digit only runs 0–5 before carrying, so 60 ticks advance the
            // seconds by one.
            timer_mili_RIGHT = timer_mili_RIGHT+1;

            if(timer_mili_RIGHT==6) {
                timer_mili_RIGHT=0;
                timer_mili_LEFT=timer_mili_LEFT+1;
            }
            if(timer_mili_LEFT==10) {
                timer_mili_LEFT=0;
                timer_sec_RIGHT=timer_sec_RIGHT+1;
            }

            if(timer_sec_RIGHT==10) {
                timer_sec_RIGHT=0;
                timer_sec_LEFT=timer_sec_LEFT+1;
            }
            if(timer_sec_LEFT==6) {
                timer_sec_LEFT=0;
                timer_min_RIGHT=timer_min_RIGHT+1;
            }

            if(timer_min_RIGHT==10) {
                timer_min_RIGHT=0;
                timer_min_LEFT=timer_min_LEFT+1;
            }

            // Stops rescheduling once the left minute digit reaches 6, right after "59:59:95" is
            // shown; until then the loop ticks every 10 ms.
            if(timer_min_LEFT<6) {
                handler_timer.postDelayed(Alarm.this.runable_timer,10);
            }
        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, so window setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // API 27 added setShowWhenLocked and setTurnScreenOn; older versions get the same effect
        // from window flags.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ){
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }
        setContentView(R.layout.activity_alarm);
        WakeLocker.acquire(getApplicationContext());

        tv_timer = findViewById(R.id.tv_timer);
        swipe_btn = findViewById(R.id.swipe_btn);
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE) ;

        // The first tick comes 100 ms after creation.
        handler_timer.postDelayed(Alarm.this.runable_timer,100);


        ImageView mGifImageView = findViewById(R.id.sirenGIF);
        Glide.with(this)
                .load(R.drawable.alarm)
                .placeholder(R.drawable.ad)
                .into(mGifImageView);


        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean vibration_on = sharedPreferences.getBoolean("alarm_vibration", true);

        if(vibration_on){ handler_vibration.postDelayed(runable_vibration,1000); }
        boolean alarm_sound = sharedPreferences.getBoolean("alarm_sound", true);
        if (alarm_sound) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Sets the music stream, the one MediaPlayer plays on by default, to its maximum
            // without showing UI (flags 0).
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
            // "1" to "7" pick alarm1–alarm7; anything else, including the default "sound1", falls
            // through to alarm8.
            String alarm_sound_list = sharedPreferences.getString("alarm_sound_list", "sound1");

            if (alarm_sound_list.equalsIgnoreCase("1")) {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm1);

            } else if (alarm_sound_list.equalsIgnoreCase("2")) {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm2);

            } else if (alarm_sound_list.equalsIgnoreCase("3")) {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm3);

            } else if (alarm_sound_list.equalsIgnoreCase("4")) {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm4);

            } else if (alarm_sound_list.equalsIgnoreCase("5")) {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm5);

            } else if (alarm_sound_list.equalsIgnoreCase("6")) {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm6);

            } else if (alarm_sound_list.equalsIgnoreCase("7")) {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm7);

            } else {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm8);

            }
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
        // The default false hides the swipe button and makes any tap on the main layout dismiss;
        // true leaves the swipe as the way to dismiss.
        boolean switch_reaction = sharedPreferences.getBoolean("switch_reaction", false);

        if (switch_reaction) {
            swipe_btn.setVisibility(View.VISIBLE);
            swipe_btn.setClickable(true);
        }
        else {
            swipe_btn.setVisibility(View.INVISIBLE);
            swipe_btn.setClickable(false);
            ConstraintLayout mainLayout = findViewById(R.id.mainLayout);
            mainLayout.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) {
                    disableAlarm("Click on screen");
                }
            });
        }

        swipe_btn.setOnActiveListener(new OnActiveListener() {
                @Override
                public void onActive() {
                    // zdarzenie zakończenia przesuwania przycisku
                    disableAlarm("Swipe");
                }
            });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // disableAlarm can run several times as the activity passes through onPause, onStop and
        // onDestroy; removeCallbacks and WakeLocker.release tolerate repeats.
        disableAlarm("onDestroy");
    }
    @Override
    protected void onPause() {
        super.onPause();
        disableAlarm("onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        disableAlarm("onStop");
    }

    /**
     * Reads "alarm_sound" again as the sign that onCreate created mediaPlayer. finishAffinity
     * closes this activity and those below it in the same task.
     */
    public void disableAlarm(String cause){
        Log.d("ActivityManager", "Cause stop alarm activity "+cause);
        handler_animation.removeCallbacks(runable_animation);
        handler_vibration.removeCallbacks(runable_vibration);
        boolean alarm_sound = sharedPreferences.getBoolean("alarm_sound", true);
        if (alarm_sound) { mediaPlayer.stop(); }
        finishAffinity();
        WakeLocker.release();
    }
}
