package com.peldavo.nplayer.activities;

import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.FileUtils;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.views.WifiUploadItemView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import fi.iki.elonen.NanoHTTPD;

/**
 * Receives files from a computer's browser over Wi-Fi. While the screen is open a small web server
 * listens on the device's Wi-Fi address at PORT: a GET answers the upload page
 * (assets/wifi_upload.html), a POST of its form saves each file in the download folder. The screen
 * shows the address to open and lists the files received; closing it stops the server. The result
 * is RESULT_OK once a file arrived, so the caller's list can show it.
 */
public class WifiUploadActivity extends AppCompatActivity {
    public static final String TAG = WifiUploadActivity.class.getSimpleName();
    /** Fixed, so the address the main menu shows (the bare Wi-Fi IP) needs only this one port. */
    public static final int PORT = 8080;

    private final ArrayList<File> receivedFiles = new ArrayList<File>();
    private BaseAdapter listAdapter;
    private UploadServer server;
    private String uploadPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_upload);
        setTitle(R.string.web_server);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return receivedFiles.size();
            }

            @Override
            public File getItem(int position) {
                return receivedFiles.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                WifiUploadItemView itemView = convertView instanceof WifiUploadItemView
                        ? (WifiUploadItemView) convertView : new WifiUploadItemView(WifiUploadActivity.this);
                File file = getItem(position);
                itemView.setTitle(file.getName());
                itemView.setStatus(getString(R.string.wifi_upload_received, Util.readableFileSize(file.length())));
                return itemView;
            }
        };
        ((ListView) findViewById(R.id.list_upload_files)).setAdapter(listAdapter);

        TextView addressText = (TextView) findViewById(R.id.text_upload_address);
        String ip = Util.getWifiIpAddress(this);
        if (ip.length() == 0) {
            addressText.setText(R.string.wifi_upload_no_wifi);
            return;
        }
        try {
            uploadPage = Util.convert_stream_to_string(getAssets().open("wifi_upload.html"));
            server = new UploadServer(ip, getDownloadFolder());
            server.start();
            addressText.setText(getString(R.string.wifi_upload_address, "http://" + ip + ":" + PORT));
        } catch (IOException e) {
            Logger.logError(TAG, "server start failed : " + e);
            server = null;
            addressText.setText(getString(R.string.wifi_upload_server_error, e.getMessage()));
        }
    }

    @Override
    protected void onDestroy() {
        if (server != null) {
            server.stop();
            server = null;
        }
        super.onDestroy();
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
     * The download folder the settings name; "inner" stands for the public Downloads folder.
     */
    private File getDownloadFolder() {
        String path = AppSettings2.getDownloadSavePath(this);
        if (path.equalsIgnoreCase("inner"))
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        return new File(path);
    }

    /** Called on the server's thread: the list is changed on the UI thread. */
    private void onFileReceived(final File file) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                receivedFiles.add(file);
                listAdapter.notifyDataSetChanged();
                setResult(RESULT_OK);
            }
        });
    }

    private class UploadServer extends NanoHTTPD {
        private final File folder;

        UploadServer(String hostname, File folder) {
            super(hostname, PORT);
            this.folder = folder;
        }

        @Override
        public Response serve(IHTTPSession session) {
            if (session.getMethod() != Method.POST)
                return newFixedLengthResponse(Response.Status.OK, MIME_HTML, uploadPage);

            // field name -> temporary file; the file's own name is the field's parameter
            Map<String, String> files = new TreeMap<String, String>();
            // browsers send the parts' names in UTF-8 and name no charset (NanoHTTPD's default is US-ASCII)
            session.getHeaders().put("content-type", session.getHeaders().get("content-type") + "; charset=UTF-8");
            try {
                session.parseBody(files);
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
            } catch (ResponseException e) {
                return newFixedLengthResponse(e.getStatus(), MIME_PLAINTEXT, e.getMessage());
            }
            int count = 0;
            for (Map.Entry<String, String> entry : files.entrySet()) {
                List<String> names = session.getParameters().get(entry.getKey());
                // a file field left empty comes with an empty name
                String name = names == null || names.isEmpty() ? "" : new File(names.get(0)).getName();
                if (name.length() == 0)
                    continue;
                File file = new File(folder, name);
                try {
                    folder.mkdirs();
                    FileUtils.copyFile(new File(entry.getValue()), file);
                } catch (IOException e) {
                    Logger.logError(TAG, "save failed : " + e);
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
                }
                onFileReceived(file);
                count++;
            }
            if (count == 0)
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "No file was chosen.");
            // back to the upload page for the next files
            Response response = newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, MIME_HTML, "");
            response.addHeader("Location", "/");
            return response;
        }
    }
}
