/*
 * Builds an ordered list of preferred languages for one of two settings and saves it after every
 * tap. Two lists hold the state: chosen keeps ticked codes in tick order, others keeps the rest,
 * and each list row maps to one of them by position, chosen rows first. Every click moves one code
 * between the lists, saves the joined list and rebuilds the adapter, so the rows follow the two
 * lists.
 */
package com.peldavo.nplayer.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Picks the languages the player prefers for audio tracks ("preference_mode" 1) or subtitle tracks
 * (2), in order of preference: the order they are ticked in. The choice is stored at once as a
 * comma list of ISO 639 codes (for example "fr,en") under the key the player and the settings
 * summary read, and the result is RESULT_OK once something changed.
 */
public class PreferenceLanguageActivity extends AppCompatActivity {
    /**
     * Any value other than 2 counts as the audio setting, for the title, the stored value and the
     * saved key alike.
     */
    private int mode;
    /**
     * Codes in the order they were ticked; they fill the first rows of the list and are the only
     * rows shown checked.
     */
    private final ArrayList<String> chosen = new ArrayList<String>();
    /**
     * All other ISO codes, sorted by display name at start; a code that is unticked is appended at
     * the end, not put back in order.
     */
    private final ArrayList<String> others = new ArrayList<String>();
    private ListView listView;
    private TextView chosenText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_language);
        mode = getIntent().getIntExtra("preference_mode", 1);
        setTitle(mode == 2 ? R.string.pref_preference_language_subtitle : R.string.pref_preference_language_audio);

        String stored = mode == 2 ? AppSettings.getSubtitlePreferenceLanguages(this) : AppSettings.getAudioPreferenceLanguages(this);
        // A missing or empty stored value leaves nothing chosen.
        if (stored != null && stored.length() > 0) {
            chosen.addAll(Util.str_tokenizer(stored, ","));
        }
        // A stored code missing from Locale's ISO list still stays in chosen; the loop only keeps
        // chosen codes out of others.
        for (String code : Locale.getISOLanguages()) {
            if (!chosen.contains(code)) {
                others.add(code);
            }
        }
        // Compares names in the device's current language, ignoring case, and builds a new Locale
        // on each comparison.
        Collections.sort(others, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return displayName(lhs).compareToIgnoreCase(displayName(rhs));
            }
        });

        chosenText = (TextView) findViewById(R.id.text_chosen_languages);
        listView = (ListView) findViewById(R.id.list_languages);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the chosen ones lead the list; a ticked language goes last among them
                if (position < chosen.size()) {
                    // Rows below chosen.size() are chosen codes: with 2 chosen, row 1 unticks the
                    // second choice, while row 5 ticks others[3] and appends it as the third
                    // choice.
                    others.add(chosen.remove(position));
                } else {
                    chosen.add(others.remove(position - chosen.size()));
                }
                // Saved on every tap, so leaving the screen any way keeps the change.
                save();
                showList();
            }
        });
        showList();
    }

    private static String displayName(String code) {
        return new Locale(code).getDisplayLanguage();
    }

    private void save() {
        String value = TextUtils.join(",", chosen);
        if (mode == 2) {
            AppSettings.setSubtitlePreferenceLanguages(this, value);
        } else {
            AppSettings.setAudioPreferenceLanguages(this, value);
        }
        // RESULT_OK stays set even if later taps undo the change.
        setResult(RESULT_OK);
    }

    private void showList() {
        ArrayList<String> names = new ArrayList<String>();
        for (String code : chosen) {
            names.add(displayName(code));
        }
        for (String code : others) {
            names.add(displayName(code));
        }
        // The first chosen.size() names are the chosen ones because they were added to names
        // first.
        chosenText.setText(chosen.isEmpty() ? getString(R.string.language_none_chosen) : TextUtils.join(", ", names.subList(0, chosen.size())));
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // Checks follow the lists: after each rebuild only the leading chosen rows are ticked.
        for (int i = 0; i < chosen.size(); i++) {
            listView.setItemChecked(i, true);
        }
    }
}
