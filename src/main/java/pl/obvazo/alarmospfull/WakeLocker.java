/*
 * Holds one wake lock and one keyguard lock in static fields shared by Alarm and MyService's
 * receivers. acquire first releases any earlier pair, so at most one is held; release checks for
 * null and clears the fields, so repeated calls do nothing.
 */
package pl.obvazo.alarmospfull;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {
    private static PowerManager.WakeLock wakeLock;
    private static KeyguardManager km;
    private static KeyguardManager.KeyguardLock kl;

    public static void acquire(Context ctx) {
        release();
        wakeLock = ((PowerManager)ctx.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                Alarm.APP_TAG);
        wakeLock.acquire();
        km =(KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("INFO");
        kl.disableKeyguard();
    }

    public static void release() {
        if (wakeLock != null) wakeLock.release(); wakeLock = null;
        if (kl != null) kl.reenableKeyguard(); kl = null;
    }
}
