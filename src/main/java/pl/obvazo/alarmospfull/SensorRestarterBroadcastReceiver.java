package pl.obvazo.alarmospfull;

// MyService.onDestroy wysyła tu broadcast: usługa startuje ponownie, tak jak po restarcie telefonu
public class SensorRestarterBroadcastReceiver extends MyService.autostart {
}
