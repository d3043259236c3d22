/*
 * Lets the user pick which movie or TV entry a file's information comes from. The query starts
 * from the file title and each search runs on its own worker thread; results come back through a
 * main-thread handler, and a counter drops answers to older searches. Only entries whose
 * media_type is movie or tv are listed, each showing name, kind, year and a button to open the
 * entry's web page. Choosing one writes its id and type as the fetch hint in MediaInfoCache,
 * broadcasts a refresh to the info pager inside this package and finishes with the url as result.
 */
package com.peldavo.nplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.data2.MediaInfo2;
import com.peldavo.nplayer.data2.MediaInfoCache;
import com.peldavo.nplayer.media.MediaInfoFetcher;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.views.TMDBSearchItemView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches the media info server for another title for one file (extras "title", "url" and
 * "position", the file's index in the info pager). Picking a result keeps it as the file's fetch
 * hint in MediaInfoCache and asks the info pager to fetch that title's information again.
 */
public class TMDBSearchActivity extends AppCompatActivity {
    /**
     * Made for the configured server with the device language, and released in onDestroy.
     */
    private MediaInfoFetcher fetcher;
    private String url;
    private int position;
    private EditText editSearch;
    private ProgressBar progressBar;
    private TextView emptyView;
    private ArrayAdapter<JSONObject> adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Raised on each search; an answer is shown only while its saved count still equals this, so
     * with searches 1 and 2 started, only the answer to 2 is shown, whichever arrives last.
     */
    private int searchCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tmdb_search);

        String title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        // -1 when missing; passed on unchanged in the refresh broadcast.
        position = getIntent().getIntExtra("position", -1);

        fetcher = new MediaInfoFetcher(AppSettings2.getMediaInfoServerUrl(this));
        fetcher.setLanguage(Locale.getDefault().getLanguage());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        editSearch = findViewById(R.id.edit_search);
        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.text_empty);
        ListView listView = findViewById(R.id.list_view);

        // Layout resource 0 is never inflated because getView always supplies its own view,
        // reusing a recycled TMDBSearchItemView when it gets one.
        adapter = new ArrayAdapter<JSONObject>(this, 0) {
            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                TMDBSearchItemView itemView = convertView instanceof TMDBSearchItemView
                        ? (TMDBSearchItemView) convertView : new TMDBSearchItemView(getContext());
                bind(itemView, getItem(index));
                return itemView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                choose(adapter.getItem(index));
            }
        });

        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        // Without a title the box starts empty and nothing is searched until the user does.
        if (title != null) {
            editSearch.setText(MediaInfoFetcher.getSearchTitle(title));
            search();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops result posts still queued when the screen goes away.
        handler.removeCallbacksAndMessages(null);
        fetcher.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the server on a worker thread; only the answer to the latest search is shown.
     */
    private void search() {
        final String query = editSearch.getText().toString().trim();
        // Blank or whitespace-only text starts nothing and keeps the current results on screen.
        if (query.length() == 0) {
            return;
        }
        Util.hideKeyboard(this, editSearch);
        // The count is captured per search so its answer can be checked against the latest one.
        final int count = ++searchCount;
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The server call waits for the answer, so it runs off the main thread; a null
                // answer later shows as no results.
                final JSONArray results = fetcher.search(query);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An answer to an older search is dropped, leaving the spinner for the
                        // newer one.
                        if (count == searchCount) {
                            showResults(results);
                        }
                    }
                });
            }
        }).start();
    }

    private void showResults(JSONArray results) {
        progressBar.setVisibility(View.GONE);
        adapter.clear();
        // A null array ends the loop at once, leaving the list empty and the empty text shown.
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject result = results.optJSONObject(i);
            // Entries that are not objects, or whose media_type is neither movie nor tv, are
            // skipped.
            String type = result != null ? result.optString("media_type") : "";
            if (type.equals("movie") || type.equals("tv")) {
                adapter.add(result);
            }
        }
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void bind(TMDBSearchItemView itemView, final JSONObject result) {
        final String type = result.optString("media_type");
        // TV entries use name and first_air_date, all others title and release_date.
        String name = result.optString(type.equals("tv") ? "name" : "title");
        String date = result.optString(type.equals("tv") ? "first_air_date" : "release_date");
        String label = getString(type.equals("tv") ? R.string.tmdb_tv : R.string.tmdb_movie);
        // The year is the first four characters, e.g. a date of 2010-07-16 adds ", 2010" to the
        // kind; a missing date comes back empty from optString and adds no year.
        if (date.length() >= 4) {
            label = label + ", " + date.substring(0, 4);
        }
        itemView.setText(name, label);

        // The isNull check comes first because optString turns a JSON null into the text "null",
        // which would be taken as a poster path.
        String posterPath = result.isNull("poster_path") ? null : result.optString("poster_path", null);
        if (posterPath != null) {
            itemView.setPosterPath(fetcher.getImageUrl(posterPath), null);
        } else {
            itemView.setPosterImage(null);
        }

        final String title = name;
        itemView.setOnInfoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TMDBSearchActivity.this, VideoInfoWebActivity.class);
                // The page path is the media type and the entry id, with the device language as
                // the language query.
                intent.putExtra("url", String.format("https://www.themoviedb.org/%s/%s?language=%s",
                        type, result.optString("id"), Locale.getDefault().getLanguage()));
                intent.putExtra("title", title);
                startActivity(intent);
            }
        });
    }

    /**
     * Keeps the pick as the file's fetch hint, drops the metadata fetched before, and has the
     * info pager fetch again.
     */
    private void choose(JSONObject result) {
        // Cached info for the url is reused, or a new one is made, so a file never fetched before
        // still gets the hint.
        MediaInfo2 info = MediaInfoCache.getInstance().getMediaInfo(url);
        if (info == null) {
            info = new MediaInfo2(url);
        }
        // Metadata of the earlier match is removed so it is not kept alongside the new hint.
        info.removeMetadata();
        info.setMediaInfoFetchHint(result.optInt("id"), result.optString("media_type"));
        MediaInfoCache.getInstance().putMediaInfo(url, info);

        Intent refresh = new Intent("com.peldavo.nplayer.action.videoinfopager.refresh");
        // Limited to this app's package, so only its own receivers get the refresh.
        refresh.setPackage(getPackageName());
        refresh.putExtra("position", position);
        refresh.putExtra("url", url);
        sendBroadcast(refresh);

        // The result carries the url so the caller can tell which file changed.
        setResult(RESULT_OK, new Intent().putExtra("url", url));
        finish();
    }
}
