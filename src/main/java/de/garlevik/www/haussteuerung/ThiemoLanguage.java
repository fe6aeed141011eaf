/*
 * Switches the app's display language between German and English, and can restart the calling
 * activity so its screens are rebuilt with the new strings. setLocale maps a language name to a
 * code and writes it into the shared resource configuration through the helper for the running API
 * level. When asked, it then finishes the activity given to the constructor and launches it again.
 */
package de.garlevik.www.haussteuerung;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.RequiresApi;

import java.util.Locale;

public class ThiemoLanguage
{
    private Context context;
    private Activity sourceActivity;

    ThiemoLanguage(Context contextSet, Activity sourceActivityIn)
    {
        context = contextSet;
        sourceActivity = sourceActivityIn;
    }

    //Setze Systemsprache
    @SuppressWarnings("deprecation")
    private void setSystemLocaleLegacy(final Configuration config, final Locale target)
    {
        config.locale = target;
    }
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void setSystemLocale(final Configuration config, final Locale target)
    {
        config.setLocale(target);
    }

    //Setze Sprache für Hauptaktivität
    public void setLocale(String language, Boolean start)
    {
        String locale;

        //Sprache deutsch
        if (language.equals(context.getString(R.string.german)) || language.equals("Deutsch") || language.equals("German") )
        {
            locale = "de";
        }
        //Sprache wählen
        else
        {
            locale = "en";
        }
        if(language.equals(context.getString(R.string.english)) || language.equals("Englisch") || language.equals("English"))
        {
            locale = "en";
        }

        //Locale setzen
        final Locale newLocale = new Locale(locale);
        final Resources res = context.getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();
        final Configuration config = res.getConfiguration();

        //Systemsprache setzen
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            setSystemLocale(config, newLocale);
        }
        else
        {
            setSystemLocaleLegacy(config, newLocale);
        }
        //Konfiguration anwenden
        // On every version the shared resources are updated, since a context made by
        // createConfigurationContext would reach no screen.
        res.updateConfiguration(config, dm);

        //Neustart durchführen
        if(start)
        {
            // A new instance of the same activity class is started and the current one finished,
            // so it is recreated under the updated configuration.
            Intent thiemoapp = new Intent(context, sourceActivity.getClass());
            sourceActivity.finish();
            sourceActivity.startActivity(thiemoapp);
        }
    }
}
