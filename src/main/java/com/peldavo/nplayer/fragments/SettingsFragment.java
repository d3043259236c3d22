/*
 * Builds and runs the app's settings screen on the androidx preference library: it inflates the
 * settings XML, hides rows that the device, API level or TV mode cannot use, writes readable
 * summaries from stored values, and wires click and change listeners that open pickers, number
 * dialogs and other activities. Nested preference screens open in place. screenStack, savedScreen
 * and inSubScreen record the path down, so the back key and the toolbar home button can walk back
 * out. Each screen switch rebinds listeners through setupPreferenceListeners and redraws rows
 * through refreshPreferences, which calls updatePreferenceSummary once per row. Values also change
 * through the shared-preference listener and through headset and Bluetooth notifications. Many
 * changes post a refresh to the handler so it runs after the new value is saved, and broadcast app
 * intents so other screens can reload.
 */
package com.peldavo.nplayer.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.kizitonwose.colorpreferencecompat.ColorPreferenceCompat;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.peldavo.common.widget.TVColorPickerView;
import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.DtsHeadphoneXManager;
import com.peldavo.nplayer.NPlayerApplication;
import com.peldavo.nplayer.activities.LegalNoticeActivity;
import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.activities.PreferenceLanguageActivity;
import com.peldavo.nplayer.activities.ScanLocalStorageActivity;
import com.peldavo.nplayer.activities.TTSLanguageActivity;
import com.peldavo.nplayer.activities.WifiUploadActivity;
import com.peldavo.nplayer.data2.MediaInfoCache;
import com.peldavo.nplayer.data.MediaPlayerConfig;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.PlaybackConfigCache;
import com.peldavo.nplayer.data.StringCache;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.Utility;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.StorageVolumes;
import com.peldavo.nplayer.utils.FileUtils;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.views.LocalDirChooseWindow;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;

