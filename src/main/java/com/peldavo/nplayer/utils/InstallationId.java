/*
 * Gives each install a stable ID. The first call writes a random UUID to a private file; later
 * calls return the file's contents, cached in a static field.
 */
package com.peldavo.nplayer.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
	private static String installationId = null;

    /**
     * Synchronized so that concurrent first calls cannot both write the file; any I/O failure
     * surfaces as a RuntimeException.
     */
    public synchronized static String getInstallationId(Context context) {
		if(installationId == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists()) {
					writeRandomId(installation);
				}
				installationId = readInstallationId(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		return installationId;
	}

	private static String readInstallationId(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// Reads the whole file (36 bytes for a UUID string), decoded with the platform default
		// charset.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	// 앱 설치시마다 랜덤 ID값을 만들어 내부메모리에 쓰는 형식.
	private static void writeRandomId(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		try {
			out.write(id.getBytes());
			out.close();
		} catch (IOException e) {
			try {
				out.close();
			} catch (IOException ignored) {
			}
			// Removing a partly written file makes the next call generate a fresh ID instead of
			// reading a truncated one.
			installation.delete();
			throw e;
		}
	}
}
