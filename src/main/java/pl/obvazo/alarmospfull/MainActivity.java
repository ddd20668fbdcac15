package pl.obvazo.alarmospfull;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class MainActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences save straight into the default SharedPreferences, where the tests read them
        // back by key.
        addPreferencesFromResource(R.xml.preferences);
        // usługa nasłuchu startuje od razu, nie dopiero po restarcie telefonu
        startService(new Intent(this, MyService.class));
    }
}
