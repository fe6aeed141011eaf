/*
 * Checks that the package's launcher intent opens MainActivity with its receive and debug views,
 * and that starting MainActivity stores defaults in the preference file named by
 * R.string.preference_file_key: a delay entry, encryption on, and the default API value.
 */
package de.garlevik.www.haussteuerung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityWithDefaultsStored() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launcher);
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, which is when the defaults
        // are stored.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertNotNull(activity.findViewById(R.id.textViewReceive));
        assertNotNull(activity.findViewById(R.id.textViewDebug));

        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        assertTrue(preferences.contains(context.getString(R.string.ipDelay)));
        // The false default on a missing key means this passes only if the flag was stored as
        // true.
        assertTrue(preferences.getBoolean(context.getString(R.string.ipEncryption), false));
        assertEquals(context.getString(R.string.ipApiDefault), new ThiemoParameter(context, 2).getIpApi());
    }
}
