/*
 * Sends the files or content URIs passed in the launching intent. A FileLoader runs on the
 * file-loader executor and keeps the sources that report available. It posts the result back to
 * the main thread, where a size check runs and a direct send starts. Two tabs offer other routes:
 * the key tab uploads to the server and the device tab sends to a chosen device, and each first
 * cancels the current session. Job listeners store the started ClientSession, attach a key
 * observer that feeds new keys into the key tab, and attach a session listener that opens
 * ActivityActivity on connection. The cancelled flag stops a late loader result from starting
 * anything once cancelSession has run.
 */
package com.lanlazo.sdk.transfer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.lanlazo.core.transfer.TransferItems;
import com.lanlazo.core.transfer.TransferOptions;
import com.lanlazo.sdk.transfer.R;
import com.lanlazo.sdk.transfer.command.TransferRequest;
import com.lanlazo.sdk.transfer.command.base.ClientSession;
import com.lanlazo.sdk.transfer.command.base.TransferJob;
import com.lanlazo.sdk.transfer.fragment.KeyFragment;
import com.lanlazo.sdk.transfer.fragment.SendToDeviceFragment;
import com.lanlazo.sdk.transfer.manager.SdkManager;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.model.TransferDestination;
import com.lanlazo.sdk.transfer.util.ExecutorType;
import com.lanlazo.sdk.transfer.util.TaskExecutors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SendActivity extends BaseActivity {
	/**
	 * Session of the current job, set in a job listener's onStart and cleared on completion,
	 * connection or cancel.
	 */
	private ClientSession session;
	/**
	 * Set by cancelSession; the loader's main-thread callback reads it to skip sending or showing
	 * an error after teardown or after a tab has started its own transfer.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	/**
	 * Loaded transfer items, filled by the loader's main-thread callback; the tab actions pass
	 * this list to their requests.
	 */
	private List<TransferItems.TransferItem> files;
	private SendPagerAdapter pagerAdapter;
	private ViewPager viewPager;

	@Override
	public final void applyTheme() {
		super.applyTheme();
		setTheme(SdkManager.getInstance().getThemeResId());
	}

	/**
	 * Both Back and the toolbar Up button lead here; only OK finishes, and onDestroy then cancels
	 * any session.
	 */
	private void showCancelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_cancel_sending);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	@Override
	public void onBackPressed() {
		showCancelDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ts_activity_send);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(getDrawableById(R.attr.sdkImageButtonBack));

		pagerAdapter = new SendPagerAdapter(getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.container);
		viewPager.setAdapter(pagerAdapter);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);

		Intent intent = getIntent();
		// A missing intent or the manager's start action closes the screen before anything is
		// loaded.
		if (intent == null || SdkTransferManager.startActivityAction.equals(intent.getAction())) {
			finish();
			return;
		}

		FileLoader task = null;

		// A "file" extra takes precedence over "uri"; a null or empty array in the chosen extra
		// leaves task null, and the screen closes.
		if (intent.hasExtra("file")) {
			File[] files = (File[]) intent.getSerializableExtra("file");
			if (files != null && files.length > 0) {
				task = new FileLoader(files);
			}
		} else if (intent.hasExtra("uri")) {
			Parcelable[] uris = intent.getParcelableArrayExtra("uri");
			if (uris != null && uris.length > 0) {
				task = new FileLoader(uris);
			}
		}

		if (task == null) {
			finish();
			return;
		}

		cancelled.set(false);

		// Loading runs off the main thread; its result arrives later through the main looper.
		TaskExecutors.getExecutor(ExecutorType.FILE_LOADER).execute(task);

		// FEATURE_NAME holds a string resource id, and 0 or an empty string leaves the key tab
		// unchanged. getItem(0) creates the key fragment if needed, so the feature fields can be
		// set on it here.
		if (intent.hasExtra("FEATURE_NAME")) {
			int stringId = intent.getIntExtra("FEATURE_NAME", 0);
			if (stringId != 0) {
				String name = getString(stringId);
				if (name != null && !name.isEmpty()) {
					KeyFragment fragment = (KeyFragment) pagerAdapter.getItem(0);
					Uri uri = (Uri) intent.getParcelableExtra("FEATURE_URI");
					fragment.featureName = name;
					fragment.featureUri = uri;
					fragment.updateView();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelSession();
	}

	/**
	 * Sets cancelled even when there is no session, so a pending loader result will not start a
	 * send. The manager cancels the session and this screen forgets it.
	 */
	private void cancelSession() {
		cancelled.set(true);
		if (session != null) {
			SdkManager.getInstance().transferManager.cancelTask(session);
			session = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			showCancelDialog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each key reported for the session is copied into the key tab, which getItem creates if it
	 * does not exist yet.
	 */
	private final ClientSession.KeyObserver keyObserver = new ClientSession.KeyObserver() {
		@Override
		public void onKeyChanged(ClientSession session, String key) {
			KeyFragment fragment = (KeyFragment) pagerAdapter.getItem(0);
			fragment.key = key;
			fragment.updateKey();
		}
	};

	private final ClientSession.ClientSessionListener sessionListener = new ClientSession.ClientSessionListener() {
		@Override
		public void onConnected(final ClientSession session) {
			// The observer and listener are removed and the field is cleared before finishing, so
			// onDestroy does not cancel the connected transfer.
			session.keyObservers.remove(keyObserver);
			session.removeListener(this);
			Intent intent = new Intent(getApplicationContext(), ActivityActivity.class);
			SendActivity.this.session = null;
			startActivity(intent);
			finish();
		}
	};

	/**
	 * Listener added by both tab requests; it binds the session to this screen and reports errors.
	 */
	private final class ServerUploadListener extends TransferJob.JobListener {

		@Override
		public void onStart(TransferJob task) {
			super.onStart(task);
			task.addKeyObserver(keyObserver);
			session = (ClientSession) task;
			session.addListener(sessionListener);
		}

		@Override
		public void onComplete(TransferJob session) {
			super.onComplete(session);
			SendActivity.this.session = null;
			// With no dismiss action, closing the error dialog keeps the screen open for another
			// attempt.
			DialogInterface.OnDismissListener onDismissListener = null;

			// Codes listed here get their own messages; any other code is formatted into the
			// generic error string.
			if (session.isError()) {
				switch (session.errorCode) {
					case 524:
						showErrorDialog(R.string.sdk_transfer_error_bypeer, onDismissListener);
						break;
					case 513:
						showErrorDialog(R.string.sdk_error_wrong_api_key, onDismissListener);
						break;
					default:
						showErrorDialog(String.format(getString(R.string.sdk_transfer_error_with_code), session.errorCode), onDismissListener);
						break;
				}
			}
		}
	}

	/**
	 * Listener for the direct send started by the loader; unlike the upload listener, its error
	 * dialog closes the screen.
	 */
	private final class DeviceSendListener extends TransferJob.JobListener {

		@Override
		public void onStart(TransferJob task) {
			super.onStart(task);
			task.addKeyObserver(keyObserver);
			session = (ClientSession) task;
			session.addListener(sessionListener);
		}

		@Override
		public void onComplete(TransferJob session) {
			super.onComplete(session);
			SendActivity.this.session = null;

			if (session.isError()) {
				// Closing the error dialog also closes this activity
				DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						SendActivity.this.finish();
					}
				};
				switch (session.errorCode) {
					case 524:
						showErrorDialog(R.string.sdk_transfer_error_bypeer, onDismissListener);
						break;
					case 513:
						showErrorDialog(R.string.sdk_error_wrong_api_key, onDismissListener);
						break;
					default:
						showErrorDialog(String.format(getString(R.string.sdk_transfer_error_with_code), session.errorCode), onDismissListener);
						break;
				}
			}
		}
	}

	private final class FileLoader implements Runnable {

		/**
		 * Exactly one of files and uris is non-null, set by whichever constructor was used.
		 */
		final File[] files;

		final Parcelable[] uris;

		public FileLoader(File[] files) {
			this.uris = null;
			this.files = files;
		}

		public FileLoader(Parcelable[] uris) {
			this.files = null;
			this.uris = uris;
		}

		@Override
		public void run() {
			// Sources that report unavailable are skipped, so the list can be shorter than the
			// input or empty; for example three URIs, one of them unavailable, give two items.
			final List<TransferItems.TransferItem> files;
			if (this.files != null) {
				files = new ArrayList<>(this.files.length);
				for (File f : this.files) {
					SdkTransferManager.FileSource source = new SdkTransferManager.FileSource(f);
					if (source.isAvailable()) {
						files.add(source);
					}
				}
			} else if (uris != null) {
				files = new ArrayList<>(this.uris.length);
				for (Parcelable p : this.uris) {
					SdkTransferManager.FileSource source = new SdkTransferManager.FileSource(SendActivity.this, (Uri) p);
					if (source.isAvailable()) {
						files.add(source);
					}
				}
			} else {
				files = null;
			}

			// The result is applied on the main looper because it updates a field used by the tab
			// actions, shows dialogs and starts the send.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (files != null && !files.isEmpty()) {
						// Items are stored even when cancelled, so tab actions started afterwards
						// can still use them.
						SendActivity.this.files = files;
						if (cancelled.get()) {
							return;
						}
						// Sizes are summed as a long; the send starts only when the total is
						// within the limit, otherwise the dialog closes the screen.
						long total = 0;
						for (TransferItems.TransferItem f : SendActivity.this.files) {
							total += f.getSize();
						}
						// at most 20 GiB in total
						if (total > 21474836480L) {
							showErrorDialog(R.string.sdk_file_max, new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									SendActivity.this.finish();
								}
							});
							return;
						}
						com.lanlazo.sdk.transfer.manager.SdkTransferManager transferManager = com.lanlazo.sdk.transfer.manager.SdkManager.getInstance().transferManager;
						transferManager.sendDirect(SendActivity.this.files, new DeviceSendListener(), com.lanlazo.sdk.transfer.manager.SdkTransferManager.UiMode.UI_MODE_ACTIVITY);
					} else {
						// An empty result, for example when every source is unavailable, shows an
						// error that closes the screen, unless cancelled is set.
						if (cancelled.get()) {
							return;
						}
						showErrorDialog(R.string.sdk_send_action_failed, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								SendActivity.this.finish();
							}
						});
					}
				}
			});
		}
	}

	private final class SendPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Fragments are created lazily by getItem and cached here, so repeated getItem calls
		 * return the same instance.
		 */
		private Fragment fragments[] = new Fragment[2];

		public SendPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (fragments[position] == null) {
				switch (position) {
					case 0:
						final KeyFragment keyFragment = new KeyFragment();
						keyFragment.listener = new KeyFragment.KeyFragmentListener() {
							@Override
							public void onUploadRequested() {
								// cancelSession also sets cancelled, so a pending loader result
								// will not start its own direct send.
								cancelSession();

								SdkTransferManager transferManager = SdkManager.getInstance().transferManager;
								TransferRequest request = new TransferRequest();
								request.addListener(new ServerUploadListener());
								request.setItems(files, TransferOptions.Mode.UPLOAD);
								request.setDestination(TransferDestination.UPLOAD_TO_SERVER);
								transferManager.startTransfer(request, SdkTransferManager.UiMode.UI_MODE_ACTIVITY);
							}
						};
						fragments[position] = keyFragment;
						break;
					case 1:
						SendToDeviceFragment sendToDeviceFragment = new SendToDeviceFragment();
						sendToDeviceFragment.deviceSelectListener = new SendToDeviceFragment.DeviceSelectListener() {
							@Override
							public void onDeviceSelected(final String id) {
								cancelSession();

								SdkTransferManager transferManager = SdkManager.getInstance().transferManager;
								TransferRequest request = new TransferRequest();
								request.addListener(new ServerUploadListener());
								// The manager's device listener, bound to the selected id, is
								// added alongside the upload listener.
								request.addListener(transferManager.new DeviceListener(id));
								request.setItems(files, TransferOptions.Mode.HYBRID);
								request.setDestination(TransferDestination.UPLOAD_TO_DEVICE);
								// An empty or null id throws here, so no transfer starts for it,
								// although cancelSession above has already run.
								if (TextUtils.isEmpty(id)) {
									throw new IllegalArgumentException("id == null");
								}
								request.deviceId = id;
								transferManager.startTransfer(request, SdkTransferManager.UiMode.UI_MODE_ACTIVITY);
							}
						};
						fragments[position] = sendToDeviceFragment;
						break;
				}
			}
			return fragments[position];
		}

		@Override
		public int getCount() {
			// Always two tabs, matching the array size.
			return fragments.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getResources().getString(R.string.title_transfer_key);
				case 1:
					return getResources().getString(R.string.title_send_to_device);
			}
			return super.getPageTitle(position);
		}
	}
}
