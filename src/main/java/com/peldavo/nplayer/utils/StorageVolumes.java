/*
 * Collects root paths of mounted storage volumes other than primary external storage. It draws on
 * two sources: app-specific external directories on KitKat and later, and vold-backed entries in
 * /proc/mounts. A HashSet merges duplicates, so the returned list has no fixed order.
 */
package com.peldavo.nplayer.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.core.os.EnvironmentCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class StorageVolumes {

    public static List<String> getStoragePaths(Context context)
    {
        Set<String> storages = new HashSet<>();

        String externalPath = Environment.getExternalStorageDirectory().getPath();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            File[] file_dirs = context.getExternalFilesDirs(null);
            for(File file_dir : file_dirs)
            {
                if(file_dir != null)
                {
                    // Skips the primary volume, whose app directory lies under externalPath.
                    if(!file_dir.getPath().startsWith(externalPath))
                    {
                        String status_state = EnvironmentCompat.getStorageState(file_dir);
                        if(Environment.MEDIA_MOUNTED.equals(status_state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status_state))
                        {
                            // Cuts the app-specific suffix, so
                            // /storage/ABCD-1234/Android/data/pkg/files becomes
                            // /storage/ABCD-1234.
                            storages.add(file_dir.getPath().split("/Android")[0]);
                        }
                    }
                }
            }
        }

        try {
            BufferedReader mounts = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = mounts.readLine()) != null)
            {
                // Each line starts with the device and mount point, separated by spaces.
                StringTokenizer tokens = new StringTokenizer(line, " ");
                String device = tokens.nextToken();
                String mountpoint = tokens.nextToken();
                new StringBuilder().append("Mount: ").append(line).append(" ").append(device.startsWith("/dev/block/vold/") ? "mounted" : "").toString();

                if(device.startsWith("/dev/block/vold/") && !mountpoint.equals(externalPath))
                {
                    // Rewrites the raw mount path to its /storage/ form, so /mnt/media_rw/X
                    // becomes /storage/X and can merge with the same path found above.
                    storages.add(mountpoint.replaceFirst("/mnt/media_rw/", "/storage/"));
                }
            }
            mounts.close();
        } catch (Exception ignored) {
            // Read errors are only printed; volumes collected so far are still returned.
            ignored.printStackTrace();
        }

        return new ArrayList<>(storages);
    }
}
