/*
 * Row view for a search result showing a poster, a name and a type, with an info button whose
 * click handler the caller supplies. setPosterPath shows a placeholder, cancels the previous
 * download and starts a background task that fetches the URL and decodes it. When the task
 * finishes, it applies its image and calls the callback only if it was not cancelled and its URL
 * is still the view's current posterPath, so a reused row does not show an earlier poster.
 */
package com.peldavo.nplayer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.peldavo.nplayer.pro.R;

import java.io.InputStream;
import java.net.URL;

public class TMDBSearchItemView extends LinearLayout {
    public interface PosterCallback {
        void onPosterLoaded(String url, Bitmap bitmap);
    }

    private ImageView posterView;
    private TextView nameView;
    private TextView typeView;
    private ImageView infoButton;
    private PosterLoadTask loadTask;
    /**
     * The latest path passed to setPosterPath; the task compares its own URL with it.
     */
    private String posterPath;

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tmdb_search_item_view, this);

        posterView = findViewById(R.id.image_file_type);
        nameView = findViewById(R.id.text_name);
        typeView = findViewById(R.id.text_type);
        infoButton = findViewById(R.id.image_info);
    }

    public TMDBSearchItemView(Context context) {
        super(context);
        initViews();
    }

    public TMDBSearchItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TMDBSearchItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setOnInfoClickListener(OnClickListener l) {
        infoButton.setOnClickListener(l);
    }

    /**
     * A null bitmap shows the placeholder drawable.
     */
    public void setPosterImage(Bitmap bitmap) {
        if (bitmap != null) {
            posterView.setImageBitmap(bitmap);
        } else {
            posterView.setImageResource(R.drawable.film);
        }
    }

    /**
     * The path is opened directly as a URL by the task, so it must be a full URL.
     */
    public void setPosterPath(String posterPath, PosterCallback callback) {
        this.posterPath = posterPath;
        posterView.setImageResource(R.drawable.film);
        // A cancelled AsyncTask delivers to onCancelled rather than onPostExecute, so the old
        // task's image is never applied.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new PosterLoadTask(posterView, callback);
        loadTask.execute(posterPath);
    }

    public void setText(String name, String type) {
        nameView.setText(name);
        typeView.setText(type);
    }

    private class PosterLoadTask extends AsyncTask<String, Void, Bitmap> {
        private String url;
        private ImageView imageView;
        private PosterCallback callback;
        public PosterLoadTask(ImageView imageView, PosterCallback callback) {
            this.imageView = imageView;
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Only the first parameter is used.
            url = strings[0];
            Bitmap result = null;

            // Any failure to open, read or decode leaves result null; onPostExecute then shows the
            // placeholder and passes a null bitmap to the callback.
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                result = bitmap;
            } catch (Exception e) {
                e.getMessage();
                e.printStackTrace();

            }

            return result;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Only apply the result if this task still belongs to the latest requested path
            if (isCancelled() == false && posterPath == url) {
                if (imageView != null) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(R.drawable.film);
                    }
                }

                // Receives a null bitmap when the download or decode failed.
                if (callback != null) {
                    callback.onPosterLoaded(url, bitmap);
                }

            }

        }
    }
}