public class SettingsFragment extends PreferenceFragmentCompat 
		implements SharedPreferences.OnSharedPreferenceChangeListener,
		PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
		Observer {
	/**
	 * Tag passed to Logger on every log line here; the static listener classes read it through
	 * their parent reference.
	 */
	public final String logTag = SettingsFragment.class.getSimpleName();

	/**
	 * Hint shown on the first back press at the root. It is kept so that a second press within two
	 * seconds can cancel it before the activity finishes; it is only read after it has been set.
	 */
	private Toast toast;
	/**
	 * Count of quick taps on the version row, paired with the time of the last counted tap. A
	 * lastTapTime of 0 means no run is in progress; setupPreferenceListeners explains the trace.
	 */
	private int tapCount = 0;
	private long lastTapTime = 0;
	/**
	 * Engine created lazily, only to read the default voice for the tts_language summary when no
	 * language is stored. It is shut down and cleared in onDestroyView, so a later refresh builds
	 * a new one.
	 */
	private TextToSpeech textToSpeech;

	/**
	 * Root XML, loaded on first start and when returning to the root. It is also handed to
	 * setDefaultValues when settings are reset to defaults.
	 */
	private static int settingsXmlRes = R.xml.settings;

	/**
	 * Shared change listener for rows whose summary or visibility depends on the new value.
	 * onPreferenceChange runs before the value is saved, so the full-screen refresh is posted to
	 * run on a later loop turn, after the save. Returning true lets the save go ahead.
	 */
	private Preference.OnPreferenceChangeListener refreshListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					refreshPreferences(getPreferenceScreen(), false);
				}
			});
			return true;
		}
	};
	/**
	 * Manager of the screen now shown; it is reassigned when a nested screen opens.
	 * onSharedPreferenceChanged looks keys up through it, so a change to a key that is not on the
	 * shown screen is ignored.
	 */
	private PreferenceManager preferenceManager;
	/**
	 * Set in onAttach and cleared in onDetach. getFragmentActivity returns it, so handlers that
	 * fire after detach get null.
	 */
	private FragmentActivity activity = null;
	/**
	 * Toolbar title. It holds the settings string on the root and the nested screen's own title
	 * inside a nested screen.
	 */
	private String title;
	/**
	 * True while any nested screen is shown. It picks the toolbar icon, hides the
	 * reset-to-defaults menu item, and makes back or home return toward the root instead of
	 * leaving.
	 */
	private boolean inSubScreen = false;
	/**
	 * Nested screen now shown, or null on the root. onCreatePreferences shows it again when the
	 * stack is not empty.
	 */
	private PreferenceScreen savedScreen = null;
	/**
	 * Nested screens passed on the way down, newest on top. The root is never pushed, because
	 * savedScreen is null while the root is shown; the root is reloaded from XML instead.
	 */
	private Stack<PreferenceScreen> screenStack = new Stack<PreferenceScreen>();
	/**
	 * 0 until the first back press at the root, then 1. A delayed post sets it back to 0 two
	 * seconds later.
	 */
	private int backPressCount = 0;
	/**
	 * Database controller obtained in onCreate. It is handed to the playback cache before a reset
	 * and to the folder chooser window.
	 */
	DatabaseController localFileManager;
	/**
	 * Bound to the looper of the thread that constructs the fragment. Posts through it defer work
	 * until after the current preference change has been saved.
	 */
	Handler handler = new Handler();

	/**
	 * Walks the shown screen once, key by key. It sets each row's summary from the stored value,
	 * hides rows the device cannot use, and attaches refreshListener to some switches and lists.
	 * Every block looks its key up first, so keys missing from the current screen are skipped.
	 * updatePreferenceSummary repeats these rules one row at a time, so a rule changed here
	 * usually needs the same change there. It runs on root load, on audio route notifications and
	 * from refreshSummaries.
	 */
	private void updateSummaries(Context context, PreferenceManager preferenceManager) {
		Logger.logError(logTag, "setSummary");

		// Stored buffer length followed by the seconds suffix string; for example, 5 gives "5"
		// followed by the R.string.second text.
		if(preferenceManager.findPreference("buffer_size") != null) {
			preferenceManager.findPreference("buffer_size").setSummary(
					AppSettings.getBufferSize(context) + context.getString(R.string.second));
		}
		// The network cache size is a byte count, turned into a label by setCacheSizeSummary.
		if(preferenceManager.findPreference("cache_size") != null) {
			int cacheSize = AppSettings.getNetworkCacheSize(context);
			setCacheSizeSummary(context, preferenceManager.findPreference("cache_size"), cacheSize);
		}
		// navigation and output_subtitle are two-way flags: 0 selects the first string and any
		// other value selects the second.
		if(preferenceManager.findPreference("navigation") != null) {
			preferenceManager.findPreference("navigation")
					.setSummary(
							context.getString(
									(com.peldavo.nplayer.data.AppSettings.getInstance(context).getNavigation() == 0 ? R.string.quick_navigation
											: R.string.precise_navigation)));
		}
		if(preferenceManager.findPreference("output_subtitle") != null) {
			preferenceManager.findPreference("output_subtitle")
					.setSummary(
							context.getString(
									(com.peldavo.nplayer.data.AppSettings.getInstance(context).getOutputSubtitle() == 0 ? R.string.screen_fit_subtitle
											: R.string.video_fit_subtitle)));
		}

		// The keys keep their stored spelling. Both seek steps show the stored number followed by
		// the seconds suffix.
		if(preferenceManager.findPreference("fast_foward") != null) {
			preferenceManager.findPreference("fast_foward")
				.setSummary(com.peldavo.nplayer.data.AppSettings.getInstance(context).getFastForward() + context.getString(R.string.second));
		}
		if(preferenceManager.findPreference("fast_back_foward") != null) {
			preferenceManager.findPreference("fast_back_foward")
				.setSummary(com.peldavo.nplayer.data.AppSettings.getInstance(context).getFastBackward() + context.getString(R.string.second));
		}
		// Status bar modes 0, 1 and 2 map to gone, overlay and show. Any other value leaves the
		// summary from the XML in place.
		if(preferenceManager.findPreference("status_bar_mode") != null) {
			switch (SettingManager.getStatusBarMode(context)) {
				case 0:
					preferenceManager.findPreference("status_bar_mode").setSummary(
							context.getString(R.string.status_bar_mode_gone));
					break;

				case 1:
					preferenceManager.findPreference("status_bar_mode").setSummary(
							context.getString(R.string.status_bar_mode_overlay));
					break;

				case 2:
					preferenceManager.findPreference("status_bar_mode").setSummary(
							context.getString(R.string.status_bar_mode_show));
					break;

				default:
					break;
			}
		}
		// Gesture rows: the one-finger and two-finger variants share a formatter, and each
		// formatter leaves the summary alone for codes it has no string for.
		Preference preference = preferenceManager.findPreference("screen_horizontal_drag");
		if(preference != null) {
			setScreenHorizontalDragSummary(context, preference, SettingManager.getScreenHorizontalDragMode(context));
		}
		preference = preferenceManager.findPreference("two_finger_screen_horizontal_drag");
		if(preference != null) {
			setScreenHorizontalDragSummary(context, preference,
									SettingManager.getTwoFingerScreenHorizontalDragMode(context));
		}
		preference = preferenceManager.findPreference("screen_left_vertical_drag");
		if(preference != null) {
			setScreenVerticalDragSummary(context, preference, SettingManager.getScreenLeftVerticalDrag(context));
		}
		preference = preferenceManager.findPreference("two_finger_screen_left_vertical_drag");
		if(preference != null) {
			setScreenVerticalDragSummary(context, preference,
										 SettingManager.getTwoFingerScreenLeftVerticalDrag(context));
		}
		preference = preferenceManager.findPreference("screen_right_vertical_drag");
		if(preference != null) {
			setScreenVerticalDragSummary(context, preference, SettingManager.getScreenRightVerticalDrag(context));
		}
		preference = preferenceManager.findPreference("two_finger_screen_right_vertical_drag");
		if(preference != null) {
			setScreenVerticalDragSummary(context, preference,
										 SettingManager.getTwoFingerScreenRightVerticalDrag(context));
		}

		// Subtitle drags have their own formatters with codes 0 and 1.
		preference = preferenceManager.findPreference("subtitle_horizontal_drag");
		if(preference != null) {
			setSubtitleHorizontalDragSummary(context, preference,
											 SettingManager.getSubtitleHorizontalDragMode(context));
		}

		preference = preferenceManager.findPreference("subtitle_vertical_drag");
		if(preference != null) {
			setSubtitleVerticalDragSummary(context, preference,
										   SettingManager.getSubtitleVerticalDragMode(context));
		}

		// Tap and long-press rows all go through setTapModeSummary, so the same action code reads
		// the same on each row.
		preference = preferenceManager.findPreference("single_tap_mode");
		if(preference != null) {
			setTapModeSummary(context, preference, SettingManager.getSingleTapMode(context));
		}
		preference = preferenceManager.findPreference("double_tap_mode");
		if(preference != null) {
			setTapModeSummary(context, preference, SettingManager.getDoubleTapMode(context));
		}
		preference = preferenceManager.findPreference("two_finger_single_tap_mode");
		if(preference != null) {
			setTapModeSummary(context, preference, SettingManager.getTwoFingerSingleTapMode(context));
		}
		preference = preferenceManager.findPreference("two_finger_double_tap_mode");
		if(preference != null) {
			setTapModeSummary(context, preference, SettingManager.getTwoFingerDoubleTapMode(context));
		}
		preference = preferenceManager.findPreference("long_press_mode");
		if(preference != null) {
			setTapModeSummary(context, preference, SettingManager.getLongPressMode(context));
		}

		// The scalable rows map 0 to none and 1 to the zoom or font-size string.
		preference = preferenceManager.findPreference("video_scalable");
		if(preference != null) {
			setVideoScalableSummary(context, preference, SettingManager.getVideoScalable(context));
		}

		preference = preferenceManager.findPreference("subtitle_scalable");
		if(preference != null) {
			setSubtitleScalableSummary(context, preference, SettingManager.getSubtitleScalable(context));
		}

		// 0 is normal weight; every other stored style is labelled bold.
		preference = preferenceManager.findPreference("typeface_style");
		if(preference != null) {
			preference.setSummary(
					getString(SettingManager.getSubtitleTypefaceStyle(context) == 0 ? R.string.normal : R.string.bold));
		}

		// Remote-control rows format the stored button action through setRemoteControlSummary.
		preference = preferenceManager.findPreference("previous_track");
		if(preference != null) {
			setRemoteControlSummary(context, preference, SettingManager.getRemoteControlPreviousTrack(context));
		}

		preference = preferenceManager.findPreference("next_track");
		if(preference != null) {
			setRemoteControlSummary(context, preference, SettingManager.getRemoteControlNextTrack(context));
		}

		// The stored ratio is used directly as an index into the screenRatio array, so it must
		// stay inside that array's bounds.
		preference = preferenceManager.findPreference("screen_ratio");
		if(preference != null) {
			String [] screenRatios = context.getResources().getStringArray(R.array.screenRatio);
			preference.setSummary(screenRatios[SettingManager.getScreenRatio(context)]);
		}

		// Sliders have TV twins edited through number dialogs. On a TV (is_gtv_device_type_tv) the
		// slider rows are hidden; elsewhere the _tv rows are hidden.
		if(Util.is_gtv_device_type_tv(getContext())) {
			preference = preferenceManager.findPreference("audio_boost");
			if(preference != null) {
				preference.setVisible(false);
			}
			preference = preferenceManager.findPreference("line_spacing");
			if(preference != null) {
				preference.setVisible(false);
			}
			preference = preferenceManager.findPreference("text_to_speech_rate");
			if(preference != null) {
				preference.setVisible(false);
			}
		} else {
			preference = preferenceManager.findPreference("audio_boost_tv");
			if(preference != null) {
				preference.setVisible(false);
			}
			preference = preferenceManager.findPreference("line_spacing_tv");
			if(preference != null) {
				preference.setVisible(false);
			}
			preference = preferenceManager.findPreference("text_to_speech_rate_tv");
			if(preference != null) {
				preference.setVisible(false);
			}
		}
		// Cache rows show the folder's total size in readable form. A missing folder, a failed
		// size read or a size of zero all give an empty summary.
		preference = preferenceManager.findPreference("remove_thumbnail_cache");
		if(preference != null) {
			String extensionStoragePath = AppSettings2.getThumbnailCachePath(getContext());
			File test = new File(extensionStoragePath);

			// A size read that throws leaves size at 0, so the summary falls through to empty.
			if(test.exists()) {
				long size = 0;
				try {
					size = Util.getFileSize(test);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(size > 0) {
					String summaryString = Util.readableFileSize(size);
					preference.setSummary(summaryString);
				} else {
					preference.setSummary("");
				}
			} else {
				preference.setSummary("");
			}
		}
		// Same rule for the font cache folder.
		preference = preferenceManager.findPreference("clear_font_cache");
		if(preference != null) {
			String extensionStoragePath = AppSettings2.getFontCachePath(getContext());
			File test = new File(extensionStoragePath);

			if(test.exists()) {
				long size = 0;
				try {
					size = Util.getFileSize(test);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(size > 0) {
					String summaryString = Util.readableFileSize(size);
					preference.setSummary(summaryString);
				} else {
					preference.setSummary("");
				}
			} else {
				preference.setSummary("");
			}
		}

		// Version name from the installed package. Non-pro builds get two leading spaces before
		// it.
		preference = preferenceManager.findPreference("version");
		if(preference != null) {
			try {
				PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);

				boolean proVersion = AppSettings2.isProVersion(getContext());
				String versionName = (proVersion ? "" : "  ") + packageInfo.versionName;
				preference.setSummary(versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Hidden in either branch. On builds whose eduplayer string is "pro", the device serial is
		// also written into the summary.
		preference = preferenceManager.findPreference("info");
		if(preference != null) {
			if("pro".equals(getString(R.string.eduplayer))) {
				try {
					preference.setVisible(false);
					preference.setSummary(Build.SERIAL);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			} else {
				preference.setVisible(false);
			}
		}

		preference = preferenceManager.findPreference("version_check");
		if(preference != null) {
			preference.setVisible(false);
		}

		// With a codec path stored, the path is shown. Otherwise the title gains the bundled
		// version and the summary is formatted with the device's primary ABI.
		preference = preferenceManager.findPreference("external_codec");
		if(preference != null) {
			String path = AppSettings2.getCodecPath(getFragmentActivity());
			if(path != null && path.length() > 0) {
				preference.setSummary(path);
			} else {
				String version = Utility.getFFmpegVersion(null);
				preference.setTitle(getString(R.string.external_codec) + " (FFmpeg " + version + ")");
				preference.setSummary(String.format(getFragmentActivity().getString(R.string.use_external_codec_comment), Build.CPU_ABI));
			}
		}

		// A null path is shown as the literal text unknown.
		preference = preferenceManager.findPreference("default_subtitle_folder_path");
		if(preference != null) {
			String path = AppSettings2.getDefaultSubtitleFolderPath(getFragmentActivity());
			if(path == null) {
				path = "unknown";
			}
			preference.setSummary(path);
		}

		// Viewer types 0 and 1 name the view class; other values keep the previous summary.
		preference = preferenceManager.findPreference("video_viewer");
		if(preference != null) {
			int type = AppSettings.getVideoViewer(getContext());
			if(type == 0) {
				preference.setSummary("SurfaceView");
			} else if(type == 1) {
				preference.setSummary("TextureView");
			}
		}

		// A stored path that exists as a file shows only its file name. Other values, such as a
		// built-in face name like Serif, are shown as stored.
		preference = preferenceManager.findPreference("select_subtitle_typeface");
		if(preference != null) {
			String path = AppSettings2.getSubtitleTypefacePath(getFragmentActivity());

			File file = new File(path);
			if(file.exists()) {
				path = file.getName();
			}
			preference.setSummary(path);
		}

		preference = preferenceManager.findPreference("typeface_folder");
		if(preference != null) {
			String path = AppSettings2.getTypefaceFolderPath(getFragmentActivity());
			preference.setSummary(path);
		}

		// auto in any letter case shows the localized auto string; any other value is a charset
		// name and is shown as is.
		preference = preferenceManager.findPreference("text_encoding");
		if(preference != null) {
			String encoding = AppSettings2.getTextEncoding(getFragmentActivity());
			
			boolean bAuto = encoding.equalsIgnoreCase("auto");
			preference.setSummary(bAuto ? getString(R.string.auto) : encoding);
		}

		// Stored rotation codes and list positions differ: code 0 is position 0, 1 is position 2,
		// 2 is position 3 and 3 is position 1. For example, a stored 3 selects the manual entry at
		// position 1. setValueIndex runs after setValue, so it sets the final selection. Rotation
		// is hidden on a TV.
		preference = preferenceManager.findPreference("screen_rotation");
		if(preference != null) {
			ListPreference listPreference = (ListPreference)preference;

			listPreference.setValue("" + com.peldavo.nplayer.data.AppSettings.getInstance(getContext()).getScreenRotation());
			switch (com.peldavo.nplayer.data.AppSettings.getInstance(getContext()).getScreenRotation()) {
				case 0:
					((ListPreference)preference).setValueIndex(0);
					((ListPreference)preference).setSummary(getString(R.string.auto));
					break;

				case 1:
					((ListPreference)preference).setValueIndex(2);
					((ListPreference)preference).setSummary(getString(R.string.landscape));
					break;

				case 2:
					((ListPreference)preference).setValueIndex(3);
					((ListPreference)preference).setSummary(getString(R.string.portrait));
					break;

				case 3:
					((ListPreference)preference).setValueIndex(1);
					((ListPreference)preference).setSummary(getString(R.string.manual));
					break;

				default:
					break;
			}

			if(Util.is_gtv_device_type_tv(getContext())) {
				listPreference.setVisible(false);
			}
		}
//hardware decoder
		{
			// Each decoder row stays only while the native layer reports a hardware decoder for
			// the codec name passed. Rows are only hidden here and never shown again.
			preference = preferenceManager.findPreference("use_hardware_video_decoder_hevc");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("hevc") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_h264");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("h.264") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_h264_hi10p");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("h.264(hi10p)") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_h263");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("h.263") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_mpeg4");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("mpeg4") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_mpeg2");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("mpeg2") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_mpeg1");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("mpeg1") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_msmpeg4v3");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("mp43") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_msmpeg4v2");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("mp42") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_msmpeg4v1");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("mpg4") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_vp9");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("vp9") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_vp8");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("vp8") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_wmv");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("wmv") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_wmv2");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("wmv2") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_wmv1");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("wmv1") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_vc1");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("vc1") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_mjpeg");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("mjpeg") == false) {
				preference.setVisible(false);
			}

			preference = preferenceManager.findPreference("use_hardware_video_decoder_flv1");
			if(preference != null
				&& MediaPlayer.isHardwareCodecAvailableNative("flv1") == false) {
				preference.setVisible(false);
			}
		}

		// The biometric unlock row is hidden when the per-task settings object reports no
		// biometric support.
		preference = preferenceManager.findPreference("use_touch_id");
		if(preference != null
			&& AppSettings2.getInstance(getFragmentActivity().getTaskId()).isBiometricAvailable() == false) {
			preference.setVisible(false);
		}

		// Two rows exist for the download folder: below API 21 the list row is used, and from 21
		// on the tree picker row. Each branch hides its twin by a direct lookup, so both keys must
		// be present whenever one is. A stored value of inner reads as the internal storage
		// string.
		if(Build.VERSION.SDK_INT < 21) {	// lollipop
			preference = preferenceManager.findPreference("download_save_path");
			if(preference != null) {
				preference.setVisible(true);
				preferenceManager.findPreference("download_save_path_lollipop").setVisible(false);
				String path = AppSettings2.getDownloadSavePath(getFragmentActivity());
				if(path.equalsIgnoreCase("inner")) {
					path = getString(R.string.internal_storage);
				}
				preference.setSummary(path);
			}
		} else {
			preference = preferenceManager.findPreference("download_save_path_lollipop");
			if(preference != null) {
				preference.setVisible(true);
				preferenceManager.findPreference("download_save_path").setVisible(false);
				String path = AppSettings2.getDownloadSavePath(getFragmentActivity());
				if(path.equalsIgnoreCase("inner")) {
					path = getString(R.string.internal_storage);
				}
				preference.setSummary(path);
			}
		}

		// Hidden while the manager is not initialised or isHpxOnDevice reports true; otherwise the
		// switch mirrors the stored flag.
		if(preferenceManager.findPreference("dts_headphone_x_enable") != null){
			if(DtsHeadphoneXManager.getInstance().isInitialized() == false || DtsHeadphoneXManager.getInstance().isHpxOnDevice() == true) {
				preferenceManager.findPreference("dts_headphone_x_enable").setVisible(false);
			} else {
				((SwitchPreferenceCompat)preferenceManager.findPreference("dts_headphone_x_enable")).setChecked(AppSettings.isDtsHeadphoneXEnabled(getContext()));
			}
		}

		// Passthrough switches are checked from SettingManager and get refreshListener, so the
		// screen redraws after a toggle is saved.
		if(preferenceManager.findPreference("dolby_passthrough_hdmi") != null){
			((SwitchPreferenceCompat)preferenceManager.findPreference("dolby_passthrough_hdmi")).setChecked(SettingManager.getDolbyPassthroughHDMIEnabled(getContext()));
			((SwitchPreferenceCompat)preferenceManager.findPreference("dolby_passthrough_hdmi")).setOnPreferenceChangeListener(refreshListener);
		}

		if(preferenceManager.findPreference("dolby_passthrough_chromecast") != null){
			((SwitchPreferenceCompat)preferenceManager.findPreference("dolby_passthrough_chromecast")).setChecked(SettingManager.getDolbyPassthroughChromecastEnabled(getContext()));
			((SwitchPreferenceCompat)preferenceManager.findPreference("dolby_passthrough_chromecast")).setOnPreferenceChangeListener(refreshListener);
		}

		if(preferenceManager.findPreference("dts_passthrough_hdmi") != null){
			((SwitchPreferenceCompat)preferenceManager.findPreference("dts_passthrough_hdmi")).setChecked(SettingManager.getDTSPassthroughHDMIEnabled(getContext()));
			((SwitchPreferenceCompat)preferenceManager.findPreference("dts_passthrough_hdmi")).setOnPreferenceChangeListener(refreshListener);
		}

		// Gesture settings and several output rows are of no use on a TV and are hidden there.
		Preference gesture = preferenceManager.findPreference("gesture");
		if(gesture != null && Util.is_gtv_device_type_tv(getContext())) {
			gesture.setVisible(false);
		}

		if(Util.is_gtv_device_type_tv(getContext())) {
			Preference passthroughPreference = preferenceManager.findPreference("chromecast_passthrough");
			if(passthroughPreference != null) {
				passthroughPreference.setVisible(false);
			}

			passthroughPreference = preferenceManager.findPreference("ac3_passthrough_chromecast");
			if(passthroughPreference != null) {
				passthroughPreference.setVisible(false);
			}

			passthroughPreference = preferenceManager.findPreference("eac3_passthrough_chromecast");
			if(passthroughPreference != null) {
				passthroughPreference.setVisible(false);
			}

			gesture = preferenceManager.findPreference("gesture");
			if(gesture != null) {
				gesture.setVisible(false);
			}

			gesture = preferenceManager.findPreference("dts_headphone_x_enable");
			if(gesture != null) {
				gesture.setVisible(false);
			}
		}

		// Audio delay is stored per output: a wired headset comes first, then the connected
		// Bluetooth device by name, otherwise the speaker. The title names that output, and the
		// summary shows seconds with two decimals; for example, 0.125 prints as 0.13 s.
		preference = preferenceManager.findPreference(AppSettings.audioDelayTimeKey);
		if(preference != null) {
			AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);

			if(am.isWiredHeadsetOn()) {
				preference.setTitle(getString(R.string.audio_rate_setting) + " (" + getString(R.string.headset) + ")");
				preference.setSummary(String.format("%.02f s", AppSettings.getAudioDelayTimeForDevice(
						getContext(), "headset")));
			} else {
				if(am.isBluetoothA2dpOn()) {
					NPlayerApplication app = (NPlayerApplication)getFragmentActivity().getApplication();
					// A Bluetooth route with no known device name falls back to the speaker title
					// and value.
					if(app.getBluetoothDeviceName() != null) {
						preference.setTitle(getString(R.string.audio_rate_setting) + " (" + app.getBluetoothDeviceName() + ")");
						preference.setSummary(String.format("%.02f s", AppSettings.getAudioDelayTimeForDevice(
								getContext(), app.getBluetoothDeviceName())));
					} else {
						preference.setTitle(getString(R.string.audio_rate_setting) + " (" + getString(R.string.speaker) + ")");
						preference.setSummary(String.format("%.02f s", AppSettings.getAudioDelayTimeForDevice(
								getContext(), "speaker")));
					}
				} else {
					preference.setTitle(getString(R.string.audio_rate_setting) + " (" + getString(R.string.speaker) + ")");
					preference.setSummary(String.format("%.02f s", AppSettings.getAudioDelayTimeForDevice(
							getContext(), "speaker")));
				}
			}
		}

		// Resume options: 0 no, 1 yes, 2 ask. Any other value keeps the XML summary.
		// refreshListener redraws the row after a change is saved.
		preference = preferenceManager.findPreference("resume_playback_audio_option");
		if(preference != null) {
			switch (AppSettings.getResumePlaybackAudioOption(getContext())) {
				case 0:
					preference.setSummary(getString(R.string.no));
					break;

				case 1:
					preference.setSummary(getString(R.string.yes));
					break;

				case 2:
					preference.setSummary(getString(R.string.ask));
					break;

				default:
					break;
			}
			preference.setOnPreferenceChangeListener(refreshListener);
		}

		preference = preferenceManager.findPreference("resume_playback_video_option");
		if(preference != null) {
			switch (AppSettings.getResumePlaybackVideoOption(getContext())) {
				case 0:
					preference.setSummary(getString(R.string.no));
					break;

				case 1:
					preference.setSummary(getString(R.string.yes));
					break;

				case 2:
					preference.setSummary(getString(R.string.ask));
					break;

				default:
					break;
			}
			preference.setOnPreferenceChangeListener(refreshListener);
		}

		// Only the first language of the comma list is shown, as a display language in the device
		// locale. For example, "de,en" shows German on an English device. An empty or missing list
		// shows none.
		preference = preferenceManager.findPreference("preference_language_audio");
		if(preference != null) {
			String strLanguageList = AppSettings.getAudioPreferenceLanguages(getContext());
			if(strLanguageList == null || strLanguageList.length() == 0) {
				preference.setSummary(getString(R.string.none));
			} else {
				ArrayList<String> languages = new ArrayList<String>();
				// strLanguageList is non-null here, so the tokens come from the tokenizer. The
				// loop leaves after its first token.
				ArrayList<String> tokens = (strLanguageList != null ? Util.str_tokenizer(strLanguageList, ",") : languages);
				Iterator<String> iterator = tokens.iterator();
				while (iterator.hasNext()) {
					String token = iterator.next();
					Locale loc = new Locale(token);
					strLanguageList = loc.getDisplayLanguage();
					preference.setSummary(strLanguageList);
					break;
				}
			}
		}

		preference = preferenceManager.findPreference("preference_language_subtitle");
		if(preference != null) {
			String strLanguageList = AppSettings.getSubtitlePreferenceLanguages(getContext());
			if(strLanguageList == null || strLanguageList.length() == 0) {
				preference.setSummary(getString(R.string.none));
			} else {
				ArrayList<String> languages = new ArrayList<String>();
				ArrayList<String> tokens = (strLanguageList != null ? Util.str_tokenizer(strLanguageList, ",") : languages);
				Iterator<String> iterator = tokens.iterator();
				while (iterator.hasNext()) {
					String token = iterator.next();
					Locale loc = new Locale(token);
					strLanguageList = loc.getDisplayLanguage();
					preference.setSummary(strLanguageList);
					break;
				}
			}
		}

		preference = preferenceManager.findPreference("audio_renderer");
		if(preference != null) {
			preference.setSummary(AppSettings.getAudioRenderer(getContext()));
		}

		// HDMI output channels: 0 stereo, 1 original.
		preference = preferenceManager.findPreference("hdmi_audio_output_channels");
		if(preference != null) {
			switch (AppSettings.getHdmiAudioOutputChannels(getContext())) {
				case 0:
					preference.setSummary(getString(R.string.audio_stereo));
					break;

				case 1:
					preference.setSummary(getString(R.string.audio_original));
					break;

				default:
					break;
			}
		}

		// TV number rows show their stored percentage; for example, a boost of 150 reads 150%.
		if(Util.is_gtv_device_type_tv(getContext())) {
			preference = preferenceManager.findPreference("audio_boost_tv");
			if(preference != null) {
				preference.setSummary(SettingManager.getAudioBoost(getContext(), 100) + "%");
			}

			preference = preferenceManager.findPreference("line_spacing_tv");
			if(preference != null) {
				preference.setSummary(SettingManager.getSubtitleLineSpacing(getContext()) + "%");
			}
		}

		{
			// use_android_player is hidden on every device.
			preference = preferenceManager.findPreference("use_android_player");
			if(preference != null) {
				preference.setVisible(false);
			}
		}

		// The browser tab switch needs API 21 and is hidden below it.
		if(Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
			Preference browserTab = preferenceManager.findPreference("show_browser_tab");
			if(browserTab != null) {
				browserTab.setVisible(false);
			}
		}

		// List icon style shows circle only for the stored value circle; anything else reads
		// square.
		if((preference = preferenceManager.findPreference("list_icon_style")) != null) {
			preference.setSummary(getString(
					"circle".equals(AppSettings.getListIconStyle(getContext())) ? R.string.circle : R.string.square));
		}
		if((preference = preferenceManager.findPreference("grid_item_style")) != null) {
			preference.setSummary(AppSettings.getGridItemStyle(getContext()));
		}
		// item_view_style decides which style rows show. list shows list_icon_style and hides
		// grid_item_style and grid_icon_size; any other value does the reverse.
		if((preference = preferenceManager.findPreference("item_view_style")) != null) {
			preference.setSummary(getString(
					"list".equals(AppSettings.getItemViewStyle(getContext())) ? R.string.list : R.string.icon));

			preference = preferenceManager.findPreference("list_icon_style");
			if(preference != null) {
				if("list".equals(AppSettings.getItemViewStyle(getContext())) == true) {
					preference.setVisible(true);
				} else {
					preference.setVisible(false);
				}
			}

			preference = preferenceManager.findPreference("grid_item_style");
			if(preference != null) {
				if("list".equals(AppSettings.getItemViewStyle(getContext())) == false) {
					preference.setVisible(true);
				} else {
					preference.setVisible(false);
				}
			}

			// The touch-size row also needs a non-TV device. On a TV, grid_icon_size_tv shows
			// instead, with its percentage summary.
			if((preference = preferenceManager.findPreference("grid_icon_size")) != null) {
				if(Util.is_gtv_device_type_tv(getFragmentActivity()) == false && "list".equals(AppSettings.getItemViewStyle(getContext())) == false) {
					preference.setVisible(true);
				} else {
					preference.setVisible(false);
				}
			}

			if((preference = preferenceManager.findPreference("grid_icon_size_tv")) != null) {
				if(Util.is_gtv_device_type_tv(getFragmentActivity())) {
					preference.setVisible(true);
					preference.setSummary(String.format("%d%%", AppSettings.getGridIconSize(getFragmentActivity())));
				} else {
					preference.setVisible(false);
				}
			}
		}

		// Counts of 1 or less use the singular unit. For example, 1 gives 1 followed by the day
		// string, and 7 gives 7 followed by the days string.
		if((preferenceManager.findPreference("new_file_ref_time")) != null) {
			int day = AppSettings.getNewFileRefTime(getFragmentActivity());
			String info = ""+day+(day > 1 ? getString(R.string.days) : getString(R.string.day));
			preferenceManager.findPreference("new_file_ref_time").setSummary(info);
		}

		// Sort field codes 0 to 4: name, date, size, extension, random. The direction is not shown
		// in this summary.
		if((preference = preferenceManager.findPreference("sort_list")) != null) {
			switch (AppSettings.getSortOption(getFragmentActivity())) {
				case 0:
					preference.setSummary(getString(R.string.name));
					break;

				case 1:
					preference.setSummary(getString(R.string.date));
					break;

				case 2:
					preference.setSummary(getString(R.string.size));
					break;

				case 3:
					preference.setSummary(getString(R.string.extension));
					break;

				case 4:
					preference.setSummary(getString(R.string.random));
					break;

				default:
					break;
			}
		}

		// Popup play needs API 26 (O).
		if((preference = preferenceManager.findPreference("system_popup_play")) != null) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				preference.setVisible(false);
			} else {
				preference.setVisible(true);
			}
		}

		if((preference = preferenceManager.findPreference("text_to_speech_menu")) != null) {
			preference.setSummary(getString(AppSettings.isTextToSpeechEnabled(getFragmentActivity()) ? R.string.on : R.string.off));
		}

		// Needs API 21 for Voice. With no stored language, the engine's default voice is read. The
		// first time, an engine is created and the summary is filled in onInit once it is ready;
		// later calls reuse that engine and read the voice at once. A stored language, with its
		// country when one is stored, is shown as a locale display name.
		if((preference = preferenceManager.findPreference("tts_language")) != null) {
			String language = "";

			if(Build.VERSION.SDK_INT >= 21) {
				String lang = AppSettings.getTextToSpeechLanguage(getFragmentActivity());
				String country = AppSettings.getTextToSpeechCountry(getFragmentActivity());

				if(lang == null) {
					if(textToSpeech == null) {
						textToSpeech = new TextToSpeech(getFragmentActivity(), new TextToSpeech.OnInitListener() {
							@Override
							public void onInit(int status) {
								if(status == TextToSpeech.SUCCESS) {
									// Looked up again because onInit runs later, after
									// preferenceManager may have moved to another screen. A
									// missing row ends in the NullPointerException caught below.
									Preference ttsPreference = preferenceManager.findPreference("tts_language");

									try {
										Voice v = textToSpeech.getDefaultVoice();
										if (v != null) {
											Locale loc = v.getLocale();
											ttsPreference.setSummary(loc.getDisplayName());
										} else {
											Locale defaultLocale = textToSpeech.getDefaultLanguage();
											ttsPreference.setSummary(defaultLocale.getDisplayName());
										}
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (NullPointerException e) {
										e.printStackTrace();
									}
								}
							}
						});
					} else {
						// The engine already exists, so the voice is read at once. A null default
						// language leaves the summary unchanged.
						try {
							Voice v = textToSpeech.getDefaultVoice();
							if (v != null) {
								Locale loc = v.getLocale();
								preference.setSummary(loc.getDisplayName());
							} else {
								Locale defaultLocale = textToSpeech.getDefaultLanguage();
								if(defaultLocale != null) {
									preference.setSummary(defaultLocale.getDisplayName());
								}
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				} else {
					Locale loc = null;
					if(country != null) {
						loc = new Locale(lang, country);
					} else {
						loc = new Locale(lang);
					}
					language = loc.getDisplayName();
					preference.setSummary(language);
				}
			} else {
				preference.setVisible(false);
			}
		}
		// Uses the fragment's own findPreference rather than the manager passed in. Layout type 0
		// reads Type v2 and any other value Type v1. Below API 21 the whole category is hidden.
		if ((preference = findPreference("subtitle_layout_type_category")) != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				preference.setVisible(false);
			} else {
				if ((preference = findPreference("subtitle_layout_type")) != null) {
					int type = MediaPlayerConfig.getSubtitleLayoutType(getFragmentActivity());

					if (type == 0) {
						preference.setSummary("Type v2");
					} else {
						preference.setSummary("Type v1");
					}
				}
			}
		}
	}

	/**
	 * Clears the start padding of a row view and of every nested group that has children, so
	 * category headers line up with the list edge. The recursion runs first. The group's own
	 * padding is then set once per child, with the same result each time. Plain views and
	 * childless groups are left unchanged.
	 */
	private void removeViewPadding(View view) {
		if(!(view instanceof ViewGroup)) return;
		ViewGroup vg = (ViewGroup) view;
		for (int i = 0; i < vg.getChildCount(); i++) {
			removeViewPadding(vg.getChildAt(i));

			// setPaddingRelative needs API 17; older devices clear the left padding instead.
			if (Build.VERSION.SDK_INT >= 17) {
				vg.setPaddingRelative(0, vg.getPaddingTop(), vg.getPaddingEnd(), vg.getPaddingBottom());
			} else {
				vg.setPadding(0, vg.getPaddingTop(), vg.getPaddingRight(), vg.getPaddingBottom());
			}
		}
	}

	/**
	 * TV picker for the playback UI color. Picking a color stores it, updates the preference
	 * swatch and closes the dialog, so one choice ends it. Back or an outside touch closes the
	 * dialog without storing anything.
	 */
	final void showPlaybackUiColorPicker(final ColorPreferenceCompat colorPreferenceCompat, int color) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getFragmentActivity());
		TVColorPickerView tvColorPickerView = new TVColorPickerView(getFragmentActivity(), color);
		builder.setView(tvColorPickerView);
		builder.setTitle(getString(R.string.playback_ui));
		builder.setCancelable(true);
		final android.app.AlertDialog dialog = builder.show();
		// The listener is set after show(); the view reports only deliberate picks.
		tvColorPickerView.setOnColorChangedListener(new TVColorPickerView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int newColor) {
				AppSettings.setPlaybackUiColor(getContext(), newColor);
				colorPreferenceCompat.setValue(newColor);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Same flow as the playback picker, but it stores the subtitle text color through
	 * SettingManager. The subtitle_color click handler opens it on a TV.
	 */
	private void showSubtitleColorPicker(final ColorPreferenceCompat colorPreferenceCompat, int color) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getFragmentActivity());
		TVColorPickerView tvColorPickerView = new TVColorPickerView(getFragmentActivity(), color);
		builder.setView(tvColorPickerView);
		builder.setTitle(getString(R.string.text_color));
		builder.setCancelable(true);
		final android.app.AlertDialog dialog = builder.show();
		tvColorPickerView.setOnColorChangedListener(new TVColorPickerView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int newColor) {
				SettingManager.setSubtitleColor(getContext(), newColor);
				colorPreferenceCompat.setValue(newColor);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Number entry opened by the version tap sequence. OK compares the number with a fixed code
	 * and, on a match, turns on the setting written by AppSettings.setRegRecentPlayInfo.
	 * Non-numeric text only logs the parse error.
	 */
	private void showPasscodeDialog(Context context) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getFragmentActivity());
		builder.setTitle("Enter a code");
		builder.setCancelable(true);

		final EditText editText = new EditText(getContext());
		// Hides the keyboard when the field loses focus; the dismiss listener below hides it again
		// when the dialog closes.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == false) {
					Util.hideKeyboard(getContext(), v);
					Logger.logError(logTag, "onFocusChane hideKeyboard");
				}
			}
		});

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		editText.setLayoutParams(lp);

		builder.setView(editText);
		builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String str = editText.getText().toString();
				try {
					int code = Integer.valueOf(str);
					if(code == 28665226) {
						AppSettings.setRegRecentPlayInfo(getFragmentActivity(), true);
						dialog.dismiss();
					}
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		android.app.AlertDialog dialog = builder.create();
		// Whichever way the dialog closes, the keyboard opened for the field is hidden.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Util.hideKeyboard(getFragmentActivity(), editText);
			}
		});
		dialog.show();
	}

	/**
	 * Per-row version of updateSummaries. refreshPreferences calls it for each row, and listeners
	 * call it after a change. It tests the key against every known key in turn; a key that matches
	 * nothing leaves the row unchanged. preference must be the row for key, because casts such as
	 * ListPreference or SwitchPreferenceCompat assume that key's row type.
	 */
	final void updatePreferenceSummary(final Preference preference, String key) {
		final Context context = getFragmentActivity();
		// The list_background_color and icon_color rows are always hidden when refreshed this way.
		if (key.compareTo("list_background_color") == 0 || key.compareTo("icon_color") == 0) {
			preference.setVisible(false);
		} else if (key.compareTo("buffer_size") == 0) {
			preference.setSummary(
					AppSettings.getBufferSize(context) + context.getString(R.string.second));
		} else if (key.compareTo("cache_size") == 0) {
			int cacheSize = AppSettings.getNetworkCacheSize(context);
			setCacheSizeSummary(context, preference, cacheSize);
		} else if (key.compareTo("navigation") == 0) {
			preference.setSummary(context
					.getString((com.peldavo.nplayer.data.AppSettings.getInstance(context).getNavigation() == 0 ? R.string.quick_navigation
							: R.string.precise_navigation)));
		} else if (key.compareTo("output_subtitle") == 0) {
			preference
					.setSummary(context
							.getString((com.peldavo.nplayer.data.AppSettings.getInstance(context).getOutputSubtitle() == 0 ? R.string.screen_fit_subtitle
									: R.string.video_fit_subtitle)));
		} else if (key.compareTo("fast_foward") == 0) {
			preference.setSummary(com.peldavo.nplayer.data.AppSettings.getInstance(context).getFastForward()
					+ context.getString(R.string.second));
		} else if (key.compareTo("fast_back_foward") == 0) {
			preference.setSummary(com.peldavo.nplayer.data.AppSettings.getInstance(context).getFastBackward()
					+ context.getString(R.string.second));
		} else if (key.compareTo("status_bar_mode") == 0) {
			// Status bar codes 0, 1 and 2, as in updateSummaries.
			switch (SettingManager.getStatusBarMode(context)) {
			case 0:
				preference.setSummary(
						context.getString(R.string.status_bar_mode_gone));
				break;
				
			case 1:
				preference.setSummary(
						context.getString(R.string.status_bar_mode_overlay));
				break;

			case 2:
				preference.setSummary(
						context.getString(R.string.status_bar_mode_show));
				break;

			default:
				break;
			}
		}

		// Tap, drag and remote rows format the stored code through the shared summary helpers.
		if(key.compareTo("screen_horizontal_drag") == 0) {
			setScreenHorizontalDragSummary(context, preference, SettingManager.getScreenHorizontalDragMode(context));
		} else if(key.compareTo("two_finger_screen_horizontal_drag") == 0) {
			setScreenHorizontalDragSummary(context, preference,
									SettingManager.getTwoFingerScreenHorizontalDragMode(context));
		} else if(key.compareTo("screen_left_vertical_drag") == 0) {
			setScreenVerticalDragSummary(context, preference, SettingManager.getScreenLeftVerticalDrag(context));
		} else if(key.compareTo("two_finger_screen_left_vertical_drag") == 0) {
			setScreenVerticalDragSummary(context, preference,
										 SettingManager.getTwoFingerScreenLeftVerticalDrag(context));
		} else if(key.compareTo("screen_right_vertical_drag") == 0) {
			setScreenVerticalDragSummary(context, preference, SettingManager.getScreenRightVerticalDrag(context));
		} else if(key.compareTo("two_finger_screen_right_vertical_drag") == 0) {
			setScreenVerticalDragSummary(context, preference,
										 SettingManager.getTwoFingerScreenRightVerticalDrag(context));
		} else if(key.compareTo("subtitle_horizontal_drag") == 0) {
			setSubtitleHorizontalDragSummary(context, preference,
											 SettingManager.getSubtitleHorizontalDragMode(context));
		} else if(key.compareTo("subtitle_vertical_drag") == 0) {
			setSubtitleVerticalDragSummary(context, preference,
										   SettingManager.getSubtitleVerticalDragMode(context));
		} else if(key.compareTo("single_tap_mode") == 0) {
			setTapModeSummary(context, preference, SettingManager.getSingleTapMode(context));
		} else if(key.compareTo("double_tap_mode") == 0) {
			setTapModeSummary(context, preference, SettingManager.getDoubleTapMode(context));
		} else if(key.compareTo("two_finger_single_tap_mode") == 0) {
			setTapModeSummary(context, preference, SettingManager.getTwoFingerSingleTapMode(context));
		} else if(key.compareTo("two_finger_double_tap_mode") == 0) {
			setTapModeSummary(context, preference, SettingManager.getTwoFingerDoubleTapMode(context));
		} else if(key.compareTo("long_press_mode") == 0) {
			setTapModeSummary(context, preference, SettingManager.getLongPressMode(context));
		} else if(key.compareTo("video_scalable") == 0) {
			setVideoScalableSummary(context, preference, SettingManager.getVideoScalable(context));
		} else if(key.compareTo("typeface_style") == 0) {
			preference.setSummary(
					getString(SettingManager.getSubtitleTypefaceStyle(context) == 0 ? R.string.normal : R.string.bold));
		} else if(key.compareTo("previous_track") == 0) {
			setRemoteControlSummary(context, preference, SettingManager.getRemoteControlPreviousTrack(context));
		} else if(key.compareTo("next_track") == 0) {
			setRemoteControlSummary(context, preference, SettingManager.getRemoteControlNextTrack(context));
		}

		// The stored ratio indexes the screenRatio array.
		if(key.compareTo("screen_ratio") == 0) {
			String [] screenRatios = context.getResources().getStringArray(R.array.screenRatio);
			preference.setSummary(screenRatios[SettingManager.getScreenRatio(context)]);
		}

		// On a TV, the slider rows and start_mini_audio_player are hidden; elsewhere the _tv
		// number rows are hidden.
		if(Util.is_gtv_device_type_tv(getContext())) {
			if (key.compareTo("audio_boost") == 0 || key.compareTo("line_spacing") == 0 || key.compareTo("text_to_speech_rate") == 0 || key.compareTo("start_mini_audio_player") == 0) {
				preference.setVisible(false);
			}
		} else {
			if(key.compareTo("audio_boost_tv") == 0 || key.compareTo("line_spacing_tv") == 0 || key.compareTo("text_to_speech_rate_tv") == 0) {
				preference.setVisible(false);
			}
		}

		// Folder size or an empty summary, by the same rule as updateSummaries.
		if(key.compareTo("remove_thumbnail_cache") == 0) {
			String extensionStoragePath = AppSettings2.getThumbnailCachePath(getContext());
			File test = new File(extensionStoragePath);

			if(test.exists()) {
				long size = 0;
				try {
					size = Util.getFileSize(test);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(size > 0) {
					String summaryString = Util.readableFileSize(size);
					preference.setSummary(summaryString);
				} else {
					preference.setSummary("");
				}
			} else {
				preference.setSummary("");
			}
		}

		if(key.compareTo("clear_font_cache") == 0) {
			String extensionStoragePath = AppSettings2.getFontCachePath(getContext());
			File test = new File(extensionStoragePath);

			if(test.exists()) {
				long size = 0;
				try {
					size = Util.getFileSize(test);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(size > 0) {
					String summaryString = Util.readableFileSize(size);
					preference.setSummary(summaryString);
				} else {
					preference.setSummary("");
				}
			} else {
				preference.setSummary("");
			}
		} else if (key.compareTo("version") == 0) {
			// A non-pro build puts two spaces before the version name.
			try {
				PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);

				boolean proVersion = AppSettings2.isProVersion(getContext());
				String versionName = (proVersion ? "" : "  ") + packageInfo.versionName;
				preference.setSummary(versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else if (key.compareTo("info") == 0) {
			if("pro".equals(getString(R.string.eduplayer))) {
				try {
					preference.setVisible(false);
					preference.setSummary(Build.SERIAL);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			} else {
				preference.setVisible(false);
			}
		} else if (key.compareTo("version_check") == 0) {
			preference.setVisible(false);
		} else if (key.compareTo("external_codec") == 0) {
			// Either the stored codec path, or a title with the bundled version and a summary with
			// the device ABI.
			String path = AppSettings2.getCodecPath(getFragmentActivity());
			if (path != null && path.length() > 0) {
				preference.setSummary(path);
			} else {
				String version = Utility.getFFmpegVersion(null);
				preference.setTitle(getString(R.string.external_codec) + " (FFmpeg " + version + ")");
				preference.setSummary(String.format(getFragmentActivity().getString(R.string.use_external_codec_comment), Build.CPU_ABI));
			}
		} else if (key.compareTo("default_subtitle_folder_path") == 0) {
			// A null folder path shows unknown.
			String path = AppSettings2.getDefaultSubtitleFolderPath(getFragmentActivity());
			if(path == null) {
				path = "unknown";
			}
			preference.setSummary(path);
		} else if (key.compareTo("video_viewer") == 0) {
			int type = AppSettings.getVideoViewer(getContext());
			if (type == 0) {
				preference.setSummary("SurfaceView");
			} else if (type == 1) {
				preference.setSummary("TextureView");
			}
		} else if (key.compareTo("select_subtitle_typeface") == 0) {
			// A file name for an existing file; otherwise the stored text.
			String path = AppSettings2.getSubtitleTypefacePath(getFragmentActivity());

			File file = new File(path);
			if (file.exists()) {
				path = file.getName();
			}
			preference.setSummary(path);
		} else if (key.compareTo("typeface_folder") == 0) {
			String path = AppSettings2.getTypefaceFolderPath(getFragmentActivity());
			preference.setSummary(path);
		} else if (key.compareTo("text_encoding") == 0) {
			// auto in any case shows the localized auto string.
			String encoding = AppSettings2.getTextEncoding(getFragmentActivity());

			boolean bAuto = encoding.equalsIgnoreCase("auto");
			preference.setSummary(bAuto ? getString(R.string.auto) : encoding);
		} else if (key.compareTo("screen_rotation") == 0) {
			// Rotation code to list position: 0 auto at 0, 1 landscape at 2, 2 portrait at 3, 3
			// manual at 1. The row is hidden on a TV.
			ListPreference listPreference = (ListPreference)preference;
			listPreference.setValue("" + com.peldavo.nplayer.data.AppSettings.getInstance(getContext()).getScreenRotation());
			switch (com.peldavo.nplayer.data.AppSettings.getInstance(getContext()).getScreenRotation()) {
				case 0:
					((ListPreference)preference).setValueIndex(0);
					((ListPreference)preference).setSummary(getString(R.string.auto));
					break;

				case 1:
					((ListPreference)preference).setValueIndex(2);
					((ListPreference)preference).setSummary(getString(R.string.landscape));
					break;

				case 2:
					((ListPreference)preference).setValueIndex(3);
					((ListPreference)preference).setSummary(getString(R.string.portrait));
					break;

				case 3:
					((ListPreference)preference).setValueIndex(1);
					((ListPreference)preference).setSummary(getString(R.string.manual));
					break;

				default:
					break;
			}

			if(Util.is_gtv_device_type_tv(getContext())) {
				listPreference.setVisible(false);
			}
		}
//hardware decoder
		{
			// Decoder rows are hidden when the native check reports no hardware decoder for the
			// name; a passing check leaves the row as it was.
			if (key.compareTo("use_hardware_video_decoder_hevc") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("hevc") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_h264") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("h.264") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_h264_hi10p") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("h.264(hi10p)") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_h263") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("h.263") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_mpeg4") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("mpeg4") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_mpeg2") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("mpeg2") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_mpeg1") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("mpeg1") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_msmpeg4v3") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("mp43") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_msmpeg4v2") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("mp42") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_msmpeg4v1") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("mpg4") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_vp9") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("vp9") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_vp8") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("vp8") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_wmv") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("wmv") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_wmv2") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("wmv2") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_wmv1") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("wmv1") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_vc1") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("vc1") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_mjpeg") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("mjpeg") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_hardware_video_decoder_flv1") == 0) {
				if(MediaPlayer.isHardwareCodecAvailableNative("flv1") == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_touch_id") == 0) {
				// Biometric support is read from the per-task settings object.
				if(AppSettings2.getInstance(getFragmentActivity().getTaskId()).isBiometricAvailable() == false) {
					preference.setVisible(false);
				}
			} else if (key.compareTo("use_shortcut") == 0) {
				// The shortcut row shows from API 26 and is hidden below it.
				if(Build.VERSION.SDK_INT >= 26) {
					preference.setVisible(true);
				} else {
					preference.setVisible(false);
				}
			}
		}

		// Shows the download row that matches the API level and hides its twin; inner reads as the
		// internal storage string.
		if(Build.VERSION.SDK_INT < 21) {	// lollipop
			if (key.compareTo("download_save_path") == 0) {
				preference.setVisible(true);
				String path = AppSettings2.getDownloadSavePath(getFragmentActivity());
				if(path.equalsIgnoreCase("inner")) {
					path = getString(R.string.internal_storage);
				}
				preference.setSummary(path);
			} else if (key.compareTo("download_save_path_lollipop") == 0) {
				preference.setVisible(false);
			}
		} else {
			if (key.compareTo("download_save_path_lollipop") == 0) {
				preference.setVisible(true);
				String path = AppSettings2.getDownloadSavePath(getFragmentActivity());
				if(path.equalsIgnoreCase("inner")) {
					path = getString(R.string.internal_storage);
				}
				preference.setSummary(path);
			} else if (key.compareTo("download_save_path") == 0) {
				preference.setVisible(false);
			}
		}

		// The headphone switch is hidden while the manager is uninitialised or isHpxOnDevice is
		// true, and is otherwise synced to the stored flag. Its change listener relies on this
		// sync to redraw after toggling.
		if (key.compareTo("dts_headphone_x_enable") == 0) {
			if(DtsHeadphoneXManager.getInstance().isInitialized() == false || DtsHeadphoneXManager.getInstance().isHpxOnDevice() == true) {
				preference.setVisible(false);
			} else {
				((SwitchPreferenceCompat) preference).setChecked(AppSettings.isDtsHeadphoneXEnabled(getContext()));
			}
		} else if (key.compareTo("dolby_passthrough_hdmi") == 0) {
			((SwitchPreferenceCompat) preference).setChecked(SettingManager.getDolbyPassthroughHDMIEnabled(getContext()));
			((SwitchPreferenceCompat)preference).setOnPreferenceChangeListener(refreshListener);
		} else if (key.compareTo("dolby_passthrough_chromecast") == 0) {
			((SwitchPreferenceCompat) preference).setChecked(SettingManager.getDolbyPassthroughChromecastEnabled(getContext()));
			((SwitchPreferenceCompat)preference).setOnPreferenceChangeListener(refreshListener);
		} else if (key.compareTo("dts_passthrough_hdmi") == 0) {
			((SwitchPreferenceCompat) preference).setChecked(SettingManager.getDTSPassthroughHDMIEnabled(getContext()));
			((SwitchPreferenceCompat)preference).setOnPreferenceChangeListener(refreshListener);
		} else if (key.compareTo("gesture") == 0) {
			if(Util.is_gtv_device_type_tv(getContext())) {
				preference.setVisible(false);
			}
		}

		// On a TV these output rows end hidden, whatever the branches above did.
		if(Util.is_gtv_device_type_tv(getContext()) &&
				(key.compareTo("chromecast_passthrough") == 0
			|| key.compareTo("ac3_passthrough_chromecast") == 0
			|| key.compareTo("eac3_passthrough_chromecast") == 0
			|| key.compareTo("dts_headphone_x_enable") == 0)) {
			preference.setVisible(false);
		}

		// The delay is read for the current output in the same order as the title: headset, then
		// the named Bluetooth device, then speaker. The summary shows two decimals.
		if(key.compareTo(AppSettings.audioDelayTimeKey) == 0) {
			double delayTime = 0;

			AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);

			if(am.isWiredHeadsetOn()) {
				preference.setTitle(getString(R.string.audio_rate_setting) + " (" + getString(R.string.headset) + ")");
				delayTime = AppSettings.getAudioDelayTimeForDevice(
						getContext(), "headset");
			} else {
				if(am.isBluetoothA2dpOn()) {
					NPlayerApplication app = (NPlayerApplication)getFragmentActivity().getApplication();
					if(app.getBluetoothDeviceName() != null) {
						preference.setTitle(getString(R.string.audio_rate_setting) + " (" + app.getBluetoothDeviceName() + ")");
						delayTime = AppSettings.getAudioDelayTimeForDevice(
								getContext(), app.getBluetoothDeviceName());
					} else {
						preference.setTitle(getString(R.string.audio_rate_setting) + " (" + getString(R.string.speaker) + ")");
						delayTime = AppSettings.getAudioDelayTimeForDevice(
								getContext(), "speaker");
					}
				} else {
					preference.setTitle(getString(R.string.audio_rate_setting) + " (" + getString(R.string.speaker) + ")");
					delayTime = AppSettings.getAudioDelayTimeForDevice(
							getContext(), "speaker");
				}
			}
			preference.setSummary(String.format("%.02f s", delayTime));
		} else if (key.compareTo("resume_playback_audio_option") == 0) {
			// Resume codes 0 no, 1 yes, 2 ask; refreshListener is attached again on each refresh.
			switch (AppSettings.getResumePlaybackAudioOption(getContext())) {
				case 0:
					preference.setSummary(getString(R.string.no));
					break;

				case 1:
					preference.setSummary(getString(R.string.yes));
					break;

				case 2:
					preference.setSummary(getString(R.string.ask));
					break;

				default:
					break;
			}
			preference.setOnPreferenceChangeListener(refreshListener);
		} else if (key.compareTo("resume_playback_video_option") == 0) {
			switch (AppSettings.getResumePlaybackVideoOption(getContext())) {
				case 0:
					preference.setSummary(getString(R.string.no));
					break;

				case 1:
					preference.setSummary(getString(R.string.yes));
					break;

				case 2:
					preference.setSummary(getString(R.string.ask));
					break;

				default:
					break;
			}
			preference.setOnPreferenceChangeListener(refreshListener);
		} else if (key.compareTo("preference_language_audio") == 0) {
			// Only the first language in the list is shown, by its display language.
			String strLanguageList = AppSettings.getAudioPreferenceLanguages(getContext());
			if(strLanguageList == null || strLanguageList.length() == 0) {
				preference.setSummary(getString(R.string.none));
			} else {
				ArrayList<String> languages = new ArrayList<String>();
				ArrayList<String> tokens = (strLanguageList != null ? Util.str_tokenizer(strLanguageList, ",") : languages);
				Iterator<String> iterator = tokens.iterator();
				while (iterator.hasNext()) {
					String token = iterator.next();
					Locale loc = new Locale(token);
					strLanguageList = loc.getDisplayLanguage();
					preference.setSummary(strLanguageList);
					break;
				}
			}
		} else if (key.compareTo("preference_language_subtitle") == 0) {
			String strLanguageList = AppSettings.getSubtitlePreferenceLanguages(getContext());
			if(strLanguageList == null || strLanguageList.length() == 0) {
				preference.setSummary(getString(R.string.none));
			} else {
				ArrayList<String> languages = new ArrayList<String>();
				ArrayList<String> tokens = (strLanguageList != null ? Util.str_tokenizer(strLanguageList, ",") : languages);
				Iterator<String> iterator = tokens.iterator();
				while (iterator.hasNext()) {
					String token = iterator.next();
					Locale loc = new Locale(token);
					strLanguageList = loc.getDisplayLanguage();
					preference.setSummary(strLanguageList);
					break;
				}
			}
		} else if (key.compareTo("audio_renderer") == 0) {
			preference.setSummary(AppSettings.getAudioRenderer(getContext()));
		} else if (key.compareTo("hdmi_audio_output_channels") == 0) {
			// HDMI channels: 0 stereo, 1 original.
			switch (AppSettings.getHdmiAudioOutputChannels(getContext())) {
				case 0:
					preference.setSummary(getString(R.string.audio_stereo));
					break;

				case 1:
					preference.setSummary(getString(R.string.audio_original));
					break;

				default:
					break;
			}
		}

		// TV number rows show stored percentages.
		if(Util.is_gtv_device_type_tv(getContext())) {
			if(key.compareTo("audio_boost_tv") == 0) {
				preference.setSummary("" + SettingManager.getAudioBoost(getContext(), 100) + "%");
			} else if(key.compareTo("line_spacing_tv") == 0) {
				preference.setSummary("" + SettingManager.getSubtitleLineSpacing(getContext()) + "%");
			} else if(key.compareTo("text_to_speech_rate_tv") == 0) {
				preference.setSummary("" + AppSettings.getTextToSpeechRate(getContext()) + "%");
			}
		}

		// use_android_player is hidden on every refresh.
		if(key.compareTo("use_android_player") == 0) {
			preference.setVisible(false);
		}

		if(Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
			if(key.compareTo("show_browser_tab") == 0) {
				preference.setVisible(false);
			}
		}

		// Style summaries: circle or square, the grid style as stored, and list or icon.
		if(key.compareTo("list_icon_style") == 0) {
			preference.setSummary(getString(
					"circle".equals(AppSettings.getListIconStyle(getContext())) ? R.string.circle : R.string.square));
		} else if(key.compareTo("grid_item_style") == 0) {
			preference.setSummary(AppSettings.getGridItemStyle(getContext()));
		} else if(key.compareTo("item_view_style") == 0) {
			preference.setSummary(getString(
					"list".equals(AppSettings.getItemViewStyle(getContext())) ? R.string.list : R.string.icon));
		}

		// Visibility follows item_view_style: list shows the list style row, and anything else
		// shows the grid style row.
		if(key.compareTo("list_icon_style") == 0) {
			if("list".equals(AppSettings.getItemViewStyle(getContext())) == true) {
				preference.setVisible(true);
			} else {
				preference.setVisible(false);
			}
		} else if(key.compareTo("grid_item_style") == 0) {
			if("list".equals(AppSettings.getItemViewStyle(getContext())) == false) {
				preference.setVisible(true);
			} else {
				preference.setVisible(false);
			}
		}

		// The touch-size rows need a non-TV device and the _tv rows a TV, and each must also match
		// the view style. grid_icon_size_tv is hidden in list mode and shows its percentage
		// otherwise.
		if(key.compareTo("list_icon_size") == 0) {
			if(Util.is_gtv_device_type_tv(getFragmentActivity()) == false && "list".equals(AppSettings.getItemViewStyle(getContext())) == true) {
				preference.setVisible(true);
			} else {
				preference.setVisible(false);
			}
		} else if(key.compareTo("list_icon_size_tv") == 0) {
			if(Util.is_gtv_device_type_tv(getFragmentActivity()) && "list".equals(AppSettings.getItemViewStyle(getContext())) == true) {
				preference.setVisible(true);
				preference.setSummary(String.format("%d%%", AppSettings.getListIconSize(getFragmentActivity())));
			} else {
				preference.setVisible(false);
			}
		} else if(key.compareTo("grid_icon_size") == 0) {
			if(Util.is_gtv_device_type_tv(getFragmentActivity()) == false && "list".equals(AppSettings.getItemViewStyle(getContext())) == false) {
				preference.setVisible(true);
			} else {
				preference.setVisible(false);
			}
		} else if(key.compareTo("grid_icon_size_tv") == 0) {
			if(Util.is_gtv_device_type_tv(getFragmentActivity())) {
				if("list".equals(AppSettings.getItemViewStyle(getContext())) == true) {
					preference.setVisible(false);
				} else {
					preference.setVisible(true);
					preference.setSummary(String.format("%d%%", AppSettings.getGridIconSize(getFragmentActivity())));
				}
			} else {
				preference.setVisible(false);
			}
		} else if ((key.compareTo("new_file_ref_time")) == 0) {
			// Singular unit for 1 or less, plural above.
			int day = AppSettings.getNewFileRefTime(getFragmentActivity());
			String info = ""+day+(day > 1 ? getString(R.string.days) : getString(R.string.day));
			preference.setSummary(info);
		} else if(key.compareTo("sort_list") == 0) {
			// Sort field codes: 0 name, 1 date, 2 size, 3 extension, 4 random.
			switch (AppSettings.getSortOption(getFragmentActivity())) {
				case 0:
					preference.setSummary(getString(R.string.name));
					break;

				case 1:
					preference.setSummary(getString(R.string.date));
					break;

				case 2:
					preference.setSummary(getString(R.string.size));
					break;

				case 3:
					preference.setSummary(getString(R.string.extension));
					break;

				case 4:
					preference.setSummary(getString(R.string.random));
					break;

				default:
					break;
			}
		} else if(key.compareTo("system_popup_play") == 0) {
			// Popup play shows only on a non-TV device from API 26 on.
			if(Util.is_gtv_device_type_tv(getFragmentActivity()) == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				preference.setVisible(true);
			} else {
				preference.setVisible(false);
			}
		} else if(key.compareTo("text_to_speech_menu") == 0) {
			preference.setSummary(getString(AppSettings.isTextToSpeechEnabled(getFragmentActivity()) ? R.string.on : R.string.off));
		} else if(key.compareTo("tts_language") == 0) {
			// Same lookup as updateSummaries. The onInit callback writes to the captured
			// preference instead of looking it up again.
			String language = "";

			if(Build.VERSION.SDK_INT >= 21) {
				String lang = AppSettings.getTextToSpeechLanguage(getFragmentActivity());
				String country = AppSettings.getTextToSpeechCountry(getFragmentActivity());

				if(lang == null) {
					if(textToSpeech == null) {
						textToSpeech = new TextToSpeech(getFragmentActivity(), new TextToSpeech.OnInitListener() {
							@Override
							public void onInit(int status) {
								if(status == TextToSpeech.SUCCESS) {
									try {
										Voice v = textToSpeech.getDefaultVoice();
										if (v != null) {
											Locale loc = v.getLocale();
											preference.setSummary(loc.getDisplayName());
										} else {
											Locale defaultLocale = textToSpeech.getDefaultLanguage();
											preference.setSummary(defaultLocale.getDisplayName());
										}
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (NullPointerException e) {
										e.printStackTrace();
									}
								}
							}
						});
					} else {
						try {
							Voice v = textToSpeech.getDefaultVoice();
							if (v != null) {
								Locale loc = v.getLocale();
								preference.setSummary(loc.getDisplayName());
							} else {
								Locale defaultLocale = textToSpeech.getDefaultLanguage();
								if (defaultLocale != null) {
									preference.setSummary(defaultLocale.getDisplayName());
								}
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				} else {
					Locale loc = null;
					if(country != null) {
						loc = new Locale(lang, country);
					} else {
						loc = new Locale(lang);
					}
					language = loc.getDisplayName();
					preference.setSummary(language);
				}
			} else {
				preference.setVisible(false);
			}
		} else if (key.compareTo("subtitle_layout_type_category") == 0) {
			// The category is hidden below API 21, and the layout type summary is set only from 21
			// on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				preference.setVisible(false);
			}
		} else if (key.compareTo("subtitle_layout_type") == 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				int type = MediaPlayerConfig.getSubtitleLayoutType(getFragmentActivity());

				if (type == 0) {
					preference.setSummary("Type v2");
				} else {
					preference.setSummary("Type v1");
				}
			}
		}
	}

	/**
	 * Refreshes each leaf of a group through updatePreferenceSummary. Categories are always
	 * entered, because they only group rows of the same screen. Every caller in this class passes
	 * false, so rows of unopened nested screens are not touched. Each leaf must carry a key, since
	 * updatePreferenceSummary calls compareTo on it.
	 */
	private void refreshPreferences(PreferenceGroup group, boolean recursive) {
		int count = group.getPreferenceCount();
		for (int i = 0; i < count; i++) {
			Preference preference = group.getPreference(i);
			if (!(preference instanceof PreferenceCategory)) {
				if (!(preference instanceof PreferenceGroup)) {
					updatePreferenceSummary(preference, preference.getKey());
					continue;
				}
				// nested screens are only entered when refreshing recursively
				if (!recursive) {
					continue;
				}
			}
			refreshPreferences((PreferenceGroup) preference, recursive);
		}
	}

	/**
	 * Sets the toolbar title and icon: the back icon inside a nested screen, the upload icon on
	 * the root. This matches what the home button does in onOptionsItemSelected. The host must be
	 * a MainActivity; once detached, the method does nothing.
	 */
	private void setActionBar() {
		if (getFragmentActivity() == null) {
			return;
		}
		((MainActivity) getFragmentActivity()).setToolbarTitle(title, 4);
		if (inSubScreen) {
			((MainActivity) getFragmentActivity()).setToolbarIcon(R.drawable.back_normal, 4);
		} else {
			((MainActivity) getFragmentActivity()).setToolbarIcon(R.drawable.wifi_normal, 4);
		}
	}

	/**
	 * Attaches the shared wheel picker listener. color is the color the picker will open with,
	 * fixed at the time of this call.
	 */
	private void setupColorPickerPreference(ColorPreferenceCompat preference, String key, String dialogTitle, int color) {
		if (preference != null) {
			preference.setOnPreferenceClickListener(new ColorPickerClickListener(this, key, color, dialogTitle));
		}
	}

	/**
	 * Binds click and change listeners to every known row that manager can find. It runs again
	 * after each screen switch, because each screen's rows are new objects; keys missing from the
	 * shown screen are skipped. Most handlers reach the activity through getFragmentActivity, so
	 * they expect the fragment to be attached when they fire.
	 */
	private void setupPreferenceListeners(PreferenceManager manager) {
		Preference version = manager.findPreference("version");
		if (version != null) {
			version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// ten quick taps on the version open the code dialog
					if (lastTapTime == 0) {
						tapCount = 0;
						lastTapTime = System.currentTimeMillis();
					}
					// Tap trace: the first tap sets the start time and counts as 1. Each later tap
					// less than one second after the previous counted tap adds one and moves the
					// time on, so the tenth tap opens the dialog and resets. A gap of one second
					// or more clears the run without counting that tap, so the next tap starts
					// again at 1.
					long elapsed = System.currentTimeMillis() - lastTapTime;
					if (elapsed < 1000) {
						tapCount++;
						if (tapCount < 10) {
							lastTapTime = System.currentTimeMillis();
						} else {
							showPasscodeDialog(getFragmentActivity());
							lastTapTime = 0;
							tapCount = 0;
						}
					} else {
						lastTapTime = 0;
						tapCount = 0;
					}
					Logger.logError(logTag, "version click count : " + tapCount);
					// Returning false lets the preference's default click handling run as well.
					return false;
				}
			});
		}

		// The scan screen is started through the activity, so its result, with request code 4097,
		// goes to the activity and not to this fragment's onActivityResult.
		Preference scanLocalStorage = manager.findPreference("scan_local_storage");
		if (scanLocalStorage != null) {
			scanLocalStorage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getFragmentActivity(), ScanLocalStorageActivity.class);
					getFragmentActivity().startActivityForResult(intent, 4097);
					return false;
				}
			});
		}

		// Looked up through the fragment's screen rather than manager. On yes, the database is
		// handed to the playback cache before the cache is cleared, and lists are asked to refresh
		// without a reload.
		Preference resetPlayInfo = findPreference("reset_play_info");
		if (resetPlayInfo != null) {
			resetPlayInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Logger.logError(logTag, "resetPlayInfo");
					Util.showAlert(getFragmentActivity(), getString(R.string.app_name),
							getString(R.string.clear_playback_history), getString(R.string.yes),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PlaybackConfigCache.getInstance().setDatabase(localFileManager);
							PlaybackConfigCache.getInstance().clearCache();
							Intent intent = new Intent("com.peldavo.nplayer.action.refresh");
							intent.putExtra("reload", false);
							getFragmentActivity().sendBroadcast(intent);
						}
					}, getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					return false;
				}
			});
		}

		// After confirmation, the whole font cache folder is deleted and the size summary is
		// blanked. A missing folder leaves everything as it was.
		Preference clearFontCache = manager.findPreference("clear_font_cache");
		if (clearFontCache != null) {
			clearFontCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					Util.showAlert(getFragmentActivity(), getString(R.string.app_name),
							getString(R.string.clear_font_cache_comment), getString(R.string.yes),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String path = AppSettings2.getFontCachePath(getContext());
							File file = new File(path);
							if (file.exists()) {
								Util.deleteRecursive(file);
								preference.setSummary("");
							}
						}
					}, getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					return true;
				}
			});
		}

		// After confirmation: delete the thumbnail folder, recreate it empty, clear the in-memory
		// string and media-info caches, then broadcast the cache clear and a refresh without
		// reload.
		Preference removeThumbnailCache = manager.findPreference("remove_thumbnail_cache");
		if (removeThumbnailCache != null) {
			removeThumbnailCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					Util.showAlert(getFragmentActivity(), getString(R.string.app_name),
							getString(R.string.clear_thumbnail_cache), getString(R.string.yes),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String path = AppSettings2.getThumbnailCachePath(getContext());
							File file = new File(path);
							if (file.exists()) {
								Util.deleteRecursive(file);
								preference.setSummary("");
							}
							// mkdirs runs even when the folder was missing, so the folder always
							// exists afterwards.
							new File(path).mkdirs();
							StringCache.getInstance().clear();
							Intent intent = new Intent("com.peldavo.nplayer.action.clearthumbnailcache");
							getFragmentActivity().sendBroadcast(intent);
							MediaInfoCache.getInstance().clear();
							Intent refreshIntent = new Intent("com.peldavo.nplayer.action.refresh");
							refreshIntent.putExtra("reload", false);
							getFragmentActivity().sendBroadcast(refreshIntent);
						}
					}, getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					return true;
				}
			});
		}

		// The sort row opens a custom dialog that writes the field and the direction itself.
		Preference sortList = manager.findPreference("sort_list");
		if (sortList != null) {
			sortList.setOnPreferenceClickListener(new SortPreferenceClickListener(this, sortList));
		}

		Preference legalNotice = manager.findPreference("legal_notice");
		if (legalNotice != null) {
			legalNotice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getFragmentActivity(), LegalNoticeActivity.class);
					getFragmentActivity().startActivity(intent);
					return true;
				}
			});
		}

		// Builds a mailto link whose subject carries the app name and version, and whose body
		// lists app, version, device model and OS release on CRLF-separated lines. Missing package
		// info leaves the subject empty and drops the version line. With no mail app installed, a
		// short toast is shown.
		Preference contactUs = manager.findPreference("contact_us");
		if (contactUs != null) {
			contactUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("message/rfc822");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
					PackageInfo packageInfo = null;
					String subject;
					try {
						packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
						subject = String.format("[%s for Android v%s]", getContext().getString(R.string.app_name),
								packageInfo.versionName);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						subject = "";
					}
					String body = "App Name : " + getContext().getString(R.string.app_name) + "\r\n";
					if (packageInfo != null) {
						body = body + "App Version : " + packageInfo.versionName + "\r\n";
					}
					body = body + "Device : " + Build.MODEL + "\r\n";
					body = body + "OS Version : Android " + Build.VERSION.RELEASE + "\r\n";
					Intent mailIntent = new Intent(Intent.ACTION_VIEW);
					mailIntent.setData(Uri.parse("mailto:support@mail.example?subject=" + subject + "&body=" + body));
					try {
						startActivity(mailIntent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getFragmentActivity(), "No email clients installed.", Toast.LENGTH_SHORT).show();
					}
					return true;
				}
			});
		}

		// The subtitle folder row opens a three-way choice; see SubtitleFolderClickListener.
		Preference subtitleFolder = manager.findPreference("default_subtitle_folder_path");
		if (subtitleFolder != null) {
			subtitleFolder.setOnPreferenceClickListener(new SubtitleFolderClickListener(this, subtitleFolder));
		}

		Preference downloadSavePathLollipop = manager.findPreference("download_save_path_lollipop");
		if (downloadSavePathLollipop != null) {
			downloadSavePathLollipop.setOnPreferenceClickListener(new DownloadPathClickListener(this, downloadSavePathLollipop));
			// Opens the system tree picker with the fragment's own request code; onActivityResult
			// stores the picked folder and redraws the summaries.
			downloadSavePathLollipop.setOnPreferenceChangeListener(refreshListener);
		}

		// A change to any of the five tab toggles broadcasts menu_changed; returning true lets the
		// new value be saved.
		Preference.OnPreferenceChangeListener menuChangeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Intent intent = new Intent("com.peldavo.nplayer.action.menu_changed");
				getFragmentActivity().sendBroadcast(intent);
				return true;
			}
		};
		Preference menuFirst = manager.findPreference(AppSettings.showLocalTabKey);
		Preference menuSecond = manager.findPreference(AppSettings.showNetworkTabKey);
		Preference menuThird = manager.findPreference(AppSettings.showPlaylistTabKey);
		Preference menuFourth = manager.findPreference(AppSettings.showDownloadTabKey);
		Preference menuFifth = manager.findPreference(AppSettings.showBrowserTabKey);
		if (menuFirst != null) {
			menuFirst.setOnPreferenceChangeListener(menuChangeListener);
		}
		if (menuSecond != null) {
			menuSecond.setOnPreferenceChangeListener(menuChangeListener);
		}
		if (menuThird != null) {
			menuThird.setOnPreferenceChangeListener(menuChangeListener);
		}
		if (menuFourth != null) {
			menuFourth.setOnPreferenceChangeListener(menuChangeListener);
		}
		if (menuFifth != null) {
			menuFifth.setOnPreferenceChangeListener(menuChangeListener);
		}

		// The encoding list is filled just before it opens, from the charsets the runtime offers.
		// refreshListener then redraws the summary once a choice is saved.
		Preference textEncoding = manager.findPreference("text_encoding");
		if (textEncoding != null) {
			textEncoding.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					setupTextEncodingEntries((ListPreference) preference);
					return false;
				}
			});
			textEncoding.setOnPreferenceChangeListener(refreshListener);
		}

		// The entries are rebuilt on each click from the typeface folder, so fonts added since the
		// last click appear.
		Preference subtitleTypeface = manager.findPreference("select_subtitle_typeface");
		if (subtitleTypeface != null) {
			subtitleTypeface.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					setupTypefaceEntries((ListPreference) preference);
					return false;
				}
			});
			subtitleTypeface.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference preference, final Object newValue) {
					// Posted so that the copy runs after the chosen value is saved. An existing
					// file named by the value is copied into the subtitle font folder, replacing
					// any file with the same name, and the copy's path becomes the typeface path.
					// Built-in names such as Default are not files and skip the copy. A failed
					// copy keeps the saved value. The summary is redrawn and font_changed is
					// broadcast either way.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// copy the chosen font into the subtitle font folder
							File file = new File((String) newValue);
							if (file.exists()) {
								new File(MediaPlayerConfig.getSubtitleFontFolder(getContext())).mkdirs();
								File target = new File(MediaPlayerConfig.getSubtitleFontFolder(getContext())
										+ "/" + file.getName());
								if (target.exists()) {
									FileUtils.deleteFile(target, getContext());
								}
								try {
									FileUtils.copyFile(file, target);
									AppSettings2.setSubtitleTypefacePath(getFragmentActivity(), target.getPath());
									Logger.logError(logTag, "subtitle typeface changed : " + target.getPath());
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							updatePreferenceSummary(preference, "select_subtitle_typeface");
							Intent intent = new Intent("com.peldavo.nplayer.action.font_changed");
							getFragmentActivity().sendBroadcast(intent);
						}
					});
					return true;
				}
			});
		}

		// Color rows open the shared wheel picker, seeded with their stored color.
		Preference listBackgroundColor = manager.findPreference("list_background_color");
		if (listBackgroundColor != null) {
			setupColorPickerPreference((ColorPreferenceCompat) listBackgroundColor, "list_background_color",
					getString(R.string.list_background), AppSettings.getListBackgroundColor(getContext()));
		}

		Preference iconColor = manager.findPreference("icon_color");
		if (iconColor != null) {
			setupColorPickerPreference((ColorPreferenceCompat) iconColor, "icon_color", getString(R.string.icon),
					AppSettings.getIconColor(getContext()));
		}

		Preference playbackUiColor = manager.findPreference("playback_ui_color");
		if (playbackUiColor != null) {
			setupColorPickerPreference((ColorPreferenceCompat) playbackUiColor, "playback_ui_color",
					getString(R.string.playback_ui), AppSettings.getPlaybackUiColor(getContext()));
		}

		// Subtitle color: a TV gets the TV picker. Other devices get a wheel with saturation and
		// value bars plus a hex field, all kept in step. OK stores the wheel's color.
		Preference subtitleColor = manager.findPreference("subtitle_color");
		if (subtitleColor != null) {
			subtitleColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					int color = SettingManager.getSubtitleColor(getContext());
					Logger.logError(logTag, "subtitle color : " + color);
					if (Util.is_gtv_device_type_tv(getFragmentActivity())) {
						showSubtitleColorPicker((ColorPreferenceCompat) preference, color);
						return false;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
					ViewGroup view = (ViewGroup) getFragmentActivity().getLayoutInflater()
							.inflate(R.layout.color_picker_layout, null);
					final ColorPicker picker = (ColorPicker) view.findViewById(R.id.picker);
					picker.setFocusableInTouchMode(true);
					picker.setTouchAnywhereOnColorWheelEnabled(true);
					final ValueBar valueBar = (ValueBar) view.findViewById(R.id.valuebar);
					valueBar.setFocusableInTouchMode(true);
					final SaturationBar saturationBar = (SaturationBar) view.findViewById(R.id.saturationbar);
					final EditText colorText = (EditText) view.findViewById(R.id.edit_color_value);
					final InputMethodManager inputManager = (InputMethodManager) getFragmentActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The hex field shows RGB only; for example, 0xFF33CC00 shows 33CC00.
					colorText.setText(String.format("%06X", (0xFFFFFF & color)));
					picker.addSaturationBar(saturationBar);
					picker.addValueBar(valueBar);
					picker.setColor(color);
					picker.setOldCenterColor(color);
					builder.setView(view);
					picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
						@Override
						public void onColorChanged(final int newColor) {
							// The field text is parsed as hex without alpha. When it differs from
							// the wheel's color, the field is rewritten on a later loop turn,
							// keeping the cursor state.
							String str = colorText.getText().toString().toUpperCase().replaceAll(" ", "");
							int intValue = 0;
							if (str.length() > 0) {
								intValue = Integer.valueOf(str, 16);
							}
							if (intValue != newColor) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										String text = String.format("%06X", (newColor & 0xffffff));
										colorText.setTextKeepState(text);
									}
								});
							}
						}
					});
					colorText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							Logger.logError(logTag, "onEditorAction : " + actionId);
							// Only Done, Next or an Enter key apply the typed text. For example,
							// 33CC00 becomes 0xFF33CC00, with alpha forced to full, and moves the
							// wheel and both bars. Empty text applies 0.
							if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_NEXT
									&& (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
								return false;
							}
							String str = colorText.getText().toString().toUpperCase();
							int intValue = 0;
							if (str.length() > 0) {
								intValue = Integer.valueOf(str, 16) | 0xFF000000;
							}
							picker.setColor(intValue);
							saturationBar.setColor(intValue);
							valueBar.setColor(intValue);
							colorText.clearFocus();
							inputManager.hideSoftInputFromWindow(colorText.getWindowToken(), 0);
							return true;
						}
					});
					builder.setTitle(getString(R.string.text_color));
					// The value stored is the wheel's color, not the text, so text that was typed
					// but never applied is ignored.
					builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int selectedColor = picker.getColor();
							Logger.logError(logTag, "subtitle color positive : " + selectedColor);
							SettingManager.setSubtitleColor(getContext(), selectedColor);
							((ColorPreferenceCompat) preference).setValue(selectedColor);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
					return false;
				}
			});
		}

		// A style change redraws the normal or bold summary after the save and broadcasts
		// font_changed.
		Preference typefaceStyle = manager.findPreference("typeface_style");
		if (typefaceStyle != null) {
			typefaceStyle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							updatePreferenceSummary(preference, "typeface_style");
							Intent intent = new Intent("com.peldavo.nplayer.action.font_changed");
							getFragmentActivity().sendBroadcast(intent);
						}
					});
					return true;
				}
			});
		}

		// The folder chooser receives a file URI built from the stored path and returns one; the
		// prefix is stripped before the folder is stored.
		Preference typefaceFolder = manager.findPreference("typeface_folder");
		if (typefaceFolder != null) {
			typefaceFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					String path = AppSettings2.getTypefaceFolderPath(getFragmentActivity());
					new LocalDirChooseWindow(getView().getContext(), localFileManager, "file://" + path, true, true,
							new LocalDirChooseWindow.DirChooseListener() {
						@Override
						public void onDirChosen(LocalDirChooseWindow window, String chosenPath) {
							String folder = chosenPath.replaceAll("file://", "");
							AppSettings2.setTypefaceFolderPath(getFragmentActivity(), folder);
							updatePreferenceSummary(preference, "typeface_folder");
							window.dismiss();
						}
					}).show(getView(), -1, -1);
					return true;
				}
			});
		}

		// Below API 21 the list entries are built from the mounted volumes on each click;
		// refreshListener redraws the row after a choice is saved.
		Preference downloadSavePath = manager.findPreference("download_save_path");
		if (downloadSavePath != null) {
			downloadSavePath.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					setupDownloadPathEntries((ListPreference) preference);
					return true;
				}
			});
			downloadSavePath.setOnPreferenceChangeListener(refreshListener);
		}

		// Flips the stored flag itself and returns false, so the switch does not save the new
		// value. updatePreferenceSummary then sets the checked state from the stored flag.
		final Preference dtsPreference = manager.findPreference("dts_headphone_x_enable");
		if (dtsPreference != null) {
			dtsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean enabled = AppSettings.isDtsHeadphoneXEnabled(getContext());
					AppSettings.setDtsHeadphoneXEnabled(getContext(), !enabled);
					updatePreferenceSummary(dtsPreference, "dts_headphone_x_enable");
					return false;
				}
			});
		}

		// Remote-control rows redraw after a choice is saved.
		Preference nextTrack = manager.findPreference("next_track");
		if (nextTrack != null) {
			nextTrack.setOnPreferenceChangeListener(refreshListener);
		}

		Preference previousTrack = manager.findPreference("previous_track");
		if (previousTrack != null) {
			previousTrack.setOnPreferenceChangeListener(refreshListener);
		}

		// Line spacing dialog on a TV, for 80 to 200 percent.
		if (Util.is_gtv_device_type_tv(getFragmentActivity())) {
			Preference lineSpacingTv = manager.findPreference("line_spacing_tv");
			if (lineSpacingTv != null) {
				lineSpacingTv.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
						builder.setTitle(getString(R.string.line_height) + " (80~200%)");
						builder.setCancelable(true);
						final EditText editText = new EditText(getContext());
						// The sign and decimal flags let the keyboard offer those keys, but only
						// whole numbers in range are accepted.
						editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
								| InputType.TYPE_NUMBER_FLAG_DECIMAL);
						editText.setText(String.format("%d", SettingManager.getSubtitleLineSpacing(getFragmentActivity())));
						editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus == false) {
									Util.hideKeyboard(getContext(), v);
									Logger.logError(logTag, "onFocusChane hideKeyboard");
								}
							}
						});
						editText.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						builder.setView(editText);
						// The no-op listener only makes the OK button exist. It is replaced after
						// show(), so an out-of-range value does not close the dialog.
						builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						final AlertDialog dialog = builder.create();
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								Util.hideKeyboard(getFragmentActivity(), editText);
								Logger.logError(logTag, "onDismisshideKeyboard");
							}
						});
						dialog.show();
						// the dialog stays open until a value in range is entered
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Example: 120 is stored, the summary is redrawn and the dialog
								// closes. 250, -5 or 1.5 leave it open; 1.5 because
								// Integer.valueOf rejects decimals.
								boolean valid = false;
								String str = editText.getText().toString();
								if (str.length() != 0) {
									try {
										int value = Integer.valueOf(str);
										if (value >= 80 && value <= 200) {
											SettingManager.setSubtitleLineSpacing(getFragmentActivity(), value);
											updatePreferenceSummary(preference, preference.getKey());
											valid = true;
										}
									} catch (NumberFormatException e) {
										// not a number; keep the dialog open
									}
								}
								if (valid) {
									dialog.dismiss();
								}
							}
						});
						return false;
					}
				});
			}
		}

		// Audio boost dialog on a TV, using the same open-until-valid pattern.
		if (Util.is_gtv_device_type_tv(getFragmentActivity())) {
			Preference audioBoostTv = manager.findPreference("audio_boost_tv");
			if (audioBoostTv != null) {
				audioBoostTv.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
						builder.setTitle(getString(R.string.audio_boost) + " (50~400%)");
						builder.setCancelable(true);
						final EditText editText = new EditText(getContext());
						editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
								| InputType.TYPE_NUMBER_FLAG_DECIMAL);
						editText.setText(String.format("%d", SettingManager.getAudioBoost(getFragmentActivity(), 100)));
						editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus == false) {
									Util.hideKeyboard(getContext(), v);
									Logger.logError(logTag, "onFocusChane hideKeyboard");
								}
							}
						});
						editText.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						builder.setView(editText);
						builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						final AlertDialog dialog = builder.create();
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								Util.hideKeyboard(getFragmentActivity(), editText);
								Logger.logError(logTag, "onDismisshideKeyboard");
							}
						});
						dialog.show();
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								boolean valid = false;
								String str = editText.getText().toString();
								if (str.length() != 0) {
									try {
										int value = Integer.valueOf(str);
										// Range 50 to 400; for example, 400 is accepted and 401
										// keeps the dialog open.
										if (value >= 50 && value <= 400) {
											SettingManager.setAudioBoost(getFragmentActivity(), value);
											updatePreferenceSummary(preference, preference.getKey());
											valid = true;
										}
									} catch (NumberFormatException e) {
										// not a number; keep the dialog open
									}
								}
								if (valid) {
									dialog.dismiss();
								}
							}
						});
						return false;
					}
				});
			}
		}

		// Speech rate dialog on a TV, using the same pattern.
		if (Util.is_gtv_device_type_tv(getFragmentActivity())) {
			Preference speechRateTv = manager.findPreference("text_to_speech_rate_tv");
			if (speechRateTv != null) {
				speechRateTv.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
						builder.setTitle(getString(R.string.speaking_rate) + " (10~200%)");
						builder.setCancelable(true);
						final EditText editText = new EditText(getContext());
						editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
								| InputType.TYPE_NUMBER_FLAG_DECIMAL);
						editText.setText(String.format("%d", AppSettings.getTextToSpeechRate(getFragmentActivity())));
						editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus == false) {
									Util.hideKeyboard(getContext(), v);
									Logger.logError(logTag, "onFocusChane hideKeyboard");
								}
							}
						});
						editText.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						builder.setView(editText);
						builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						final AlertDialog dialog = builder.create();
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								Util.hideKeyboard(getFragmentActivity(), editText);
								Logger.logError(logTag, "onDismisshideKeyboard");
							}
						});
						dialog.show();
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								boolean valid = false;
								String str = editText.getText().toString();
								if (str.length() != 0) {
									try {
										int value = Integer.valueOf(str);
										// Range 10 to 200 percent.
										if (value >= 10 && value <= 200) {
											AppSettings.setTextToSpeechRate(getFragmentActivity(), value);
											updatePreferenceSummary(preference, preference.getKey());
											valid = true;
										}
									} catch (NumberFormatException e) {
										// not a number; keep the dialog open
									}
								}
								if (valid) {
									dialog.dismiss();
								}
							}
						});
						return false;
					}
				});
			}
		}

		// Delay dialog for the output in use. Unlike the TV number dialogs, it closes on OK
		// whatever was typed.
		Preference audioDelayTime = manager.findPreference("audio_delay_time");
		if (audioDelayTime != null) {
			audioDelayTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
					builder.setTitle(getString(R.string.subtitle_rate_setting));
					builder.setCancelable(true);
					final EditText editText = new EditText(getContext());
					editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
					// The initial value is read for the output in the same order as the title:
					// headset, Bluetooth device name, speaker.
					AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
					double delayTime;
					if (am.isWiredHeadsetOn()) {
						delayTime = AppSettings.getAudioDelayTimeForDevice(getContext(), "headset");
					} else if (am.isBluetoothA2dpOn()) {
						NPlayerApplication app = (NPlayerApplication) getFragmentActivity().getApplication();
						delayTime = AppSettings.getAudioDelayTimeForDevice(getContext(), app.getBluetoothDeviceName());
					} else {
						delayTime = AppSettings.getAudioDelayTimeForDevice(getContext(), "speaker");
					}
					// Locale.US keeps a dot as the separator, so Double.valueOf can read the text
					// back; for example, 0.25 shows as 0.25 on any device locale.
					editText.setText(String.format(Locale.US, "%.2f", delayTime));
					editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus == false) {
								Util.hideKeyboard(getContext(), v);
								Logger.logError(logTag, "onFocusChane hideKeyboard");
							}
						}
					});
					editText.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					builder.setView(editText);
					builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String str = editText.getText().toString();
							// Empty or unreadable text stores 0.0.
							double value = 0.0;
							if (str.length() != 0) {
								try {
									value = Double.valueOf(str);
								} catch (NumberFormatException e) {
									// not a number; store zero
								}
							}
							AudioManager audioManager = (AudioManager) getFragmentActivity()
									.getSystemService(Context.AUDIO_SERVICE);
							// The route is checked again at OK time, so the value goes to the
							// output connected at that moment. The last branch stores through
							// setAudioDelayTime rather than the per-device setter.
							if (audioManager.isWiredHeadsetOn()) {
								AppSettings.setAudioDelayTimeForDevice(getContext(), "headset", value);
							} else if (audioManager.isBluetoothA2dpOn()) {
								String deviceName = ((NPlayerApplication) getFragmentActivity().getApplication()).getBluetoothDeviceName();
								AppSettings.setAudioDelayTimeForDevice(getContext(), deviceName, value);
							} else {
								AppSettings.setAudioDelayTime(getContext(), value);
							}
							updatePreferenceSummary(preference, preference.getKey());
						}
					});
					builder.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertDialog dialog = builder.create();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							Util.hideKeyboard(getFragmentActivity(), editText);
							Logger.logError(logTag, "onDismisshideKeyboard");
						}
					});
					dialog.show();
					return false;
				}
			});
		}

		// Codec mode choice; see CodecPreferenceClickListener.
		Preference externalCodec = manager.findPreference("external_codec");
		if (externalCodec != null) {
			externalCodec.setOnPreferenceClickListener(new CodecPreferenceClickListener(this));
		}

		// The language pickers run as activities, with preference_mode 1 for audio and 2 for
		// subtitles. They are started through the activity with request 4099, so the result goes
		// to the activity.
		Preference languageAudio = manager.findPreference("preference_language_audio");
		if (languageAudio != null) {
			languageAudio.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getFragmentActivity(), PreferenceLanguageActivity.class);
					intent.putExtra("preference_mode", 1);
					getFragmentActivity().startActivityForResult(intent, 4099);
					return true;
				}
			});
			languageAudio.setOnPreferenceChangeListener(refreshListener);
		}

		Preference languageSubtitle = manager.findPreference("preference_language_subtitle");
		if (languageSubtitle != null) {
			languageSubtitle.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getFragmentActivity(), PreferenceLanguageActivity.class);
					intent.putExtra("preference_mode", 2);
					getFragmentActivity().startActivityForResult(intent, 4099);
					return true;
				}
			});
			languageSubtitle.setOnPreferenceChangeListener(refreshListener);
		}

		// The speech language activity is started through the activity with request 4100.
		Preference ttsLanguage = manager.findPreference("tts_language");
		if (ttsLanguage != null) {
			ttsLanguage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getFragmentActivity(), TTSLanguageActivity.class);
					getFragmentActivity().startActivityForResult(intent, 4100);
					return true;
				}
			});
			ttsLanguage.setOnPreferenceChangeListener(refreshListener);
		}

		// A view style change broadcasts and then refreshes the whole screen, because it changes
		// which style and size rows are visible.
		Preference itemViewStyle = manager.findPreference("item_view_style");
		if (itemViewStyle != null) {
			itemViewStyle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent("com.peldavo.nplayer.action.change.item_view_style");
							getFragmentActivity().sendBroadcast(intent);
							refreshPreferences(getPreferenceScreen(), false);
						}
					});
					return true;
				}
			});
		}

		// Style changes broadcast icon_style and redraw only their own row.
		Preference listIconStyle = manager.findPreference("list_icon_style");
		if (listIconStyle != null) {
			listIconStyle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent("com.peldavo.nplayer.action.change.icon_style");
							getFragmentActivity().sendBroadcast(intent);
							updatePreferenceSummary(preference, preference.getKey());
						}
					});
					return true;
				}
			});
		}

		Preference gridItemStyle = manager.findPreference("grid_item_style");
		if (gridItemStyle != null) {
			gridItemStyle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent("com.peldavo.nplayer.action.change.icon_style");
							getFragmentActivity().sendBroadcast(intent);
							updatePreferenceSummary(preference, preference.getKey());
						}
					});
					return true;
				}
			});
		}

		// A size change broadcasts and refreshes the whole screen.
		Preference gridIconSize = manager.findPreference("grid_icon_size");
		if (gridIconSize != null) {
			gridIconSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent("com.peldavo.nplayer.action.change.icon_style");
							getFragmentActivity().sendBroadcast(intent);
							refreshPreferences(getPreferenceScreen(), false);
						}
					});
					return true;
				}
			});
		}

		// Grid size dialog on a TV, for 30 to 150 percent. An accepted value also broadcasts
		// icon_style.
		Preference gridIconSizeTv = manager.findPreference("grid_icon_size_tv");
		if (gridIconSizeTv != null) {
			gridIconSizeTv.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
					builder.setTitle(getString(R.string.icon_size) + " (30~150%)");
					builder.setCancelable(true);
					final EditText editText = new EditText(getContext());
					editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
					editText.setText(String.format("%d", AppSettings.getGridIconSize(getFragmentActivity())));
					editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus == false) {
								Util.hideKeyboard(getContext(), v);
								Logger.logError(logTag, "onFocusChane hideKeyboard");
							}
						}
					});
					editText.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					builder.setView(editText);
					builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					final AlertDialog dialog = builder.create();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							Util.hideKeyboard(getFragmentActivity(), editText);
							Logger.logError(logTag, "onDismisshideKeyboard");
						}
					});
					dialog.show();
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean valid = false;
							String str = editText.getText().toString();
							if (str.length() != 0) {
								try {
									int value = Integer.valueOf(str);
									if (value >= 30 && value <= 150) {
										AppSettings.setGridIconSize(getFragmentActivity(), value);
										updatePreferenceSummary(preference, preference.getKey());
										valid = true;
										// The broadcast is sent only for an accepted value; a
										// rejected one changes nothing.
										Intent intent = new Intent("com.peldavo.nplayer.action.change.icon_style");
										getFragmentActivity().sendBroadcast(intent);
									}
								} catch (NumberFormatException e) {
									// not a number; keep the dialog open
								}
							}
							if (valid) {
								dialog.dismiss();
							}
						}
					});
					return false;
				}
			});
		}

		// List size dialog on a TV, for 50 to 300 percent, using the same pattern.
		Preference listIconSizeTv = manager.findPreference("list_icon_size_tv");
		if (listIconSizeTv != null) {
			listIconSizeTv.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
					builder.setTitle(getString(R.string.icon_size) + " (50~300%)");
					builder.setCancelable(true);
					final EditText editText = new EditText(getContext());
					editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
					editText.setText(String.format("%d", AppSettings.getListIconSize(getFragmentActivity())));
					editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus == false) {
								Util.hideKeyboard(getContext(), v);
								Logger.logError(logTag, "onFocusChane hideKeyboard");
							}
						}
					});
					editText.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					builder.setView(editText);
					builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					final AlertDialog dialog = builder.create();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							Util.hideKeyboard(getFragmentActivity(), editText);
							Logger.logError(logTag, "onDismisshideKeyboard");
						}
					});
					dialog.show();
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean valid = false;
							String str = editText.getText().toString();
							if (str.length() != 0) {
								try {
									int value = Integer.valueOf(str);
									if (value >= 50 && value <= 300) {
										AppSettings.setListIconSize(getFragmentActivity(), value);
										updatePreferenceSummary(preference, preference.getKey());
										valid = true;
										Intent intent = new Intent("com.peldavo.nplayer.action.change.icon_style");
										getFragmentActivity().sendBroadcast(intent);
									}
								} catch (NumberFormatException e) {
									// not a number; keep the dialog open
								}
							}
							if (valid) {
								dialog.dismiss();
							}
						}
					});
					return false;
				}
			});
		}
	}

	/**
	 * Remote button action codes 0 to 6: none, previous, next, fast backward, fast forward, volume
	 * up, volume down. Other codes leave the summary as it was.
	 */
	public void setRemoteControlSummary(Context context, Preference preference, int mode) {
		switch (mode) {
			case 0:
				preference.setSummary(context.getString(R.string.none));
				break;

			case 1:
				preference.setSummary(context.getString(R.string.previous_track));
				break;

			case 2:
				preference.setSummary(context.getString(R.string.next_track));
				break;

			case 3:
				preference.setSummary(context.getString(R.string.fast_backward));
				break;

			case 4:
				preference.setSummary(context.getString(R.string.fast_forward));
				break;

			case 5:
				preference.setSummary(context.getString(R.string.volume_up));
				break;

			case 6:
				preference.setSummary(context.getString(R.string.volume_down));
				break;

			default:
				break;
		}
	}

	/**
	 * Horizontal drag codes: 0 none, then 3 to 9 in the order listed. Codes 1 and 2 and any
	 * unknown code leave the summary. Unlike the other helpers, it accepts a null preference.
	 */
	public void setScreenHorizontalDragSummary(Context context, Preference preference, int mode) {
		if(preference != null) {
			switch (mode) {
				case 3:
					preference.setSummary(context.getString(R.string.seek));
					break;

				case 4:
					preference.setSummary(context.getString(R.string.seek_reverse));
					break;

				case 5:
					preference.setSummary(context.getString(R.string.fast_forward_backward));
					break;

				case 6:
					preference.setSummary(context.getString(R.string.fast_forward_backward_reverse));
					break;

				case 7:
					preference.setSummary(context.getString(R.string.track));
					break;

				case 8:
					preference.setSummary(context.getString(R.string.track_reverse));
					break;

				case 9:
					preference.setSummary(context.getString(R.string.video_pan));
					break;

				case 0:
					preference.setSummary(context.getString(R.string.none));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Entry 0 is internal storage with the value inner, followed by one entry per storage path,
	 * using the path as both label and value. For example, two volumes give three entries. The key
	 * is set again to download_save_path, so the choice is saved under that key.
	 */
	protected void setupDownloadPathEntries(ListPreference preference) {
		ArrayList<String> paths = new ArrayList<>(StorageVolumes.getStoragePaths(getFragmentActivity()));

		CharSequence[] entries = new CharSequence[paths.size() + 1];
		CharSequence[] entryValues = new CharSequence[paths.size() + 1];

		int firstIndex = 0;

		entries[firstIndex] = getResources().getString(R.string.internal_storage);
		entryValues[firstIndex] = "inner";
		firstIndex++;

		for(int i = 0, paths_size = paths.size(); i < paths_size; i++) {
			entries[i + firstIndex] = paths.get(i);
			entryValues[i + firstIndex] = paths.get(i);
		}
		preference.setEntries(entries);
		preference.setDefaultValue("inner");
		preference.setKey("download_save_path");
		preference.setPersistent(true);
		preference.setEntryValues(entryValues);
	}

	/**
	 * Vertical drag codes: 0 none, 1 brightness, 2 volume, 9 pan, 10 playback rate, 11 normal
	 * rate.
	 */
	public void setScreenVerticalDragSummary(Context context, Preference preference, int mode) {
		switch (mode) {
			case 1:
				preference.setSummary(context.getString(R.string.brightness));
				break;

			case 2:
				preference.setSummary(context.getString(R.string.volume));
				break;

			case 9:
				preference.setSummary(context.getString(R.string.video_pan));
				break;

			case 10:
				preference.setSummary(context.getString(R.string.playback_rate));
				break;

			case 11:
				preference.setSummary(context.getString(R.string.normal_playback_rate));
				break;

			case 0:
				preference.setSummary(context.getString(R.string.none));
				break;

			default:
				break;
		}
	}

	/**
	 * Subtitle horizontal drag: 0 none, 1 next or previous subtitle.
	 */
	public void setSubtitleHorizontalDragSummary(Context context, Preference preference, int mode) {
		switch (mode) {
			case 1:
				preference.setSummary(context.getString(R.string.next_previus_subtitle));
				break;

			case 0:
				preference.setSummary(context.getString(R.string.none));
				break;

			default:
				break;
		}
	}

	/**
	 * Subtitle vertical drag: 0 none, 1 subtitle position.
	 */
	public void setSubtitleVerticalDragSummary(Context context, Preference preference, int mode) {
		switch (mode) {
			case 1:
				preference.setSummary(context.getString(R.string.subtitle_position));
				break;

			case 0:
				preference.setSummary(context.getString(R.string.none));
				break;

			default:
				break;
		}
	}

	/**
	 * Subtitle pinch: 0 none, 1 font size.
	 */
	public void setSubtitleScalableSummary(Context context, Preference preference, int mode) {
		switch (mode) {
			case 1:
				preference.setSummary(context.getString(R.string.subtitle_font_size));
				break;

			case 0:
				preference.setSummary(context.getString(R.string.none));
				break;

			default:
				break;
		}
	}

	/**
	 * Tap action codes 0 to 8. Codes 6 and 7 reuse the strings of the drag helpers; unknown codes
	 * leave the summary.
	 */
	public void setTapModeSummary(Context context, Preference preference, int mode) {
		switch (mode) {
			case 1:
				preference.setSummary(context.getString(R.string.show_hide_menu));
				break;

			case 2:
				preference.setSummary(context.getString(R.string.play_pause));
				break;

			case 3:
				preference.setSummary(context.getString(R.string.video_scale));
				break;

			case 4:
				preference.setSummary(context.getString(R.string.lock_screen));
				break;

			case 5:
				preference.setSummary(context.getString(R.string.popup_play));
				break;

			case 6:
				preference.setSummary(context.getString(R.string.fast_forward_backward));
				break;

			case 7:
				preference.setSummary(context.getString(R.string.track));
				break;

			case 8:
				preference.setSummary(context.getString(R.string.normal_playback_rate));
				break;

			case 0:
				preference.setSummary(context.getString(R.string.none));
				break;

			default:
				break;
		}
	}

	/**
	 * Auto comes first, then every charset the runtime offers, in the sorted map's key order;
	 * label and value are both the canonical name. The list is rebuilt on each open.
	 */
	protected void setupTextEncodingEntries(ListPreference preference) {
		ArrayList<String> charsets = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();

		int i = 0;
		charsets.add(getString(R.string.auto));
		values.add("Auto");
		// i counts map positions. toArray is taken on every turn, so the i-th key is the i-th in
		// sorted order.
		for (SortedMap<String, Charset> availableCharsets = Charset.availableCharsets(); i < availableCharsets.size(); i++) {
			Set<String> set = availableCharsets.keySet();
			String str = (String) set.toArray()[i];
			Charset ch = availableCharsets.get(str);
			charsets.add(ch.name());
			values.add(ch.name());
		}

		CharSequence[] entries = new CharSequence[charsets.size()];
		CharSequence[] entryValues = new CharSequence[values.size()];

		for(int j = 0, charsets_size = charsets.size(); j < charsets_size; j++) {
			entries[j] = charsets.get(j);
		}
		for(int j = 0, values_size = values.size(); j < values_size; j++) {
			entryValues[j] = values.get(j);
		}

		preference.setEntries(entries);
		preference.setDefaultValue("Auto");
		preference.setKey("text_encoding");
		preference.setPersistent(true);
		preference.setEntryValues(entryValues);
	}

	/**
	 * Lists .ttf and .otf files, in any letter case, from the typeface folder, sorted by name
	 * ignoring case, with full paths as values. Four built-in names follow, each with its label as
	 * its value. For example, folder files b.ttf and A.otf give A.otf, b.ttf, Default, Mono Space,
	 * San Serif, Serif. A missing or unreadable folder gives only the built-ins.
	 */
	protected void setupTypefaceEntries(ListPreference preference) {
		HashMap<String, String> typefaceNames = new HashMap<String, String>();
		ArrayList<String> values = new ArrayList<String>();
		
		String typefacePath = AppSettings2.getTypefaceFolderPath(getFragmentActivity());
		File subFolder = new File(typefacePath);

		if(subFolder.exists()) {
			File [] subFileList = subFolder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if(name.toLowerCase().endsWith(".ttf")) {
						return true;
					} else if(name.toLowerCase().endsWith(".otf")) {
						return true;
					} else {
						return false;
					}
				}
		    });
			if(subFileList != null) {
				for(File file : subFileList) {
					typefaceNames.put(file.getName(), file.getPath());
					values.add(file.getName());
				}
			}
		}

		// Four extra slots hold the built-in names appended after the files.
		CharSequence[] entries = new CharSequence[values.size() + 4];
		CharSequence[] entryValues = new CharSequence[values.size() + 4];

		Collections.sort(values, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
		});

		int index = 0;
		for(int j = 0, paths_size = values.size(); j < paths_size; j++) {
			entries[index] = values.get(j);
			// The map lookup uses the name just placed in entries, which gives that file's full
			// path.
			entryValues[index] = typefaceNames.get(entries[index]);
			index++;
		}
		
		if(Typeface.DEFAULT != null) {
			entries[index] = "Default";
			entryValues[index] = "Default";
			index++;
		}

		if(Typeface.MONOSPACE != null) {
			entries[index] = "Mono Space";
			entryValues[index] = "Mono Space";
			index++;
		}

		if(Typeface.SANS_SERIF != null) {
			entries[index] = "San Serif";
			entryValues[index] = "San Serif";
			index++;
		}

		if(Typeface.SERIF != null) {
			entries[index] = "Serif";
			entryValues[index] = "Serif";
		}

		preference.setEntries(entries);
		preference.setDefaultValue("Default");
		preference.setKey("select_subtitle_typeface");
		preference.setPersistent(true);
		preference.setEntryValues(entryValues);
	}

	/**
	 * Video pinch: 0 none, 1 zoom.
	 */
	public void setVideoScalableSummary(Context context, Preference preference, int mode) {
		switch (mode) {
			case 1:
				preference.setSummary(context.getString(R.string.video_zoom_in_out));
				break;

			case 0:
				preference.setSummary(context.getString(R.string.none));
				break;

			default:
				break;
		}
	}

	/**
	 * Makes this fragment handle nested screen starts through onPreferenceStartScreen.
	 */
	@Override
	public Fragment getCallbackFragment() {
		return this;
	}

	public FragmentActivity getFragmentActivity() {
		return activity;
	}

	/**
	 * The host is kept only when it is a FragmentActivity; otherwise getFragmentActivity stays
	 * null.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FragmentActivity) {
			activity = (FragmentActivity) context;
		}

		Logger.logError(logTag, "onAttach");
	}

	/**
	 * onCreatePreferences runs inside super.onCreate, so preferenceManager is already set when the
	 * change listener is registered here. onCreateView registers it again whenever a view is
	 * rebuilt.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localFileManager = DatabaseController.getInstance(getContext());

		Logger.logError(logTag, "onCreate");
		
		// The title is kept across re-creation, so a nested title survives; only a missing one is
		// set to the settings string.
		if (title == null) {
			title = getResources().getString(R.string.setting);
		}
		if(preferenceManager != null) {
			preferenceManager.getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * Adapter that hides the empty icon slot on rows without an icon, and strips start padding
	 * from category headers so they line up with the rows.
	 */
	@Override
	protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
		return new PreferenceGroupAdapter(preferenceScreen) {
			@Override
			@SuppressLint("RestrictedApi")
			public void onBindViewHolder(PreferenceViewHolder holder, int position) {
				super.onBindViewHolder(holder, position);
				final Preference preference = getItem(position);
				if (preference instanceof PreferenceCategory) {
					removeViewPadding(holder.itemView);
				} else {
					View icon = holder.itemView.findViewById(R.id.icon_frame);
					if (icon != null) {
						icon.setVisibility(preference.getIcon() == null ? View.GONE : View.VISIBLE);
					}
				}
			}
		};
	}

	/**
	 * The menu is added only while this is the visible page. The reset item is hidden inside
	 * nested screens.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater upperMenuInflater) {
		super.onCreateOptionsMenu(menu, upperMenuInflater);

		if (getUserVisibleHint() == false) {
			return;
		}

		upperMenuInflater.inflate(R.menu.setting_menu, menu);
		menu.findItem(R.id.menu_default_value).setVisible(!inSubScreen);
	}

	/**
	 * With an empty stack, loads the root XML, wires the listeners and fills the summaries. When
	 * the stack holds screens, the last nested screen is shown again instead. One level deep the
	 * stack is still empty, so the root is loaded.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		Logger.logError(logTag, "onCreatePreferences");
		if (screenStack.size() == 0) {
			setPreferencesFromResource(settingsXmlRes, null);
			preferenceManager = getPreferenceManager();
			preferenceManager
					.setOnPreferenceTreeClickListener(new PreferenceManager.OnPreferenceTreeClickListener() {
						@Override
						public boolean onPreferenceTreeClick(
								Preference preference) {
							Logger.logError(logTag,
									"onPreferenceTreeClick");
							return false;
						}
					});
			setupPreferenceListeners(preferenceManager);

			updateSummaries(getFragmentActivity(), this.getPreferenceManager());
		} else {
			if (savedScreen != null) {
				setPreferenceScreen(savedScreen);
			}
		}
	}

	/**
	 * Subscribes to headset and Bluetooth events that retitle the audio delay row, and registers
	 * the change listener again; onDestroyView undoes both.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		NotificationCenter.defaultCenter().addObserver("onBluetoothConnected", this);
		NotificationCenter.defaultCenter().addObserver("onBluetoothDisconnected", this);
		NotificationCenter.defaultCenter().addObserver("onHeadsetPlugged", this);
		NotificationCenter.defaultCenter().addObserver("onHeadsetUnplugged", this);
		if(preferenceManager != null) {
			preferenceManager.getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
		}
		return view;
	}

	/**
	 * Unregisters the listener, unsubscribes from the events and shuts the speech engine down, so
	 * a later tts_language refresh creates a new one.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(preferenceManager != null) {
			preferenceManager.getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
		}
		NotificationCenter.defaultCenter().removeObserver("onBluetoothConnected", this);
		NotificationCenter.defaultCenter().removeObserver("onBluetoothDisconnected", this);
		NotificationCenter.defaultCenter().removeObserver("onHeadsetPlugged", this);
		NotificationCenter.defaultCenter().removeObserver("onHeadsetUnplugged", this);
		if(textToSpeech != null) {
			textToSpeech.stop();
			textToSpeech.shutdown();
			textToSpeech = null;
		}
	}

	/**
	 * From here on getFragmentActivity returns null, which the guarded methods check.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
		Logger.logError(logTag, "onDetach");
	}

	/**
	 * Home and back share one path: pop to the previous nested screen; or leave a first-level
	 * screen for the root; or, on the root, open the upload activity. The toolbar is redrawn
	 * afterwards. Nothing happens while detached.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (getFragmentActivity() == null || isAdded() == false) {
			return false;
		}

		final int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			if (screenStack.size() > 0) {
				final PreferenceScreen preferenceScreen = screenStack.pop();
				title = preferenceScreen.getTitle().toString();
				setPreferenceScreen(preferenceScreen);
				savedScreen = preferenceScreen;
				// Posted, so that the refresh and listener rebinding run on a later loop turn,
				// after the screen swap.
				handler.post(new Runnable() {
					@Override
					public void run() {
						refreshPreferences(getPreferenceScreen(), false);
						setupPreferenceListeners(getPreferenceManager());
					}
				});
			} else if (inSubScreen) {
				// Leaving a first-level screen reloads the root XML; the root was never pushed
				// onto the stack.
				savedScreen = null;
				setPreferencesFromResource(settingsXmlRes, null);
				title = getFragmentActivity()
						.getString(R.string.setting);
				inSubScreen = false;
				refreshPreferences(getPreferenceScreen(), false);
				setupPreferenceListeners(getPreferenceManager());
				this.getFragmentActivity().invalidateOptionsMenu();
			} else {
				Intent intent = new Intent(getFragmentActivity(), WifiUploadActivity.class);
				startActivityForResult(intent, 0x1002);
			}
			setActionBar();
		} else if (itemId == R.id.menu_default_value) {
			Util.showAlert(getContext(), getContext()
							.getString(R.string.app_name),
					getContext().getString(
							R.string.default_settings_comment),
					getContext().getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							PreferenceManager
									.getDefaultSharedPreferences(
											getContext()).edit()
									.clear().commit();

							PreferenceManager.setDefaultValues(getContext(),
									settingsXmlRes,
									true);
							localFileManager.refreshLocalPaths(getContext());
							root();
							getFragmentActivity().recreate();
							Logger.logError(logTag,
									"default value");
						}
					}, getContext().getString(R.string.no),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}

		// The item is also passed to the superclass, even after it has been handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.logError(logTag, "onPause");
	}

	/**
	 * The folder picked in the system tree picker that DownloadPathClickListener opens (request
	 * 1234) becomes the download folder. A tree id is "<volume id>:<path in volume>", the primary
	 * volume being "primary". The grant is kept, so files can be written on a removable volume.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1234 with a returned tree is handled.
		if(requestCode == 1234 && resultCode == android.app.Activity.RESULT_OK && data != null && data.getData() != null) {
			Uri tree = data.getData();
			// Read and write permission on the tree is persisted before the id is parsed.
			getFragmentActivity().getContentResolver().takePersistableUriPermission(tree,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			String id = android.provider.DocumentsContract.getTreeDocumentId(tree);
			int colon = id.indexOf(':');
			// Trees from other providers, or ids without a volume prefix, keep the permission but
			// change no setting.
			if(colon < 0 || !"com.android.externalstorage.documents".equals(tree.getAuthority())) {
				return;
			}
			// Example: primary:Movies/Clips becomes the external storage directory plus
			// /Movies/Clips, and ABCD-1234:Movies becomes /storage/ABCD-1234/Movies. primary:
			// alone gives the directory followed by a slash, which the trim below removes.
			String volume = id.substring(0, colon);
			String path = ("primary".equalsIgnoreCase(volume) ? Environment.getExternalStorageDirectory().getPath()
					: "/storage/" + volume) + "/" + id.substring(id.indexOf(':') + 1);
			AppSettings2.setDownloadSavePath(getFragmentActivity(), path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
			refreshPreferences(getPreferenceScreen(), false);
		}
	}

	/**
	 * Opens a nested screen in place of the current one; a tap on the screen already shown is
	 * ignored. The screen being left is pushed only when it is itself nested. Listeners and
	 * summaries are rebound for the new rows, and the toolbar and menu switch to their nested
	 * form.
	 */
	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen preferenceScreen) {
		Logger.logError(logTag, "onPreferenceStartScreen : "
				+ preferenceScreen.getTitle());

		if(savedScreen == preferenceScreen) {
			return true;
		}

		title = preferenceScreen.getTitle().toString();

		// A null savedScreen means the root is being left; it is not pushed.
		if (savedScreen != null) {
			screenStack.push(savedScreen);
		}

		savedScreen = preferenceScreen;
		caller.setPreferenceScreen(preferenceScreen);

		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});

		// The manager is taken again after the swap, so later key lookups go to the new screen's
		// rows.
		preferenceManager = getPreferenceManager();
		setupPreferenceListeners(preferenceManager);
		refreshPreferences(preferenceScreen, false);

		inSubScreen = true;
		setActionBar();
		this.getFragmentActivity().invalidateOptionsMenu();
		return true;
	}

	/**
	 * Runs on resume, and again from setUserVisibleHint when the page becomes visible. A hidden
	 * page or a detached fragment does nothing. Redraws the shown screen's rows, so values changed
	 * while the page was away appear.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (getUserVisibleHint() == false) {
			return;
		}

		if(getFragmentActivity() == null) {
			return;
		}

		if(getFragmentActivity().getExternalFilesDir(null) != null) {
			Logger.logError(logTag, getFragmentActivity().getExternalFilesDir(null).toString());
		}

		Logger.logError(logTag, "onResume");

		if("pro".equals(getString(R.string.pro))) {
			getFragmentActivity().getApplication();
		}

		refreshPreferences(getPreferenceScreen(), false);
		setActionBar();
		this.getFragmentActivity().invalidateOptionsMenu();
	}

	/**
	 * Reacts to a saved change for a row on the shown screen. List rows rebuild their summary from
	 * the value or from the settings classes. Several keys then trigger side effects: the file
	 * visibility switches broadcast a refresh with reload, and turning use_shortcut off from API
	 * 26 on removes every dynamic shortcut.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPref, final String key) {
		Logger.logError(logTag, " : " + key);
		// clear() reports a null key (API 30 on); a key whose row is not on the screen shown has no
		// summary to update.
		if(key == null || preferenceManager.findPreference(key) == null) {
			return;
		}

		Preference preference = preferenceManager.findPreference(key);
		if(preference instanceof ListPreference == true) {
			// cache_size is a byte count, turned into MB text by setCacheSizeSummary.
			if(key.equalsIgnoreCase("cache_size") == true) {
				int cacheSize = AppSettings.getNetworkCacheSize(getFragmentActivity());
				setCacheSizeSummary(getFragmentActivity(), preference, cacheSize);
			} else if (key.equalsIgnoreCase("buffer_size")) {
				// These lists show their raw value followed by the seconds suffix.
				preference.setSummary(((ListPreference) preference).getValue()
						+ getString(R.string.second));
			} else if (key.equalsIgnoreCase("fast_foward")) {
				preference.setSummary(((ListPreference) preference).getValue()
						+ getString(R.string.second));
			} else if (key.equalsIgnoreCase("fast_back_foward")) {
				preference.setSummary(((ListPreference) preference).getValue()
						+ getString(R.string.second));
			} else if (key.equalsIgnoreCase("navigation")) {
				preference.setSummary(getString(
						(com.peldavo.nplayer.data.AppSettings.getInstance(getFragmentActivity())
										.getNavigation() == 0 ? R.string.quick_navigation
								: R.string.precise_navigation)));
			} else if (key.equalsIgnoreCase("output_subtitle")) {
				preference
						.setSummary(getString((com.peldavo.nplayer.data.AppSettings.getInstance(getFragmentActivity())
								.getOutputSubtitle() == 0 ? R.string.screen_fit_subtitle
								: R.string.video_fit_subtitle)));
			} else if (key.equalsIgnoreCase("screen_ratio")) {
				String [] screenRatios = getFragmentActivity().getResources().getStringArray(R.array.screenRatio);
				preference.setSummary(screenRatios[SettingManager.getScreenRatio(getFragmentActivity())]);
			} else if (key.equalsIgnoreCase("download_save_path") == true) {
				// Here inner is shown as the path of the public Downloads folder.
				String path = AppSettings2.getDownloadSavePath(getFragmentActivity());
				if(path.equalsIgnoreCase("inner")) {
					path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
				}
				preference.setSummary(path);
			} else if (key.equalsIgnoreCase("screen_horizontal_drag") == true) {
				setScreenHorizontalDragSummary(getContext(), preference, SettingManager.getScreenHorizontalDragMode(getContext()));
			} else if (key.equalsIgnoreCase("two_finger_screen_horizontal_drag") == true) {
				setScreenHorizontalDragSummary(getContext(), preference, SettingManager.getTwoFingerScreenHorizontalDragMode(getContext()));
			} else if (key.equalsIgnoreCase("screen_left_vertical_drag") == true) {
				setScreenVerticalDragSummary(getContext(), preference, SettingManager.getScreenLeftVerticalDrag(getContext()));
			} else if (key.equalsIgnoreCase("two_finger_screen_left_vertical_drag") == true) {
				setScreenVerticalDragSummary(getContext(), preference, SettingManager.getTwoFingerScreenLeftVerticalDrag(getContext()));
			} else if (key.equalsIgnoreCase("screen_right_vertical_drag") == true) {
				setScreenVerticalDragSummary(getContext(), preference, SettingManager.getScreenRightVerticalDrag(getContext()));
			} else if (key.equalsIgnoreCase("two_finger_screen_right_vertical_drag") == true) {
				setScreenVerticalDragSummary(getContext(), preference, SettingManager.getTwoFingerScreenRightVerticalDrag(getContext()));
			} else if (key.equalsIgnoreCase("subtitle_horizontal_drag") == true) {
				setSubtitleHorizontalDragSummary(getContext(), preference, SettingManager.getSubtitleHorizontalDragMode(getContext()));
			} else if (key.equalsIgnoreCase("subtitle_vertical_drag") == true) {
				setSubtitleVerticalDragSummary(getContext(), preference, SettingManager.getSubtitleVerticalDragMode(getContext()));
			} else if (key.equalsIgnoreCase("single_tap_mode") == true) {
				setTapModeSummary(getContext(), preference, SettingManager.getSingleTapMode(getContext()));
			} else if (key.equalsIgnoreCase("two_finger_single_tap_mode") == true) {
				setTapModeSummary(getContext(), preference, SettingManager.getTwoFingerSingleTapMode(getContext()));
			} else if (key.equalsIgnoreCase("double_tap_mode") == true) {
				setTapModeSummary(getContext(), preference, SettingManager.getDoubleTapMode(getContext()));
			} else if (key.equalsIgnoreCase("two_finger_double_tap_mode") == true) {
				setTapModeSummary(getContext(), preference, SettingManager.getTwoFingerDoubleTapMode(getContext()));
			} else if (key.equalsIgnoreCase("long_press_mode") == true) {
				setTapModeSummary(getContext(), preference, SettingManager.getLongPressMode(getContext()));
			} else if (key.equalsIgnoreCase("video_scalable") == true) {
				setVideoScalableSummary(getContext(), preference, SettingManager.getVideoScalable(getContext()));
			} else if (key.equalsIgnoreCase("subtitle_scalable") == true) {
				setSubtitleScalableSummary(getContext(), preference, SettingManager.getSubtitleScalable(getContext()));
			} else if (key.equalsIgnoreCase("video_viewer") == true) {
				int type = AppSettings.getVideoViewer(getContext());
				if(type == 0) {
					preference.setSummary("SurfaceView");
				} else if(type == 1) {
					preference.setSummary("TextureView");
				}
			} else if (key.equalsIgnoreCase("next_track") == true) {
				setRemoteControlSummary(getContext(), preference, SettingManager.getRemoteControlNextTrack(getContext()));
			} else if (key.equalsIgnoreCase("previous_track") == true) {
				setRemoteControlSummary(getContext(), preference, SettingManager.getRemoteControlPreviousTrack(getContext()));
			} else if (key.equalsIgnoreCase("screen_rotation") == true) {
				// Summary only; the list's selection already holds the new value.
				switch (com.peldavo.nplayer.data.AppSettings.getInstance(getContext()).getScreenRotation()) {
					case 0:
						preference.setSummary(getString(R.string.auto));
						break;

					case 1:
						preference.setSummary(getString(R.string.landscape));
						break;

					case 2:
						preference.setSummary(getString(R.string.portrait));
						break;

					case 3:
						preference.setSummary(getString(R.string.manual));
						break;

					default:
						break;
				}
			}
		}

		// The version row gets the bare version name here.
		if(key.equalsIgnoreCase("version") == true) {
			try {
				PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);

				preference.setSummary(packageInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else if(key.equalsIgnoreCase("dts_headphone_x_enable") == true) {
			// nothing to update here
		} else if(key.equalsIgnoreCase("nomedia_recognition") == true
				|| key.equalsIgnoreCase("show_hide_file") == true
				|| key.equals("show_video_file")
				|| key.equals("show_audio_file")
				|| key.equals("show_subtitle_file")
				|| key.equals("show_image_file")
				|| key.equals("show_document_file")
				|| key.equals("show_order_file")
		) {
			// File visibility changes ask the lists for a full reload.
			Intent intent = new Intent("com.peldavo.nplayer.action.refresh");
			intent.putExtra("reload", true);
			getFragmentActivity().sendBroadcast(intent);
		} else if(key.equalsIgnoreCase("audio_renderer") == true) {
			preference.setSummary(AppSettings.getAudioRenderer(getContext()));
		} else if(key.equalsIgnoreCase("hdmi_audio_output_channels") == true) {
			switch (AppSettings.getHdmiAudioOutputChannels(getContext())) {
				case 0:
					preference.setSummary(getString(R.string.audio_stereo));
					break;

				case 1:
					preference.setSummary(getString(R.string.audio_original));
					break;

				default:
					break;
			}
		} else if(key.equalsIgnoreCase("subtitle_layout_type") == true) {
			// Here 1 reads Type v1 and every other value Type v2.
			int type = MediaPlayerConfig.getSubtitleLayoutType(getContext());

			if (type == 1) {
				preference.setSummary("Type v1");
			} else {
				preference.setSummary("Type v2");
			}
		} else if(key.equalsIgnoreCase("use_shortcut") == true) {
			// ShortcutManager is fetched with getSystemService(Class) only from O on. Turning the
			// switch on adds nothing here.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if(AppSettings.isUseShortcut(getContext()) == false) {
					ShortcutManager shortcutManager = getContext().getSystemService(ShortcutManager.class);
					shortcutManager.removeAllDynamicShortcuts();
				}
			}
		}
	}

	/**
	 * Jumps straight back to the root from any depth: it clears the stack and the saved screen,
	 * reloads the XML and rebinds the listeners. It does nothing on the root. Summaries are not
	 * refreshed here; the reset path that calls it recreates the activity afterwards.
	 */
	public void root() {
		Logger.logError(logTag, "root");
		if (inSubScreen) {
			savedScreen = null;
			screenStack.clear();
			setPreferencesFromResource(settingsXmlRes, null);
			inSubScreen = false;
			title = this.getFragmentActivity()
					.getString(R.string.setting);
			setupPreferenceListeners(this.getPreferenceManager());
			setActionBar();
			this.getFragmentActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * When the page becomes visible while already resumed, onResume runs again so the toolbar and
	 * summaries update.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && isResumed()) {
			onResume();
		}
	}

	/**
	 * NotificationCenter passes a map whose notificationName entry names the event. The four audio
	 * route events re-run updateSummaries, so the audio delay row names the new output.
	 */
	@Override
	public void update(Observable o, Object data) {
		HashMap<String, Object> userInfo = (HashMap<String, Object>)data;
		String notificationString = (String) userInfo.get("notificationName");
		if(notificationString.equalsIgnoreCase("onBluetoothConnected") == true
				|| notificationString.equalsIgnoreCase("onBluetoothDisconnected") == true
				|| notificationString.equalsIgnoreCase("onHeadsetPlugged") == true
				|| notificationString.equalsIgnoreCase("onHeadsetUnplugged") == true) {
			updateSummaries(getContext(), this.getPreferenceManager());
		}
	}

	/**
	 * Back mirrors home, except at the root: the first press shows a hint and sets backPressCount
	 * for two seconds, and a second press inside that window cancels the hint and finishes the
	 * activity. Returns early while detached.
	 */
	public void onBackPressed() {
		Logger.logError(logTag, "onBackPressed");
		if (getFragmentActivity() == null || isAdded() == false) {
			Logger.logError(logTag, "onBackPressed null");
			return;
		}

		if (screenStack.size() > 0) {
			final PreferenceScreen preferenceScreen = screenStack.pop();
			title = preferenceScreen.getTitle().toString();
			setPreferenceScreen(preferenceScreen);
			savedScreen = preferenceScreen;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Refreshes the popped screen captured above rather than calling
					// getPreferenceScreen again.
					refreshPreferences(preferenceScreen, false);
					setupPreferenceListeners(getPreferenceManager());
				}
			});
		} else if (inSubScreen) {
			// The first level returns to a freshly loaded root.
			savedScreen = null;
			setPreferencesFromResource(settingsXmlRes, null);
			title = getFragmentActivity().getString(R.string.setting);
			inSubScreen = false;
			refreshPreferences(getPreferenceScreen(), false);
			setupPreferenceListeners(getPreferenceManager());
			getFragmentActivity().invalidateOptionsMenu();
		} else if (backPressCount == 0) {
			// first press only warns; a second press within two seconds finishes
			toast = Toast.makeText(getFragmentActivity(), getResources().getString(R.string.exit_comment), Toast.LENGTH_SHORT);
			toast.show();
			// backPressCount stays 1 for two seconds, then a delayed post clears it, so a late
			// second press only warns again.
			backPressCount = 1;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					backPressCount = 0;
				}
			}, 2000);
		} else {
			toast.cancel();
			getFragmentActivity().finish();
		}
		setActionBar();
	}

	/**
	 * Wheel color picker for list_background_color, icon_color and playback_ui_color. It holds the
	 * fragment through a weak reference, so the row's listener alone does not keep the fragment
	 * reachable; every use calls _parent.get() again.
	 */
	private static class ColorPickerClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsFragment> _parent;
		protected String key;
		protected int resetColor;
		protected String dialogTitle;

		public ColorPickerClickListener(SettingsFragment parent, String key, int resetColor, String dialogTitle) {
			super();
			_parent = new WeakReference<>(parent);
			this.key = key;
			this.resetColor = resetColor;
			this.dialogTitle = dialogTitle;
		}

		@Override
		public boolean onPreferenceClick(final Preference preference) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_parent.get().getFragmentActivity());
			ViewGroup view = (ViewGroup) _parent.get().getFragmentActivity().getLayoutInflater().inflate(R.layout.color_picker_layout, null);
			final ColorPicker picker = (ColorPicker)view.findViewById(R.id.picker);
			picker.setFocusableInTouchMode(true);
			picker.setTouchAnywhereOnColorWheelEnabled(true);
			final ValueBar valueBar = (ValueBar)view.findViewById(R.id.valuebar);
			valueBar.setFocusableInTouchMode(true);
			final SaturationBar saturationBar = (SaturationBar)view.findViewById(R.id.saturationbar);
			final EditText colorText = (EditText)view.findViewById(R.id.edit_color_value);
			final InputMethodManager inputManager = (InputMethodManager) _parent.get().getFragmentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The picker opens with the color passed at setup time, not a fresh read, so it shows
			// the value stored when the listeners were last bound.
			int pickedColor = resetColor;

			colorText.setText(String.format("%06X", (0xFFFFFF & pickedColor)));
			picker.addSaturationBar(saturationBar);
			picker.addValueBar(valueBar);
			picker.setColor(pickedColor);
			picker.setOldCenterColor(pickedColor);
			builder.setView(view);
			picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
				@Override
				public void onColorChanged(final int color) {
					// The field's hex is compared with the wheel's color; on a difference, the
					// field is rewritten to the new RGB on a later loop turn.
					String str = colorText.getText().toString().toUpperCase().replaceAll(" ","");
					int intValue = 0;
					if(str.length() > 0) {
						intValue = Integer.valueOf(str, 16);
					}
					if(intValue != color) {
						_parent.get().handler.post(new Runnable() {
							@Override
							public void run() {
								String text = String.format("%06X", (color & 0xffffff));
								colorText.setTextKeepState(text);
							}
						});
					}
				}
			});
			colorText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					Logger.logError(_parent.get().logTag, "onEditorAction : " + actionId);
					// Done, Next or Enter apply the hex text with full alpha; for example, 0000FF
					// gives 0xFF0000FF and moves the wheel and both bars.
					if( (actionId == EditorInfo.IME_ACTION_DONE
							|| actionId == EditorInfo.IME_ACTION_NEXT)
							|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						String str = colorText.getText().toString().toUpperCase();
						int intValue = 0;
						if(str.length() > 0) {
							intValue = Integer.valueOf(str, 16);
							intValue |= 0xFF000000;
						}
						picker.setColor(intValue);
						saturationBar.setColor(intValue);
						valueBar.setColor(intValue);
						colorText.clearFocus();
						inputManager.hideSoftInputFromWindow(colorText.getWindowToken(), 0);
						return true;
					}
					return false;
				}
			});
			builder.setTitle(dialogTitle);
			builder.setPositiveButton(_parent.get().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// send updated selected color
					int sel = picker.getColor();
					Logger.logError(_parent.get().logTag, key + " color positive : " + sel);
					// Alpha is forced to 255; for example, a wheel color of 0x80112233 is stored
					// as 0xFF112233. The key picks the setter, and any other key only updates the
					// swatch.
					sel = Color.argb(255, Color.red(sel), Color.green(sel), Color.blue(sel));
					if(key.compareTo("list_background_color") == 0) {
						AppSettings.setListBackgroundColor(_parent.get().getFragmentActivity(), sel);
					} else if(key.compareTo("icon_color") == 0) {
						AppSettings.setIconColor(_parent.get().getFragmentActivity(), sel);
					} else if (key.compareTo("playback_ui_color") == 0) {
						AppSettings.setPlaybackUiColor(_parent.get().getFragmentActivity(), sel);
					}

					((ColorPreferenceCompat)preference).setValue(sel);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(_parent.get().getString(R.string.cancel),  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.show();
			return false;
		}
	}

	/**
	 * Public entry to updateSummaries that does nothing while detached.
	 */
	public void refreshSummaries() {
		if(getFragmentActivity() == null) {
			return;
		}
		updateSummaries(getContext(), preferenceManager);
	}

	/**
	 * Maps a byte count to a label. Only seven values have one, the powers of two from 16 to 1024
	 * MiB; for example, 67108864 = 64 × 1048576 reads 64 MB. Any other value, including 0, reads
	 * as none.
	 */
	public void setCacheSizeSummary(Context context, Preference preference, int cacheSize) {
		String summary = getString(R.string.none);
		if(cacheSize == 16777216) summary = "16 MB";
		else if(cacheSize == 33554432) summary = "32 MB";
		else if(cacheSize == 67108864) summary = "64 MB";
		else if(cacheSize == 134217728) summary = "128 MB";
		else if(cacheSize == 268435456) summary = "256 MB";
		else if(cacheSize == 536870912) summary = "512 MB";
		else if(cacheSize == 1073741824) summary = "1024 MB";
		preference.setSummary(summary);
	}

	/**
	 * Three-way codec mode dialog, reaching the fragment through a weak reference. The list
	 * position equals the stored mode.
	 */
	private static class CodecPreferenceClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsFragment> _parent;
		public CodecPreferenceClickListener(SettingsFragment parent)	{
			_parent = new WeakReference<>(parent);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			final String[] values = new String[]
					{
							_parent.get().getString(R.string.external_codec_disable),
							_parent.get().getString(R.string.external_codec_use_default_codec_enable),
							_parent.get().getString(R.string.external_codec_use_default_codec_disable)
					};

			// On builds whose eduplayer string is pro, a stored 0 is shown as position 1.
			int selectedPosition = AppSettings2.getExternalCodec(_parent.get().getFragmentActivity());
			if(selectedPosition == 0 && _parent.get().getFragmentActivity().getString(R.string.eduplayer).equals("pro")) {
				selectedPosition = 1;
			}
			final AlertDialog.Builder b = new AlertDialog.Builder(_parent.get().getFragmentActivity());
			b.setSingleChoiceItems(values, selectedPosition, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A tap stores the position only when it differs from the stored mode, then
					// closes the dialog; OK and Cancel only close it.
					int defaultCodec = AppSettings2.getExternalCodec(_parent.get().getFragmentActivity());
					if(defaultCodec != which)
						AppSettings2.setExternalCodec(_parent.get().getFragmentActivity(), which);
					dialog.dismiss();
				}
			});
			b.setTitle(_parent.get().getString(R.string.external_codec));
			b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			b.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
				// click listener on the neutral button (Cancel) it simply dismisses dialog
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			b.show();
			return false;
		}
	}

	/**
	 * Opens the system folder picker through the fragment, so its result returns to this
	 * fragment's onActivityResult with request 1234.
	 */
	private static class DownloadPathClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsFragment> _parent;
		Preference preference;
		public DownloadPathClickListener(SettingsFragment parent, Preference preference)	{
			super();
			_parent = new WeakReference<>(parent);
			this.preference = preference;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

			_parent.get().startActivityForResult(intent, 1234);

			return false;
		}
	}

	/**
	 * Nine-option sort dialog that writes the sort field and the direction together.
	 */
	private static class SortPreferenceClickListener implements Preference.OnPreferenceClickListener	{
		private WeakReference<SettingsFragment> _parent;
		Preference preference;

		public SortPreferenceClickListener(SettingsFragment parent, Preference preference)	{
			_parent = new WeakReference<>(parent);
			this.preference = preference;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Nine options: each field ascending then descending, then random. A position stores the
			// field (position / 2: 0 name ... 4 random) and the direction (position % 2) the lists
			// read. The ascending and descending labels are added only from Jelly Bean on.
			final String[] values = new String[]
					{
							_parent.get().getString(R.string.name) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? " (" + _parent.get().getString(R.string.ascending) + ")" : ""),
							_parent.get().getString(R.string.name) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? " (" + _parent.get().getString(R.string.decending) + ")" : ""),
							_parent.get().getString(R.string.date) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? " (" + _parent.get().getString(R.string.ascending) + ")" : ""),
							_parent.get().getString(R.string.date) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? " (" + _parent.get().getString(R.string.decending) + ")" : ""),
							_parent.get().getString(R.string.size) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? " (" + _parent.get().getString(R.string.ascending) + ")" : ""),
							_parent.get().getString(R.string.size) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? " (" + _parent.get().getString(R.string.decending) + ")" : ""),
							_parent.get().getString(R.string.extension) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? " (" + _parent.get().getString(R.string.ascending) + ")" : ""),
							_parent.get().getString(R.string.extension) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? " (" + _parent.get().getString(R.string.decending) + ")" : ""),
							_parent.get().getString(R.string.random)
					};
			// For example, stored field 2 (size) with direction 1 opens at position 5, size
			// descending.
			int selectedPosition = AppSettings.getSortOption(_parent.get().getFragmentActivity()) * 2
					+ (AppSettings.getSort(_parent.get().getFragmentActivity()) == 0 ? 0 : 1);
			final AlertDialog.Builder b = new AlertDialog.Builder(_parent.get().getFragmentActivity());
			final Preference currentPreference = preference;
			b.setSingleChoiceItems(values, selectedPosition, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int selectedType) {
					// Position 7 stores field 3 and direction 1; position 8 stores field 4
					// (random) and direction 0.
					AppSettings.setSortOption(_parent.get().getFragmentActivity(), selectedType / 2);
					AppSettings.setSort(_parent.get().getFragmentActivity(), selectedType % 2);
					// The reload broadcast and the summary redraw are posted, so they run after
					// the click handler returns.
					_parent.get().handler.post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent("com.peldavo.nplayer.action.refresh");
							intent.putExtra("reload", true);
							_parent.get().getFragmentActivity().sendBroadcast(intent);
							_parent.get().updatePreferenceSummary(currentPreference, "sort_list");
						}
					});
					dialog.dismiss();
				}
			});
			b.setTitle(_parent.get().getString(R.string.sort_list));
			b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}

			});
			b.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
				// click listener on the neutral button (Cancel) it simply dismisses dialog
				@Override
				public void onClick(DialogInterface dialog, int id) {					
				}
			});
			b.show();
			return false;
		}
	}

	/**
	 * Subtitle folder mode: auto detect, same as video, or manual.
	 */
	private static class SubtitleFolderClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsFragment> _parent;
		Preference preference;
		public SubtitleFolderClickListener(SettingsFragment parent, Preference preference)	{
			super();
			_parent = new WeakReference<>(parent);
			this.preference = preference;
		}

		@Override
		public boolean onPreferenceClick(final Preference preference) {
			final String[] values = new String[]
					{
							_parent.get().getString(R.string.auto_detect),
							_parent.get().getString(R.string.same_as_video_path),
							_parent.get().getString(R.string.manual)
					};
			int	selectedPosition = AppSettings2.getDefaultSubtitleFolderOption(_parent.get().getFragmentActivity());
			final AlertDialog.Builder b = new AlertDialog.Builder(_parent.get().getFragmentActivity());
			b.setSingleChoiceItems(values, selectedPosition, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Read again, so tapping the current option only closes the dialog. Options 0
					// and 1 store an empty path and show the option's name. Option 2 stores the
					// external storage directory when it is mounted (from Jelly Bean on),
					// otherwise the fixed fallback path, and shows the path.
					int	selectedPosition = AppSettings2.getDefaultSubtitleFolderOption(_parent.get().getFragmentActivity());
					if(selectedPosition != which) {
						AppSettings2.setDefaultSubtitleFolderOption(_parent.get().getFragmentActivity(), which);
						String path, info;
						switch(which) {
							case 0: path = ""; info = _parent.get().getString(R.string.auto_detect); AppSettings2.setDefaultSubtitleFolderPath(_parent.get().getFragmentActivity(), path); preference.setSummary(info); break;
							case 1: path = ""; info = _parent.get().getString(R.string.same_as_video_path); AppSettings2.setDefaultSubtitleFolderPath(_parent.get().getFragmentActivity(), path); preference.setSummary(info); break;
							case 2: path = "/storage/emulated/0/"; info = _parent.get().getString(R.string.manual);
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									if(android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
										path = android.os.Environment.getExternalStorageDirectory().toString();
									}
								}
								AppSettings2.setDefaultSubtitleFolderPath(_parent.get().getFragmentActivity(), path);
								preference.setSummary(path);
								break;
							default: break;
						}
					}
					dialog.dismiss();
				}
			});
			b.setTitle(_parent.get().getString(R.string.subtitle_folder));
			b.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}

			});
			b.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

				// click listener on the neutral button (Cancel) it simply dismisses dialog
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			b.show();
			return false;
		}
	}
}
