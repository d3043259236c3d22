/*
 * Keeps the player's saved state in an SQLCipher database behind one shared controller: folder
 * play progress, servers, local storage roots, recent plays and visits, bookmarks, downloads,
 * direct URLs, media and metadata JSON, and a record tied to the device. Most rows carry their
 * data as JSON text in the info column, and some tables add path, title, type, state or error-code
 * columns. Folder, local-path and browser-bookmark text is URL-encoded on write and decoded on
 * read, so a lookup must encode its key the same way. Most public methods are synchronized on the
 * instance, and failures are mostly printed and turned into null, false, -1 or no change.
 */
package com.peldavo.nplayer.data2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;

import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.utils.CryptoUtils;
import com.peldavo.nplayer.utils.JsonOpt;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.StorageVolumes;
import com.peldavo.nplayer.utils.InstallationId;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseController {
	/**
	 * Tag passed to every Logger call made here.
	 */
	public final String logTag = DatabaseController.class.getName();

	/**
	 * Owns the database connection; close sets it to null, after which this controller can no
	 * longer run queries.
	 */
	private DatabaseHelper databaseHelper;
	/**
	 * Shared instance created lazily by getInstance; close resets it so the next getInstance
	 * builds a new controller and helper.
	 */
	private static DatabaseController instance = null;
	/**
	 * Column names shared by several tables. idx is the row key that every by-index read, update
	 * and delete matches, and info holds each row's JSON text.
	 */
	private static final String KEY_PATH = "path";
	private static final String KEY_INFO = "info";
	private static final String KEY_IDX = "idx";

	private static final String TABLE_NAME_FOLDER_INFO = "FOLDER_PATH_INFO";

	private static final String TABLE_NAME_SERVER_INFO = "SERVER_INFO";

	private static final String TABLE_NAME_LOCAL_PATH_INFO = "LOCAL_PATH_INFO";

	private static final String TABLE_RECENT_PLAY_LIST_INFO = "RECENT_PLAY_LIST_INFO_V2";

	private static final String TABLE_BOOKMARK_INFO = "BOOKMARK_INFO";

	private static final String TABLE_RECENTLY_VISITIED = "RECENTLY_VISITIED";

	private static final String TABLE_METADATA_INFO = "METADATA_INFO";

	private static final String KEY_ERROR_CODE = "errorCode";

	private static final String KEY_TYPE = "type";

	private static final String KEY_TITLE = "title";

	private static final String TABLE_APP_INFO = "APP_INFO";
	private static final String KEY_ETC = "etc";

	private static final String TABLE_BROWSER_BOOKMARK_INFO = "BROWSER_BOOKMARK_INFO";

	private static final String KEY_IS_READ = "isRead";

	private static final String KEY_MODIFIED_DATE = "modifiedDate";

	private static final String TABLE_NAME_DIRECT_URL = "DIRECT_URL";

	/**
	 * Cap checked after each insert in addRecentPlay; only one row is removed per insert, so the
	 * table stays at this size once full.
	 */
	private static final int RECENT_PLAY_MAX_COUNT = 50;

	/**
	 * Same one-row trim rule as RECENT_PLAY_MAX_COUNT, applied by addRecentVisited.
	 */
	private static final int RECENTLY_VISITED_MAX_COUNT = 50;

	private static final String TABLE_NAME_DOWNLOAD = "DOWNLOAD_LIST_INFO";

	private static final String KEY_STATE = "state";

	private static final String TABLE_NAME_SCAN_SERVER = "ADD_SCAN_SERVER_INFO";

	private static final String TABLE_NAME_MEDIA_INFO = "MEDIA_INFO";

	private static final String TABLE_NAME_LOCAL_FILE_INFO = "LOCAL_FILE_INFO";

	/**
	 * Static synchronized, so it holds the class monitor, the same lock that close takes. It keeps
	 * the application context rather than the caller's, so an activity passed in is not held by
	 * the singleton.
	 */
	public static synchronized DatabaseController getInstance(Context context) {
		if(instance == null)
			instance = new DatabaseController(context.getApplicationContext());
		return instance;
	}

	private DatabaseController(Context context) {
		openDatabase(context);
	}

	private void openDatabase(Context context) {
		databaseHelper = new DatabaseHelper(context);
	}

	public void close() {
		// Locks the class rather than the instance, so it cannot interleave with getInstance.
		// Clearing instance means a later getInstance opens a fresh helper; callers must not keep
		// using a reference obtained before close.
		synchronized (DatabaseController.class) {
			if (databaseHelper != null) {
				databaseHelper.close();
				databaseHelper = null;
				instance = null;
			}
		}
	}

	/**
	 * Returns whatever the helper's ensureReadable reports; nothing else is checked here.
	 */
	public boolean isDatabaseReady() {
		return databaseHelper.ensureReadable();
	}

	public boolean isDatabaseOpen() {
		return databaseHelper.encryptDatabase();
	}

	/**
	 * Removes every download row whose state column holds 2. insertDownload writes 0 there, and
	 * updateDownloadInfo writes the entry's getOrder value.
	 */
	public synchronized void deleteFailedDownloads()
	{
		SQLiteDatabase database = databaseHelper.getWriteDatabase();

		try {
			String whereClause = KEY_STATE + "=?";
			String[] whereArgs = new String[] { "2" };

			database.delete(DatabaseController.TABLE_NAME_DOWNLOAD, whereClause, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one recent-play row by idx. Returns null when no row has that idx or when the stored
	 * JSON fails to parse into a FolderEntry.
	 */
	public synchronized FolderEntry getRecentPlayInfo(int idx) {
		FolderEntry entry = null;

		try {
			String[] arrColumns = new String[] {
					KEY_IDX,
					KEY_PATH,
					KEY_INFO
			};

			String where =  KEY_IDX + "=?";
			String whereArgs[] = {String.valueOf(idx)};

			Cursor cursor = databaseHelper.getReadDatabase().query(
					TABLE_RECENT_PLAY_LIST_INFO,
					arrColumns,
					where,
					whereArgs,
					null,
					null,
					null,
					null);

			// Column indexes follow arrColumns: 0 is idx, 1 is path, 2 is info.
			if(cursor.moveToFirst()) {
				int id = cursor.getInt(0);
				String path = cursor.getString(1);
				String info = cursor.getString(2);
				try {
					entry = new FolderEntry(id, path, info);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return entry;
	}

	/**
	 * Rewrites both path (from getTag) and info of the row whose idx equals entry.getIndex(). When
	 * no row has that idx nothing is written and no row is inserted.
	 */
	public synchronized void updateRecentPlayInfo(FolderEntry entry) {
		try {
			String whereClause = KEY_IDX + "=?";
			String[] whereArgs = new String[]{String.valueOf(entry.getIndex())};
			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();
			values.put(KEY_PATH, entry.getTag());
			values.put(KEY_INFO, entry.toString());

			database.update(TABLE_RECENT_PLAY_LIST_INFO, values, whereClause, whereArgs);
			values.clear();
		}catch(SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites only the info JSON of the row with this idx. Returns true whenever no
	 * SQLiteException is thrown, including when no row matched.
	 */
	public synchronized boolean updateServerInfo(long id, ServerConfig serverConfig) {
		try {
			String whereClause = KEY_IDX + " = ?";
			String[] whereArgs = new String[] { Long.valueOf(id).toString() };

			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();

			values.put(KEY_INFO, serverConfig.toString());

			database.update(TABLE_NAME_SERVER_INFO, values, whereClause, whereArgs);
			values.clear();
			return true;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns an empty string if CryptoUtils throws for any reason, so an empty result may mean
	 * either empty input or a failure.
	 */
	public static String encryptString(String target, String key) {
		String encStr = "";
		try {
			encStr = CryptoUtils.encrypt(target, key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return encStr;
	}

	/**
	 * Like encryptString, any exception from CryptoUtils yields an empty string rather than null.
	 */
	public static String decryptString(String target, String key) {
		String decStr = "";

		try {
			decStr = CryptoUtils.decrypt(target, key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return decStr;
	}

	/**
	 * Writes the device-bound record: device fields as JSON, encrypted with the installation id,
	 * plus an MD5 of the plain JSON in the etc column that getAppInfo checks.
	 */
	public synchronized void insertAppInfo(Context context) {
		SQLiteDatabase database = databaseHelper.getWriteDatabase();

		// Clears the table first so it holds a single row, which is the one getAppInfo reads with
		// moveToFirst.
		database.delete(TABLE_APP_INFO, null, null);

		// The installation id is both the encryption key and a stored field, so a different id at
		// read time fails decryption and the name check in getAppInfo.
		String encKey = InstallationId.getInstallationId(context);
		String model = Build.MODEL;
		String brand = Build.BRAND;
		String product = Build.PRODUCT;
		String serial = Build.SERIAL;
		// getAppInfo compares getName, getUrl, getType and getPath with the installation id,
		// model, brand and product, so this argument order must stay aligned with those getters.
		// The serial is stored but never compared.
		SavedItem item = new SavedItem(encKey,model, brand,serial, product, System.currentTimeMillis());

		String jsonStr = encryptString(item.toJsonString(), encKey);

		ContentValues values = new ContentValues();
		values.put(KEY_INFO, jsonStr);
		// The hash covers the unencrypted JSON, so getAppInfo can check it only after decrypting.
		byte[] data = Util.getMD5(item.toJsonString().getBytes());

		try {
			// The MD5 bytes are turned into text with the same UTF-8 conversion getAppInfo uses,
			// and the two strings are compared exactly as produced.
			values.put(KEY_ETC, new String(data, "utf-8"));
			database.insert(TABLE_APP_INFO, null, values);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored record only when every check passes: decryption with the current
	 * installation id, a matching MD5 of the decrypted text, and stored id, model, brand and
	 * product equal to this device's. Any mismatch or parse error gives null.
	 */
	public synchronized SavedItem getAppInfo(Context context) {
		String[] arrColumns = new String[] { KEY_IDX, KEY_INFO, KEY_ETC };

		SavedItem result = null;

		Cursor cursor = databaseHelper.getReadDatabase().query(
				TABLE_APP_INFO,
				arrColumns,
				null,
				null,
				null,
				null,
				null,
				null);

		// An empty table means no record was ever written (or it was cleared), and the result is
		// null.
		if(cursor.moveToFirst() == false) {
			cursor.close();
			return null;
		}

		String encKey = InstallationId.getInstallationId(context);
		int idx = cursor.getInt(0);
		String value = cursor.getString(1);
		String etc = cursor.getString(2);
		// A wrong key makes decryptString return an empty string. Its hash then differs from etc,
		// so the checks below are skipped and result stays null.
		String decStr = decryptString(value, encKey);

		byte[] data = Util.getMD5(decStr.getBytes());
		try {
			// The etc value must equal the hash recomputed from the decrypted text, so an edited
			// or re-encrypted info column is rejected.
			if(etc.compareTo(new String(data, "utf-8")) == 0) {
				if(decStr != null && decStr.length() > 0) {
					try {
						SavedItem item = new SavedItem(idx, decStr);
						String model = Build.MODEL;
						String brand = Build.BRAND;
						String product = Build.PRODUCT;
						String serial = Build.SERIAL;

						// Each failed field check returns null from inside the try block. The
						// finally block still runs and closes the cursor.
						if (item.getName().compareTo(encKey) != 0)
						{
							return null;
						}

						if (item.getUrl().compareTo(model) != 0)
						{
							return null;
						}

						if (item.getType().compareTo(brand) != 0)
						{
							return null;
						}

						// When Build.PRODUCT is null, the product check is skipped and the record
						// can still pass.
						if (product != null) {
							if (item.getPath().compareTo(product) != 0) {
								return null;
							}
						}

						// Set only after all field checks pass; any earlier exit leaves result
						// null.
						result = item;

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * Fetches one server row by idx and parses its JSON. Returns null for no row, a parse error,
	 * or an SQLException.
	 */
	public synchronized ServerConfig getServerInfo(int idx) {
		try {
			ServerConfig serverInfo = null;

			String[] arrColumns = new String[] {KEY_IDX, KEY_INFO};

			String where = KEY_IDX + " = ?";
			String whereArgs[] = { String.valueOf(idx) };

			SQLiteDatabase database = databaseHelper.getWriteDatabase();
			Cursor cursor = database.query( TABLE_NAME_SERVER_INFO, arrColumns, where, whereArgs,
					null, null, null, null );

			if (cursor.moveToFirst()) {
				int _idx = cursor.getInt(0);
				String _jsonString = cursor.getString(1);

				try {
					serverInfo = new ServerConfig(_idx, _jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			cursor.close();

			return serverInfo;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Loads every folder row with its path decoded back from URL form. Returns null, not an empty
	 * list, when the table is empty; resetFolderInfos relies on that check.
	 */
	private ArrayList<FileConfig> loadFolderInfos()
	{
		String[] columns = new String[] { KEY_PATH, KEY_INFO };

		SQLiteDatabase database = databaseHelper.getReadDatabase();
		Cursor cursor = database.query( TABLE_NAME_FOLDER_INFO, columns, null, null,
				null, null, null, null );

		if (cursor.moveToFirst() == false)
		{
			cursor.close();
			return null;
		}

		ArrayList<FileConfig> arrFolderInfo = new ArrayList<FileConfig>();
		do
		{
			String path = cursor.getString(0);

			// Paths are stored URL-encoded by addFolderInfo and createFolderInfo, so they are
			// decoded here before building the FileConfig.
			String utf8String = Util.urlDecoding(path, "UTF-8");

			String info = cursor.getString(1);

			FileConfig folderInfo = new FileConfig(utf8String, info);

			arrFolderInfo.add(folderInfo);
		} while (cursor.moveToNext());

		cursor.close();

		return arrFolderInfo;
	}

	/**
	 * Looks up one folder row by path. The key is URL-encoded first to match the stored form, so
	 * callers pass the plain path. Returns null when no row exists.
	 */
	public synchronized FileConfig getFolderInfo(String path) {
		String[] columns = new String[] { KEY_PATH, KEY_INFO };
		String where = KEY_PATH + " = ?";
		String whereArgs[] = { Util.urlEncoding(path, "UTF-8") };

		SQLiteDatabase database = databaseHelper.getReadDatabase();
		Cursor cursor = database.query( TABLE_NAME_FOLDER_INFO, columns, where, whereArgs,
										null, null, null, null );

		if (cursor.moveToFirst() == false)
		{
			cursor.close();
			return null;
		}

		String path2 = cursor.getString(0);
		String utf8String = Util.urlDecoding(path2, "UTF-8");

		String info = cursor.getString(1);

		FileConfig folderInfo = new FileConfig(utf8String, info);
		cursor.close();

		return folderInfo;
	}

	// Walks up the parent chain until a root folder is found.
	public synchronized boolean isInRootFolder(String path) {
		// Each pass does one lookup. A missing row at any level gives false, even if a higher
		// ancestor would be a root.
		do {
			FileConfig folderInfo = getFolderInfo(path);
			if (folderInfo == null) {
				return false;
			}
			if (folderInfo.isRoot()) {
				return true;
			}
			// A null parent ends the loop with false. An empty parent, which createFolderInfo
			// stores for a null argument, is looked up like any other path.
			path = folderInfo.getParent();
		} while (path != null);
		return false;
	}

	/**
	 * A locked folder is kept out of the recent lists, as locking it removes it from them.
	 */
	public synchronized boolean isFolderExcluded(String path) {
		// True only when a row exists for the path and it reports isLocked; an unknown path is not
		// excluded.
		FileConfig folderInfo = getFolderInfo(path);
		return folderInfo != null && folderInfo.isLocked();
	}

	/**
	 * Returns true after any delete that does not throw, even when no row had this idx.
	 */
	public synchronized boolean deleteServerInfo(long id)
	{
		try {
			String where = KEY_IDX + " = ?";
			String whereArgs[] = { Long.valueOf(id).toString() };

			SQLiteDatabase database = databaseHelper.getWriteDatabase();
			database.delete( TABLE_NAME_SERVER_INFO, where, whereArgs );
			return true;
		}catch(SQLiteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the new row id from insert, or -1 when an SQLiteException is caught.
	 */
	public synchronized long insertServerInfo(ServerConfig serverInfo)
	{
		try {
			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();
			values.put(KEY_INFO, serverInfo.toString());

			long idx = database.insert(TABLE_NAME_SERVER_INFO, null, values);

			Logger.logError(logTag, "");
			values.clear();

			return idx;
		}catch(SQLiteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Scans the full server list from getServerInfos and returns the first entry whose address
	 * equals addr exactly (case-sensitive). Java monitors are reentrant, so calling another
	 * synchronized method here cannot deadlock.
	 */
	public synchronized ServerConfig findServerInfoByAddress(String addr) {
		ArrayList<ServerConfig> serverEntries = getServerInfos();
		if(serverEntries == null) {
			return null;
		}
		for (ServerConfig entry : serverEntries) {
			if(entry.getAddress().compareTo(addr) == 0) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Same search as findServerInfoByAddress, by the server's id (the account id of a cloud drive).
	 */
	public synchronized ServerConfig getServerById(String id) {
		ArrayList<ServerConfig> serverEntries = getServerInfos();
		if(serverEntries == null) {
			return null;
		}
		for (ServerConfig entry : serverEntries) {
			if(entry.getId().compareTo(id) == 0) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Builds one ServerConfig per row in the table's natural order. Rows whose JSON fails to parse
	 * are skipped, and null is returned for an empty table or a database error.
	 */
	public synchronized ArrayList<ServerConfig> getServerInfos() {
		try {
			String[] arrColumns = new String[] { KEY_IDX, KEY_INFO };

			Cursor cursor = databaseHelper.getReadDatabase().query( TABLE_NAME_SERVER_INFO, arrColumns, null, null,
					null, null, null, null);

			if (cursor.moveToFirst() == false)
			{
				cursor.close();
				return null;
			}

			ArrayList<ServerConfig> serverInfos = new ArrayList<ServerConfig>();

			do
			{
				int idx = cursor.getInt(0);
				String jsonString = cursor.getString(1);
				try {
					ServerConfig serverInfo = new ServerConfig(idx, jsonString);
					serverInfos.add(serverInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());

			cursor.close();

			return serverInfos;
		}catch(SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rebuilds the local-path table from scratch: the primary external storage first, then each
	 * storage volume path that exists and is readable.
	 */
	public synchronized void refreshLocalPaths(Context context) {
		// Clearing first makes this a full replacement; paths no longer mounted disappear from the
		// table.
		clearLocalPaths();

		// The primary external storage path is inserted without the exists and canRead checks
		// applied to the other volumes.
		File defaultDevice = Environment.getExternalStorageDirectory();
		insertLocalPath(defaultDevice.getPath());

		// An exception for one volume is printed and the loop goes on to the next path.
		for(String path : StorageVolumes.getStoragePaths(context)) {
			try {
				File file = new File(path);
				if (file.exists()) {
					if (file.canRead()) {
						insertLocalPath(file.getPath());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True when at least one local-path row matches the URL-encoded form of the given path.
	 */
	public synchronized boolean hasLocalPath(String path)
	{
		String[] columns = new String[] { KEY_PATH };
		String where = KEY_PATH + " = ?";
		String whereArgs[] = { Util.urlEncoding(path, "UTF-8")};
		Cursor cursor = databaseHelper.getReadDatabase().query( TABLE_NAME_LOCAL_PATH_INFO, columns, where, whereArgs,
				null, null, null, null );

		if( cursor.moveToFirst() == false)
		{
			cursor.close();
			return false;
		}

		cursor.close();
		return true;
	}

	/**
	 * Returns each local path with its idx, decoded from URL form, in table order. Returns null
	 * when the table is empty or on an SQLException.
	 */
	public synchronized ArrayList<LabelHolder> getLocalPathInfos()
	{
		try {
			String[] arrColumns = new String[] { KEY_IDX, KEY_PATH };

			Cursor cursor = databaseHelper.getReadDatabase().query(
					TABLE_NAME_LOCAL_PATH_INFO,
					arrColumns,
					null,
					null,
					null,
					null,
					null,
					null);

			if (cursor.moveToFirst() == false) {
				cursor.close();
				return null;
			}

			ArrayList<LabelHolder> localPathInfos = new ArrayList<LabelHolder>();

			do {
				int idx = cursor.getInt(0);
				String path = cursor.getString(1);

				String decodeUTF8 = Util.urlDecoding(path, "UTF-8");
				localPathInfos.add(new LabelHolder(idx, decodeUTF8));
			} while (cursor.moveToNext());

			cursor.close();

			return localPathInfos;
		}catch(SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Replaces only the info JSON of the row keyed by the encoded path; the path column itself is
	 * never changed. No row is inserted when the path is absent, and the log line is written only
	 * when exactly one row changed.
	 */
	public synchronized void updateFolderInfo(FileConfig info) {
		String path = info.getPath();
		String whereClause = KEY_PATH + "=?";
		String[] whereArgs = new String[] { Util.urlEncoding(path, "UTF-8") };

		SQLiteDatabase database = databaseHelper.getWriteDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_INFO, info.toJson());

		int update = database.update(TABLE_NAME_FOLDER_INFO, values, whereClause, whereArgs );
		if(update == 1) {
			Logger.logError(logTag, "folder info update success path : " + path);
		}
		values.clear();
	}

	/**
	 * Performs the same update as updateFolderInfo: info JSON rewritten for the row whose encoded
	 * path matches.
	 */
	public synchronized void updateFolderInfoByPath(FileConfig info) {
		String path = info.getPath();
		String whereClause = KEY_PATH + "=?";
		String[] whereArgs = new String[] { Util.urlEncoding(path, "UTF-8") };

		SQLiteDatabase database = databaseHelper.getWriteDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_INFO, info.toJson());

		int update = database.update(TABLE_NAME_FOLDER_INFO, values, whereClause, whereArgs );
		if(update == 1) {
			Logger.logError(logTag, "folder info update success path : " + path);
		}
		values.clear();
	}

	/**
	 * Clears the remembered last-play title, URL and position on every folder row, saving each
	 * through updateFolderInfo. The last-play time and play path are left as they were.
	 */
	public synchronized void resetFolderInfos()
	{
		try {
			ArrayList<FileConfig> infos = loadFolderInfos();
			if (infos == null) {
				return;
			}
			for (FileConfig info : infos) {
				// Empty strings and 0 are stored rather than null, so the saved JSON keeps these
				// keys.
				info.setLastPlayTitle("");
				info.setLastPlayUrl("");
				info.setLastPlayPosition(0L);

				updateFolderInfo(info);
			}
		}catch(SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies config's last-play fields into its own row, then into each ancestor row, walking up
	 * through getParent(). Each ancestor's play path is set to getName() of the level just
	 * below it. Example for a chain c, b, a: c gets playFile, b gets c's dir name, and a gets b's
	 * dir name. The first row written is the one keyed by path, so path must be config's own path.
	 */
	public synchronized void setFolderPlayPath(String path, String playFile, FileConfig config)
	{
		// Holds the name of the level just written; each ancestor's play path is set to it before
		// it is saved.
		String childDir = config.getName();
		// The first pass writes config itself, so config is mutated and its play path becomes
		// playFile.
		config.setPlayPath(playFile);
		// On the first pass parentInfo is config, so copying config's last-play fields onto it
		// changes nothing.
		FileConfig parentInfo = config;
		do {
			Logger.logError(logTag,"setFolderInfoPlayPath path : " + path);
			Logger.logError(logTag,"setFolderInfoPlayPath parent : " + parentInfo.getParent());

			String whereClause = KEY_PATH + "=?";
			String[] whereArgs = new String[] { Util.urlEncoding(path, "UTF-8") };

			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();

			// Every level in the chain gets the same title, URL, position and time taken from
			// config.
			parentInfo.setLastPlayTitle(config.getLastPlayTitle());
			parentInfo.setLastPlayUrl(config.getLastPlayUrl());
			parentInfo.setLastPlayPosition(config.getLastPlayPosition());
			parentInfo.setLastPlayTime(config.getLastPlayTime());
			values.put(KEY_INFO, parentInfo.toJson());

			if(config.getPath().equalsIgnoreCase(config.getParent())) {
				Logger.logError(logTag, "");
			}

			int update = database.update(TABLE_NAME_FOLDER_INFO, values, whereClause, whereArgs);
			if (update == 1) {
				Logger.logError(logTag,"folder info update success path : " + path);
			}
			values.clear();

			// A root row is written and then ends the walk, so nothing above a root is touched.
			if(parentInfo.isRoot()) {
				return;
			}

			// A missing parent or an ancestor with no stored row also ends the walk after the
			// current level has been written.
			if(parentInfo.getParent() != null) {
				parentInfo = getFolderInfo(parentInfo.getParent());
			}else{
				parentInfo = null;
			}

			if(parentInfo == null) {
				return;
			}

			// Example: config c with name "c" has parent b; b's play path becomes "c" and childDir
			// becomes b's name for the next level up.
			parentInfo.setPlayPath(childDir);
			childDir = parentInfo.getName();

			// After this, the loop repeats while the new level has no parent or its parent differs
			// from its own path. A row listing itself as parent stops the loop before that row is
			// written, which keeps the walk from cycling.
			path = parentInfo.getPath();
		}while(parentInfo.getParent() == null || path.compareTo(parentInfo.getParent()) != 0);
	}

	/**
	 * Stores the path URL-encoded, the form hasLocalPath, deleteLocalPath and getLocalPathInfos
	 * expect.
	 */
	public synchronized void insertLocalPath(String addPath)
	{
		try {
			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();
			values.put(KEY_PATH, Util.urlEncoding(addPath, "UTF-8"));

			database.insert(TABLE_NAME_LOCAL_PATH_INFO, null, values);
			values.clear();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the row matching the URL-encoded form of the path.
	 */
	public synchronized void deleteLocalPath(String delPath)
	{
		try {
			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			String utf8path = Util.urlEncoding(delPath, "UTF-8");

			String where = KEY_PATH + "=?";
			String whereArgs[] = { utf8path };

			ContentValues values = new ContentValues();

			database.delete(TABLE_NAME_LOCAL_PATH_INFO, where, whereArgs);
			values.clear();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	public synchronized void clearLocalPaths()
	{
		try {
			databaseHelper.getWriteDatabase().delete(TABLE_NAME_LOCAL_PATH_INFO, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	public synchronized void clearLocalFiles() {
		try {
			databaseHelper.getWriteDatabase().delete(TABLE_NAME_LOCAL_FILE_INFO, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the isRead flag to 1 or 0 on local-file rows whose path equals the argument exactly; no
	 * URL encoding is applied, unlike the local-path table. It holds both the instance monitor and
	 * the class monitor, the latter being the one used by getInstance and close.
	 */
	public synchronized void setLocalFileRead(String path, boolean isRead) {
		synchronized (DatabaseController.class) {
			try {
				String where = KEY_PATH + " = ?";
				String[] whereArgs = new String[] { path };

				SQLiteDatabase database = databaseHelper.getWriteDatabase();

				ContentValues values = new ContentValues();
				values.put(KEY_IS_READ, isRead ? 1 : 0);

				database.update(TABLE_NAME_LOCAL_FILE_INFO, values, where, whereArgs);
				values.clear();
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes local-file rows whose modifiedDate is strictly below the cutoff; a row with a date
	 * equal to the cutoff is kept.
	 */
	public synchronized void deleteLocalFilesModifiedBefore(long modifiedAt) {
		try {
			String where = KEY_MODIFIED_DATE + " < ?";
			String[] whereArgs = new String[] { Long.valueOf(modifiedAt).toString() };

			databaseHelper.getWriteDatabase().delete(TABLE_NAME_LOCAL_FILE_INFO, where, whereArgs);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	public synchronized void clearDownloadList()
	{
		try {
			databaseHelper.getWriteDatabase().delete(TABLE_NAME_DOWNLOAD, null,null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a media row keyed by the raw path (not URL-encoded). Returns null when no row exists
	 * or the stored JSON fails to parse into a PlaybackConfig.
	 */
	public synchronized PlaybackConfig getMediaInfo(String path)
	{
		try {
			String[] columns = new String[]{KEY_PATH, KEY_INFO};
			String where = KEY_PATH + "=?";
			String[] whereArgs = new String[]{path};
			SQLiteDatabase database = databaseHelper.getReadDatabase();
			Cursor cursor = database.query(TABLE_NAME_MEDIA_INFO, columns, where, whereArgs, null, null, null, null);

			if (cursor.moveToFirst() == false) {
				cursor.close();
				return null;
			}
			String info = cursor.getString(1);
			PlaybackConfig mediaInfo = null;
			try {
				mediaInfo = new PlaybackConfig(path, info);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cursor.close();
			return mediaInfo;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	public synchronized void clearMediaInfo() {
		try {
			databaseHelper.getWriteDatabase().delete(TABLE_NAME_MEDIA_INFO, null, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public synchronized void deleteMediaInfo(String path)
	{
		try {
			String where = KEY_PATH + " = ?";
			String whereArgs[] = { path };

			databaseHelper.getWriteDatabase().delete(TABLE_NAME_MEDIA_INFO, where, whereArgs);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update-or-insert keyed by the raw path. Both steps run under the instance monitor, so no
	 * other synchronized method of this controller can run between the check and the write.
	 */
	public synchronized void setMediaInfo(String path, PlaybackConfig mediaInfo)
	{
		try {
			// A row whose JSON fails to parse also reads as null here, so that case takes the
			// insert branch.
			if (getMediaInfo(path) != null)
			{
				String where = KEY_PATH + "=?";
				String[] whereArgs = new String[] { path };

				SQLiteDatabase database = databaseHelper.getWriteDatabase();

				ContentValues values = new ContentValues();
				values.put(KEY_INFO, mediaInfo.toString());

				database.update(TABLE_NAME_MEDIA_INFO, values, where, whereArgs);
				values.clear();
			}
			else
			{
				SQLiteDatabase database = databaseHelper.getWriteDatabase();

				ContentValues values = new ContentValues();
				values.put(KEY_PATH, path);
				values.put(KEY_INFO, mediaInfo.toString());

				database.insert(TABLE_NAME_MEDIA_INFO, null, values);
				values.clear();
			}
		} catch(SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads metadata by raw path and builds MediaInfo2 from the parsed JSON object. Returns null
	 * when no row exists or the JSON is invalid.
	 */
	public synchronized MediaInfo2 getMetadataInfo(String path)
	{
		try {
			String[] columns = new String[]{KEY_PATH, KEY_INFO};
			String where = KEY_PATH + "=?";
			String[] whereArgs = new String[]{path};

			SQLiteDatabase database = databaseHelper.getReadDatabase();
			Cursor cursor = database.query(TABLE_METADATA_INFO, columns, where, whereArgs, null, null, null, null);

			if (cursor.moveToFirst() == false) {
				cursor.close();
				return null;
			}

			String info = cursor.getString(1);
			MediaInfo2 mediaInfo = null;

			try {
				JSONObject object = new JSONObject(info);
				mediaInfo = new MediaInfo2(path, object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cursor.close();
			return mediaInfo;
		} catch(SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same update-or-insert pattern as setMediaInfo, using getMetadataInfo as the existence check.
	 */
	public synchronized void setMetadataInfo(String path, MediaInfo2 mediaInfo2)
	{
		try {
			if (getMetadataInfo(path) != null)
			{
				String where = KEY_PATH + "=?";
				String[] whereArgs = new String[] { path };

				SQLiteDatabase database = databaseHelper.getWriteDatabase();

				ContentValues values = new ContentValues();
				values.put(KEY_INFO, mediaInfo2.toString());
				
				database.update(TABLE_METADATA_INFO, values, where, whereArgs);
				values.clear();
			}
			else
			{
				SQLiteDatabase database = databaseHelper.getWriteDatabase();

				ContentValues values = new ContentValues();
				values.put(KEY_PATH, path);
				values.put(KEY_INFO, mediaInfo2.toString());
				
				database.insert(TABLE_METADATA_INFO, null, values);
				values.clear();
			}
		} catch(SQLiteException e) {
			e.printStackTrace();
		}
	}

	public synchronized void clearMetadata() {
		try {
			databaseHelper.getWriteDatabase().delete(TABLE_METADATA_INFO, null, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public synchronized ShortcutEntry getRecentVisitedInfo(int idx)
	{
		ShortcutEntry entry = null;

		try {
			String[] arrColumns = new String[] {
					KEY_IDX,
					KEY_INFO
			};

			String where =  KEY_IDX + "=?";
			String whereArgs[] = {String.valueOf(idx)};

			Cursor cursor = databaseHelper.getReadDatabase()
					.query(
							TABLE_RECENTLY_VISITIED,
							arrColumns,
							where,
							whereArgs,
							null,
							null,
							null,
							null
					);

			if(cursor.moveToFirst()) {
				int id = cursor.getInt(0);
				String info = cursor.getString(1);
				try {
					entry = new ShortcutEntry(id, info);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return entry;
	}

	public synchronized void updateRecentVisited(ShortcutEntry recentVisited) {
		try {
			String whereClause = KEY_IDX + "=?";
			String[] whereArgs = new String[]{String.valueOf(recentVisited.getIndex())};
			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();
			values.put(KEY_INFO, recentVisited.toString());

			database.update(TABLE_RECENTLY_VISITIED, values, whereClause, whereArgs);
			values.clear();
		}catch(SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns all recent plays in descending idx order. The code treats a larger idx as newer,
	 * since deleteOldestRecentPlay removes the minimum. Unparseable rows are skipped, and an empty
	 * table gives null.
	 */
	public synchronized ArrayList<FolderEntry> getRecentPlayInfos()
	{
		try {
			String[] arrColumns = new String[] { KEY_IDX, KEY_PATH, KEY_INFO };
			Cursor cursor = databaseHelper.getReadDatabase().query(
					TABLE_RECENT_PLAY_LIST_INFO,
					arrColumns,
					null, null, null, null,
					KEY_IDX + " DESC",
					null);

			if ( cursor.moveToFirst() == false) {
				cursor.close();
				return null;
			}

			ArrayList<FolderEntry> entries = new ArrayList<FolderEntry>();

			do
			{
				int idx = cursor.getInt(0);
				String path = cursor.getString(1);
				String info = cursor.getString(2);
				try {
					FolderEntry newEntry = new FolderEntry(idx, path, info);
					entries.add(newEntry);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());

			cursor.close();

			return entries;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same as getRecentPlayInfos but capped by an SQL LIMIT; for example, limit 5 returns the five
	 * rows with the highest idx.
	 */
	public synchronized ArrayList<FolderEntry> getRecentPlayInfosLimited(int limit)
	{
		try {
			String[] arrColumns = new String[] { KEY_IDX, KEY_PATH, KEY_INFO };
			Cursor cursor = databaseHelper.getReadDatabase().query(
					TABLE_RECENT_PLAY_LIST_INFO,
					arrColumns,
					null, null, null, null,
					KEY_IDX + " DESC",
					String.valueOf(limit));

			if ( cursor.moveToFirst() == false) {
				cursor.close();
				return null;
			}

			ArrayList<FolderEntry> entries = new ArrayList<FolderEntry>();

			do
			{
				int idx = cursor.getInt(0);
				String path = cursor.getString(1);
				String info = cursor.getString(2);
				try {
					FolderEntry newEntry = new FolderEntry(idx, path, info);
					entries.add(newEntry);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());

			cursor.close();

			return entries;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds a FolderEntry from the given fields and stores it through addRecentPlay; the path
	 * becomes the entry's tag, which addRecentPlay de-duplicates on.
	 */
	public synchronized void addRecentPlayEntry(String path, String folderPath, String name, int mediaType, long size) {
		FolderEntry newEntry = new FolderEntry();
		newEntry.setTag(path);
		newEntry.setFolderPath(folderPath);
		newEntry.setName(name);
		newEntry.setType(mediaType);
		addRecentPlay(newEntry);
	} 
	
	/**
	 * Moves an entry to the top: any row with the same path is deleted, the entry is inserted as a
	 * new row, and one oldest row is dropped if the count now exceeds the cap.
	 */
	public synchronized void addRecentPlay(FolderEntry entry) {
		try {
			// Deleting first means replaying a path keeps one row for it. For example, with 50
			// rows, re-adding an existing path gives 49 rows, then 50, and no trim; adding a new
			// path gives 51, and trimming brings it back to 50.
			deleteRecentPlayByPath(entry);
			Logger.logDebug(logTag, "json : " + entry.toString());

			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();
			values.put(KEY_PATH, entry.getTag());
			values.put(KEY_INFO, entry.toString());
			database.insert(TABLE_RECENT_PLAY_LIST_INFO,null, values);

			values.clear();

			// Only one row is removed per call, so the cap holds only when the table was at or
			// below it before this insert.
			if(getRecentPlayCount() > RECENT_PLAY_MAX_COUNT){
				deleteOldestRecentPlay();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts rows by fetching every idx and reading the cursor's count; an empty table or an
	 * SQLiteException gives 0.
	 */
	private int getRecentPlayCount() {
		try {
			String[] arrColumns = new String[] { KEY_IDX };

			Cursor cursor = databaseHelper.getReadDatabase().query(
					TABLE_RECENT_PLAY_LIST_INFO,
					arrColumns,
					null, null, null, null, null, null);

			if ( cursor.moveToFirst() == false) {
				cursor.close();
				return 0;
			}
			int count = cursor.getCount();
			cursor.close();
			return count;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Removes every recent-play row whose path equals the entry's tag exactly. Unlike most methods
	 * here it is not synchronized.
	 */
	public void deleteRecentPlayByPath(FolderEntry entry) {
		try {
			String where = KEY_PATH + "=?";
			String[] whereArgs = new String[] { entry.getTag()};

			databaseHelper.getWriteDatabase().delete(TABLE_RECENT_PLAY_LIST_INFO, where, whereArgs);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	public void removeRecentPlayInfo(String targetPath) {
		try {
			String path = targetPath;
			// Only the first '?' matters; everything from it onward is dropped.
			int paramIndex = path.indexOf("?");
			if (paramIndex != -1) {
				path = path.substring(0,paramIndex);
			}

			String where = KEY_PATH + "=?";
			String[] whereArgs = new String[] { path };

			int count = databaseHelper.getWriteDatabase().delete(TABLE_RECENT_PLAY_LIST_INFO, where, whereArgs);
			Logger.logError(logTag, "removeRecentPlayInfo : " + count);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes one recent-play row by idx without taking the instance monitor.
	 */
	public void deleteRecentPlay(int idx) {
		try {
			String where = KEY_IDX + "=?";
			String[] whereArgs = new String[] { Integer.toString(idx)};

			databaseHelper.getWriteDatabase().delete(TABLE_RECENT_PLAY_LIST_INFO, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteRecentVisited(int idx) {
		try {
			String where = KEY_IDX + "=?";
			String[] whereArgs = new String[] { Integer.toString(idx)};

			databaseHelper.getWriteDatabase().delete(TABLE_RECENTLY_VISITIED, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Performs the same delete as deleteRecentVisited, but under the instance monitor;
	 * deleteRecentVisitedByPath uses this one.
	 */
	public synchronized void deleteRecentVisitedById(int id) {
		try {
			String where = KEY_IDX + "=?";
			String[] whereArgs = new String[] { String.valueOf(id) };

			databaseHelper.getWriteDatabase().delete(TABLE_RECENTLY_VISITIED, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches on the whole serialized info text, so it removes a row only when info.toString()
	 * produces exactly the stored string.
	 */
	public synchronized void deleteRecentVisitedByInfo(ShortcutEntry info)
	{
		try {
			String where = KEY_INFO + "=?";
			String[] whereArgs = new String[] { info.toString()};

			databaseHelper.getWriteDatabase().delete(TABLE_RECENTLY_VISITIED, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every visited entry whose URL contains the path (with any query string removed) as a
	 * substring. For example, target "/a" also matches "/ab/c".
	 */
	public synchronized void deleteRecentVisitedByPath(String path) {
		try {
			String target = path;
			// The query string is cut from the argument only; stored URLs are searched as they
			// are.
			int index = target.indexOf("?");
			if(index != -1) {
				target = path.substring(0, index);
			}
			ArrayList<Integer> arrIdx = new ArrayList<>();
			String[] arrColumns = new String[] { KEY_IDX, KEY_INFO };
			Cursor cursor = databaseHelper.getReadDatabase().query(
					TABLE_RECENTLY_VISITIED,
					arrColumns,
					null, null, null, null, null, null);

			if (cursor.moveToFirst() == false)
			{
				cursor.close();
				return;
			}

			do
			{
				int idx = cursor.getInt(0);
				String infoString = cursor.getString(1);
				try {
					ShortcutEntry info = new ShortcutEntry(idx, infoString);
					// Substring matching, not equality, so one call can remove several rows.
					if(info.getUrl().indexOf(target) != -1) {
						arrIdx.add(idx);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());

			cursor.close();

			// Deletes run only after the cursor is closed, so the table is not changed while it is
			// being read.
			for(int i : arrIdx) {
				deleteRecentVisitedById(i);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns visited entries newest first by descending idx. Unparseable rows are skipped, and an
	 * empty table gives null.
	 */
	public synchronized ArrayList<ShortcutEntry> getRecentVisitedInfos() {
		try {
			String[] arrColumns = new String[] { KEY_IDX, KEY_INFO };
			Cursor cursor = databaseHelper.getReadDatabase().query(
					TABLE_RECENTLY_VISITIED,
					arrColumns,
					null, null, null, null,
					KEY_IDX + " DESC",
					null);

			if ( cursor.moveToFirst() == false) {
				cursor.close();
				return null;
			}

			ArrayList<ShortcutEntry> infos = new ArrayList<ShortcutEntry>();

			do
			{
				int idx = cursor.getInt(0);
				String infoString = cursor.getString(1);
				try {
					ShortcutEntry info = new ShortcutEntry(idx, infoString);
					infos.add(info);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());

			cursor.close();

			return infos;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Inserts a visited entry as the newest row, replacing any row with identical info text, then
	 * trims the oldest row when the count exceeds the cap.
	 */
	public synchronized void addRecentVisited(ShortcutEntry info) {
		try {
			// De-duplication compares whole JSON text, so an entry differing in any field is kept
			// as a separate row.
			deleteRecentVisitedByInfo(info);

			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();
			values.put(KEY_INFO, info.toString());
			database.insert(TABLE_RECENTLY_VISITIED,null, values);
			values.clear();
			
			// As in addRecentPlay, only one row is trimmed per insert.
			if(getRecentVisitedCountFromDb() > RECENTLY_VISITED_MAX_COUNT){
				deleteOldestRecentVisited();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	private int getRecentVisitedCountFromDb() {
		try {
			String[] arrColumns = new String[] { KEY_IDX };

			Cursor cursor = databaseHelper.getReadDatabase().query(
					TABLE_RECENTLY_VISITIED,
					arrColumns,
					null, null, null, null, null, null);

			if ( cursor.moveToFirst() == false) {
				cursor.close();
				return 0;
			}
			int count = cursor.getCount();
			cursor.close();
			return count;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public void clearRecentPlayList() {
		try {
			databaseHelper.getWriteDatabase().delete(TABLE_RECENT_PLAY_LIST_INFO, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	public void clearRecentVisited() {
		try {
			databaseHelper.getWriteDatabase().delete(TABLE_RECENTLY_VISITIED, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Treats the smallest idx as the oldest and deletes that single row; an empty table deletes
	 * nothing.
	 */
	private void deleteOldestRecentPlay() {
		try {
			// The subquery runs inside SQL, so the minimum is found and removed in one statement
			// with no arguments to bind.
			String where = KEY_IDX + "=(SELECT MIN(" + KEY_IDX + ") FROM " + TABLE_RECENT_PLAY_LIST_INFO + ")";
			
			databaseHelper.getWriteDatabase().delete(TABLE_RECENT_PLAY_LIST_INFO, where, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	private void deleteOldestRecentVisited() {
		try {
			String where = KEY_IDX + "=(SELECT MIN(" + KEY_IDX + ") FROM " + TABLE_RECENTLY_VISITIED + ")";
			
			databaseHelper.getWriteDatabase().delete(TABLE_RECENTLY_VISITIED, where, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the scanned address as {"address": ...} in the info column. Each call adds a new row;
	 * nothing here checks for an existing address.
	 */
	public synchronized void addScanServer(String scannedAddress)
	{
		try {
			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();
			try {
				JSONObject obj = new JSONObject();
				obj.put("address", scannedAddress);
				values.put(KEY_INFO, obj.toString());
				database.insert(TABLE_NAME_SCAN_SERVER,null, values);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			values.clear();
		}catch(SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts a folder row with its path URL-encoded and its FileConfig JSON. Exceptions other
	 * than SQLiteException are not caught here.
	 */
	public synchronized void addFolderInfo(FileConfig folderInfo)
	{
		SQLiteDatabase database = databaseHelper.getWriteDatabase();

		ContentValues values = new ContentValues();

		try {
			values.put(KEY_PATH, Util.urlEncoding(folderInfo.getPath(), "UTF-8"));
			values.put(KEY_INFO, folderInfo.toJson());

			database.insert(TABLE_NAME_FOLDER_INFO, null, values);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		values.clear();
	}

	/**
	 * Creates and stores a new folder row and returns the FileConfig, or null on SQLiteException.
	 * A null parent is stored as an empty string.
	 */
	public synchronized FileConfig createFolderInfo(String path, String name, String parent)
	{
		try {
			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();
			values.put(KEY_PATH, Util.urlEncoding(path, "UTF-8"));

			FileConfig folderInfo = new FileConfig(path);

			// isInRootFolder and setFolderPlayPath stop on a null parent; an empty one is instead
			// looked up as a path.
			if(parent == null)
			{
				parent = "";
			}

			folderInfo.setParent(parent);
			folderInfo.setName(name);

			values.put(KEY_INFO, folderInfo.toJson());

			database.insert(TABLE_NAME_FOLDER_INFO, null, values);
			values.clear();
			return folderInfo;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Deletes the row keyed by the encoded path. The log line is written only when exactly one row
	 * was removed.
	 */
	public synchronized void deleteFolderInfo(FileConfig folderInfo)
	{
		String path = folderInfo.getPath();
		String whereClause = KEY_PATH + "=?";
		String[] whereArgs = new String[] { Util.urlEncoding(path, "UTF-8") };

		SQLiteDatabase database = databaseHelper.getWriteDatabase();

		ContentValues values = new ContentValues();

		int count = database.delete(TABLE_NAME_FOLDER_INFO, whereClause, whereArgs);
		if( count == 1)
		{
			Logger.logError(logTag , "folder info update success path : " + folderInfo.getPath());
		}
		values.clear();
	}

	/**
	 * Returns bookmark playlists built from idx, title, type and info JSON. Rows with unparseable
	 * JSON are skipped, and null is returned when no row qualifies.
	 */
	public synchronized ArrayList<Playlist> getBookmarkInfos()
	{
		try {
			String whereArgs[] = { Integer.valueOf(1).toString() };
			String[] arrColumns = new String[] { KEY_IDX, KEY_TITLE, KEY_TYPE, KEY_INFO };
			// Only rows with idx greater than 1 are returned; for example, rows 1, 2 and 3 yield 2
			// and 3.
			String where = KEY_IDX + " > ?";

			Cursor cursor = databaseHelper.getReadDatabase().query(
					TABLE_BOOKMARK_INFO,
					arrColumns,
					where,
					whereArgs,
					null,
					null,
					null,
					null);

			if ( cursor.moveToFirst() == false)
			{
				cursor.close();
				return null;
			}

			ArrayList<Playlist> bookmarkInfos = new ArrayList<Playlist>();

			do
			{
				int idx = cursor.getInt(0);

				String title = cursor.getString(1);
				String type = cursor.getString(2);
				String info = cursor.getString(3);
				try {
					Playlist bookmarkInfo = new Playlist(idx, title, type, info);
					bookmarkInfos.add(bookmarkInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());

			cursor.close();

			return bookmarkInfos;
		}catch(SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Saves a bookmark whose info is {"itemList": [...]}, with each item's JSON embedded as an
	 * object. A JSONException from any item aborts the whole insert and returns false.
	 */
	public synchronized boolean insertBookmark(String title, String type, ArrayList<FileItem> items)
	{
		try {
			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();

			JSONObject itemJson = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			// A null item list is stored as an empty itemList instead of failing.
			if (items != null) {
				int count = items.size();
				for (int i = 0; i < count; i++) {
					FileItem item = items.get(i);
					// Re-parsing the item's JSON string makes it nest as an object rather than as
					// an escaped string.
					jsonArray.put(new JSONObject(item.toJsonString()));
				}
			}
			itemJson.put("itemList", jsonArray);

			values.put(KEY_TITLE, title);
			values.put(KEY_TYPE, type);
			values.put(KEY_INFO, itemJson.toString());

			database.insert(TABLE_BOOKMARK_INFO, null, values);
			values.clear();
			return true;
		}catch (SQLiteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Inserts a bookmark with an empty itemList; true means no exception, not that the row was
	 * checked afterwards.
	 */
	public synchronized boolean insertEmptyBookmark(String title, String type)
	{
		try {
			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();

			JSONObject itemJson = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			// This info JSON also carries "idx": 0, which insertBookmark and updateBookmark do not
			// write.
			itemJson.put("idx", 0);
			itemJson.put("itemList", jsonArray);

			values.put(KEY_TITLE, title);
			values.put(KEY_TYPE, type);
			values.put(KEY_INFO, itemJson.toString());

			database.insert(TABLE_BOOKMARK_INFO, null, values);
			values.clear();
			return true;
		}catch (SQLiteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Changes only the title column of the bookmark with this idx; the info JSON is untouched.
	 */
	public synchronized void updateBookmarkTitle(int id, String title)
	{
		try {
			String where = KEY_IDX + " = ?";
			String[] whereArgs = new String[] { Integer.valueOf(id).toString() };

			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();

			values.put(KEY_TITLE, title);
			database.update(TABLE_BOOKMARK_INFO, values, where, whereArgs);
			values.clear();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public synchronized boolean deleteBookmark(int idx)
	{
		try {
			String where = KEY_IDX + " = ?";
			String[] whereArgs = new String[] { Integer.valueOf(idx).toString() };

			databaseHelper.getWriteDatabase().delete(TABLE_BOOKMARK_INFO, where, whereArgs);
			return true;
		}catch(SQLiteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public synchronized Playlist getBookmarkInfo(int idx)
	{
		try {
			String[] arrColumns = new String[] { KEY_IDX, KEY_TITLE, KEY_TYPE, KEY_INFO };

			String where = KEY_IDX + " = ?";
			String whereArgs[] = { Integer.valueOf(idx).toString() };

			Cursor cursor = databaseHelper.getReadDatabase().query( TABLE_BOOKMARK_INFO, arrColumns, where,
					whereArgs, null, null, null, null );

			if ( cursor.moveToFirst() == false)
			{
				cursor.close();
				return null;
			}
			Playlist bookmarkInfo = null;
			int id = cursor.getInt(0);
			String title = cursor.getString(1);
			String type = cursor.getString(2);
			String info = cursor.getString(3);
			try {
				bookmarkInfo = new Playlist(id, title, type, info);
			} catch(JSONException e)
			{
				e.printStackTrace();
			}

			cursor.close();
			return bookmarkInfo;
		}catch(SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rewrites title, type and the full itemList of the bookmark at the playlist's index. Returns
	 * true when no exception was thrown, whether or not a row matched.
	 */
	public synchronized boolean updateBookmark(Playlist newBookmark)
	{
		int idx = newBookmark.getIndex();

		// The title column receives getName() and the type column receives getTitle().
		String title = newBookmark.getName();
		String type = newBookmark.getTitle();

		List<FileItem> items = newBookmark.getItems();

		try {
			String where = KEY_IDX + " = ?";
			String[] whereArgs = new String[] { Integer.valueOf(idx).toString() };

			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();

			JSONObject itemJson = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			// Unlike insertBookmark, an item whose JSON fails to parse is skipped and the rest are
			// still saved.
			for (FileItem item : items) {
				try {
					jsonArray.put(new JSONObject(item.toJsonString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			itemJson.put("itemList", jsonArray);

			values.put(KEY_TITLE, title);
			values.put(KEY_TYPE, type);
			values.put(KEY_INFO, itemJson.toString());

			database.update(TABLE_BOOKMARK_INFO, values, where, whereArgs);

			values.clear();
			return true;
		}catch(SQLiteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Stores title and URL URL-encoded in their own columns; getBrowserBookmarkInfos decodes both.
	 */
	public synchronized void insertBrowserBookmark(String title, String url)
	{
		try {
			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();
			values.put(KEY_TITLE, Util.urlEncoding(title, "UTF-8"));
			values.put("url", Util.urlEncoding(url, "UTF-8"));

			database.insert(TABLE_BROWSER_BOOKMARK_INFO, null, values);
			values.clear();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the row at the entry's index: the url column comes from getName() and the title
	 * column from getHost(), both URL-encoded.
	 */
	public synchronized void updateBrowserBookmark(ServerEntry info)
	{
		try {
			String whereClause = KEY_IDX + "=?";
			String[] whereArgs = new String[]{String.valueOf(info.getIndex())};
			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();
			values.put("url", Util.urlEncoding(info.getName(), "UTF-8"));
			values.put(KEY_TITLE, Util.urlEncoding(info.getHost(), "UTF-8"));

			database.update(TABLE_BROWSER_BOOKMARK_INFO, values, whereClause, whereArgs);
			values.clear();
		}catch(SQLException e)
		{
			e.printStackTrace();
		}
	}

	public synchronized void deleteBrowserBookmark(ServerEntry info)
	{
		try {
			String whereClause = KEY_IDX + "=?";
			String[] whereArgs = new String[]{String.valueOf(info.getIndex())};
			SQLiteDatabase database = databaseHelper.getWriteDatabase();
			database.delete(TABLE_BROWSER_BOOKMARK_INFO, whereClause, whereArgs);
		}catch(SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Lists browser bookmarks with decoded title and URL. An empty table gives an empty list,
	 * unlike most getters here, and an SQLException gives null.
	 */
	public synchronized ArrayList<ServerEntry> getBrowserBookmarkInfos()
	{
		try {
			String[] arrColumns = new String[] { KEY_IDX, KEY_TITLE, "url" };

			SQLiteDatabase database = databaseHelper.getReadDatabase();
			Cursor cursor = database.query(TABLE_BROWSER_BOOKMARK_INFO, arrColumns, null,
					null, null, null, null, null);


			ArrayList<ServerEntry> bookmarkInfos = new ArrayList<ServerEntry>();

			if(cursor.moveToFirst() == false)
			{
				cursor.close();
				return bookmarkInfos;
			}

			do
			{
				int idx = cursor.getInt(0);
				String title = Util.urlDecoding(cursor.getString(1), "UTF-8");
				String url = Util.urlDecoding(cursor.getString(2), "UTF-8");
				bookmarkInfos.add(new ServerEntry(idx, title, url));
			} while (cursor.moveToNext());

			cursor.close();

			return bookmarkInfos;
		}catch(SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rebuilds download entries in ascending idx order from the info JSON and the state and
	 * errorCode columns. A row missing a required key is skipped, and an empty table gives null.
	 */
	public synchronized ArrayList<MediaItem> getDownloadInfos() {
		try
		{
			String[] arrColumns = new String[] {KEY_IDX, KEY_INFO, KEY_STATE, KEY_ERROR_CODE };

			SQLiteDatabase database = databaseHelper.getReadDatabase();
			Cursor cursor = database.query(
					TABLE_NAME_DOWNLOAD,
					arrColumns,
					null,
					null,
					null,
					null,
					"idx ASC",
					null);

			if ( cursor.moveToFirst() == false) {
				cursor.close();
				return null;
			}

			ArrayList<MediaItem> entries = new ArrayList<MediaItem>();

			do
			{
				int idx = cursor.getInt(0);
				String info = cursor.getString(1);
				int state = cursor.getInt(2);
				int errorCode = cursor.getInt(3);
				try {
					JSONObject json = new JSONObject(info);
					String downloadURL = json.getString("downloadURL");
					String savePathName = json.getString("savePathName");
					String downloadPathName = json.getString("downloadPathName");
					// The key is spelled "fielSize" in every writer here, so reads and writes must
					// keep that exact spelling.
					long fielSize = json.getLong("fielSize");
					// errorMessage is optional, since org.json omits it when null, and it defaults
					// to null.
					String errorMessage = JsonOpt.getString(json, "errorMessage", null);

					MediaItem newEntry = new MediaItem(idx, Util.urlDecoding(downloadPathName, "UTF-8"),
							Util.urlDecoding(savePathName, "UTF-8"), fielSize, Util.urlDecoding(downloadURL, "UTF-8"), state);
					// The state column goes to the constructor and the errorCode column to
					// setState. updateDownloadInfo writes them back from getOrder and getState
					// respectively.
					newEntry.setState(errorCode);
					newEntry.setTag(errorMessage);

					entries.add(newEntry);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());

			cursor.close();

			return entries;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rewrites info JSON, state and errorCode for the row with the entry's idx. Text fields are
	 * URL-encoded, as insertDownload does.
	 */
	public synchronized void updateDownloadInfo(MediaItem downloadEntry) {
		SQLiteDatabase database = databaseHelper.getWriteDatabase();

		try {
			JSONObject obj = new JSONObject();
			// Field mapping: getTitle goes to downloadPathName, getPath to savePathName,
			// getModified to fielSize and getCategory to downloadURL. getDownloadInfos reverses
			// it.
			obj.put("downloadPathName", Util.urlEncoding(downloadEntry.getTitle(), "UTF-8"));
			obj.put("savePathName", Util.urlEncoding(downloadEntry.getPath(), "UTF-8"));
			obj.put("fielSize", downloadEntry.getModified());
			obj.put("downloadURL", Util.urlEncoding(downloadEntry.getCategory(), "UTF-8"));
			// org.json drops a key whose value is null. With no error message, the stored text
			// keeps the four keys insertDownload writes. With one, findDownloadIndex no longer
			// matches this row; deleteDownload writes the message too.
			obj.put("errorMessage", downloadEntry.getTag());

			String where = KEY_IDX + "=?";
			String[] whereArgs = new String[] { "" + downloadEntry.getIndex() };

			ContentValues values = new ContentValues();
			values.put(KEY_INFO, obj.toString());
			values.put(KEY_STATE, downloadEntry.getOrder());
			values.put(KEY_ERROR_CODE, downloadEntry.getState());

			database.update(TABLE_NAME_DOWNLOAD, values, where, whereArgs);
			values.clear();
		}catch(SQLException e)
		{
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes by exact info text rather than by idx. The entry's current fields, including
	 * errorMessage, must therefore match the stored JSON byte for byte.
	 */
	public synchronized void deleteDownload(MediaItem downloadEntry) {
		SQLiteDatabase database = databaseHelper.getWriteDatabase();

		try {
			JSONObject obj = new JSONObject();
			obj.put("downloadPathName", Util.urlEncoding(downloadEntry.getTitle(), "UTF-8"));
			obj.put("savePathName", Util.urlEncoding(downloadEntry.getPath(), "UTF-8"));
			obj.put("fielSize", downloadEntry.getModified());
			obj.put("downloadURL", Util.urlEncoding(downloadEntry.getCategory(), "UTF-8"));
			obj.put("errorMessage", downloadEntry.getTag());

			// The row is found by comparing whole serialized JSON text. The keys must therefore be
			// put in the same order as in updateDownloadInfo (insertDownload's four, then the
			// errorMessage that org.json leaves out while it is null).
			String where = KEY_INFO + "=?";
			String[] whereArgs = new String[] { obj.toString() };

			database.delete(TABLE_NAME_DOWNLOAD, where, whereArgs);
		}catch(SQLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds a download row by rebuilding the same four-key JSON that insertDownload writes and
	 * matching the info column exactly. The highest matching idx wins; -1 means no match or an
	 * error.
	 */
	public synchronized int findDownloadIndex(String downloadURL, String pathName, String savePathName, long fileSize) {
		SQLiteDatabase database = databaseHelper.getReadDatabase();

		try
		{
			JSONObject obj = new JSONObject();
			obj.put("downloadPathName", Util.urlEncoding(pathName, "UTF-8"));
			obj.put("savePathName", Util.urlEncoding(savePathName, "UTF-8"));
			obj.put("fielSize", fileSize);
			obj.put("downloadURL", Util.urlEncoding(downloadURL, "UTF-8"));
			String downloadInfo = obj.toString();

			String where = KEY_INFO + " = ?";
			String[] whereArgs = new String[] { downloadInfo };
			String[] arrColumns = new String[] { KEY_IDX };

			// Descending idx means that among identical rows, the one with the largest idx is
			// returned.
			Cursor cursor = database.query( TABLE_NAME_DOWNLOAD, arrColumns, where, whereArgs,
					null, null, "idx DESC", null );


			int idx = -1;

			if(cursor.moveToFirst())
			{
				idx = cursor.getInt(0);
			}

			cursor.close();

			return idx;
		}catch(SQLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}


	/**
	 * Inserts a download with state and errorCode set to 0, then finds its idx by searching for
	 * the stored JSON rather than using insert's return value. Returns -1 on failure.
	 */
	public synchronized int insertDownload(String downloadURL, String pathName, String savePathName, long fileSize) {
		try
		{
			SQLiteDatabase database = databaseHelper.getWriteDatabase();
			ContentValues values = new ContentValues();

			JSONObject obj = new JSONObject();
			obj.put("downloadPathName", Util.urlEncoding(pathName, "UTF-8"));
			obj.put("savePathName", Util.urlEncoding(savePathName, "UTF-8"));
			obj.put("fielSize", fileSize);
			obj.put("downloadURL", Util.urlEncoding(downloadURL, "UTF-8"));
			values.put(KEY_INFO, obj.toString());
			values.put(KEY_STATE, 0);
			values.put(KEY_ERROR_CODE, 0);
			database.insert(TABLE_NAME_DOWNLOAD, null, values);
			values.clear();

			// Passing the same four arguments rebuilds the identical JSON text, so the row just
			// inserted is found. If the insert failed, an older identical row may still be
			// returned.
			return findDownloadIndex(downloadURL, pathName, savePathName, fileSize);
		}catch(SQLiteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}


	/**
	 * Stores title and URL as URL-encoded fields of a JSON object in the info column. Returns
	 * false only on an exception.
	 */
	public synchronized boolean insertDirectUrl(String url, String title)
	{
		try {
			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("title", Util.urlEncoding(title, "UTF-8"));
			jsonObject.put("url", Util.urlEncoding(url, "UTF-8"));
			values.put(KEY_INFO, jsonObject.toString());

			Logger.logError(logTag,"addDirectURL : " + jsonObject.toString());
			database.insert(TABLE_NAME_DIRECT_URL, null, values);
			values.clear();
			return true;
		}catch (SQLiteException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Replaces the info JSON of the row with this idx. Returns true even when no row matched.
	 */
	public synchronized boolean updateDirectUrl(int idx, String url, String title)
	{
		try {
			String where = KEY_IDX + " = ?";
			String[] whereArgs = new String[] { Integer.valueOf(idx).toString() };

			SQLiteDatabase database = databaseHelper.getWriteDatabase();

			ContentValues values = new ContentValues();

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("title", Util.urlEncoding(title, "UTF-8"));
			jsonObject.put("url", Util.urlEncoding(url, "UTF-8"));

			values.put(KEY_INFO, jsonObject.toString());

			database.update(TABLE_NAME_DIRECT_URL, values, where, whereArgs);
			values.clear();
			return true;
		}catch(SQLiteException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public synchronized boolean deleteDirectUrl(int idx)
	{
		try {
			String where = KEY_IDX + " = ?";
			String[] whereArgs = new String[] { Integer.valueOf(idx).toString() };

			databaseHelper.getWriteDatabase().delete(TABLE_NAME_DIRECT_URL, where, whereArgs);
			return true;
		}catch(SQLiteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads one direct URL by idx and decodes title and URL. Returns null for no row, missing keys
	 * or invalid JSON.
	 */
	public synchronized DirectUrlInfo getDirectUrlInfo(int idx)
	{
		DirectUrlInfo result = null;

		try {
			String[] arrColumns = new String[] { KEY_IDX, KEY_INFO };

			String where = KEY_IDX + "=?";
			String whereArgs[] = { String.valueOf(idx)};

			SQLiteDatabase database = databaseHelper.getReadDatabase();
			Cursor cursor = database.query(TABLE_NAME_DIRECT_URL, arrColumns, where, whereArgs,null, null, null, null );

			if (cursor.moveToFirst()){
				int _idx = cursor.getInt(0);
				String _jsonString = cursor.getString(1);

				try {
					JSONObject jsonObject = new JSONObject(_jsonString);

					String title = jsonObject.getString("title");
					String url = jsonObject.getString("url");

					result = new DirectUrlInfo(_idx, Util.urlDecoding(title, "UTF-8"), Util.urlDecoding(url, "UTF-8"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Lists direct URLs newest first by descending idx. Rows whose JSON lacks title or url are
	 * skipped, and an empty table gives null.
	 */
	public synchronized ArrayList<DirectUrlInfo> getDirectUrlInfos()
	{
		try {
			String[] arrColumns = new String[] { KEY_IDX, KEY_INFO };

			SQLiteDatabase database = databaseHelper.getReadDatabase();
			Cursor cursor = database.query(TABLE_NAME_DIRECT_URL, arrColumns, null, null,
					null, null, KEY_IDX + " DESC", null);

			if(cursor.moveToFirst() == false)
			{
				cursor.close();
				return null;
			}

			ArrayList<DirectUrlInfo> arrDirectUrlInfo = new ArrayList<DirectUrlInfo>();
			do
			{
				int _idx = cursor.getInt(0);
				String _jsonString = cursor.getString(1);

				try {
					Logger.logError(logTag, "getDirectUrlInfos : " + _jsonString);
					JSONObject jsonObject = new JSONObject(_jsonString);

					String title = jsonObject.getString("title");
					String url = jsonObject.getString("url");

					DirectUrlInfo directUrlInfo = new DirectUrlInfo(_idx, Util.urlDecoding(title, "UTF-8"), Util.urlDecoding(url, "UTF-8"));
					arrDirectUrlInfo.add(directUrlInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} while (cursor.moveToNext());

			cursor.close();

			return arrDirectUrlInfo;
		}catch(SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void finalize() {
		Logger.logError(logTag, "Call DBCtrl finalize");
		// Delegates to close, which releases the helper and also clears the static instance.
		close();
	}
}
