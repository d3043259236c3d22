/*
 * Once the speech engine reports a successful start, showLanguages collects the distinct locales
 * of its voices, sorts them by display name, and shows them in a single-choice list with the saved
 * language already checked. The locales field and the adapter's names are filled in the same
 * order, so a clicked row's position indexes straight back into locales. The engine is created in
 * onCreate and shut down in onDestroy. showLanguages is reached only from the engine's onInit
 * callback.
 */
package com.peldavo.nplayer.activities;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

/**
 * Lists the languages the device's speech engine has voices for; the one picked is stored as the
 * text-to-speech language and country the settings summary reads, and the screen closes with
 * RESULT_OK.
 */
public class TTSLanguageActivity extends AppCompatActivity {
    /**
     * Created in onCreate and shut down in onDestroy; showLanguages reads its voices.
     */
    private TextToSpeech textToSpeech;
    /**
     * Distinct voice locales in display order; entry i backs row i of the list, which the click
     * handler relies on.
     */
    private final ArrayList<Locale> locales = new ArrayList<Locale>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tts_language);
        setTitle(R.string.pref_tts_language);

        listView = (ListView) findViewById(R.id.list_tts_languages);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Locale locale = locales.get(position);
                AppSettings.setTextToSpeechLanguage(TTSLanguageActivity.this, locale.getLanguage());
                AppSettings.setTextToSpeechCountry(TTSLanguageActivity.this,
                        locale.getCountry().length() > 0 ? locale.getCountry() : null);
                setResult(RESULT_OK);
                finish();
            }
        });

        // the engine starts asynchronously; its voices are known once it reports success
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // If the screen is already closing when the engine reports, no list is built; the
                // else branch also covers a failed start by showing the empty text.
                if (status == TextToSpeech.SUCCESS && !isFinishing()) {
                    showLanguages();
                } else {
                    findViewById(R.id.text_tts_empty).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showLanguages() {
        Set<Voice> voices = textToSpeech.getVoices();
        if (voices != null) {
            for (Voice voice : voices) {
                // Several voices can share one locale; the contains check keeps each language
                // once, by Locale.equals.
                if (!locales.contains(voice.getLocale())) {
                    locales.add(voice.getLocale());
                }
            }
        }
        Collections.sort(locales, new Comparator<Locale>() {
            @Override
            public int compare(Locale lhs, Locale rhs) {
                // Names are compared in the device's display language, ignoring case, which is the
                // order the user reads.
                return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
            }
        });
        ArrayList<String> names = new ArrayList<String>();
        int checked = -1;
        String language = AppSettings.getTextToSpeechLanguage(this);
        String country = AppSettings.getTextToSpeechCountry(this);
        for (Locale locale : locales) {
            // A saved "en" and "US" checks "English (United States)" but not "English (United
            // Kingdom)"; a saved null country matches only locales without a country.
            if (locale.getLanguage().equals(language) && locale.getCountry().equals(country == null ? "" : country)) {
                checked = names.size();
            }
            names.add(locale.getDisplayName());
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        // checked stays -1 when no voice matches the saved setting, and then no row is checked.
        if (checked != -1) {
            listView.setItemChecked(checked, true);
        }
        findViewById(R.id.text_tts_empty).setVisibility(locales.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        textToSpeech.shutdown();
    }
}
