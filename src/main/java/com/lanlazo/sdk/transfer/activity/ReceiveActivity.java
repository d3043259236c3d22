/*
 * Lets the user type a key, or takes one from the launching intent's "key" extra, and asks the SDK
 * transfer manager to receive with it. The busy flag allows one receive at a time. It is set when
 * the request is made and cleared only when the job completes with an error. The job listener
 * stores the job and attaches connectListener. A connection or a successful completion opens
 * ActivityActivity and finishes this screen. An error shows a message chosen by the error code and
 * re-enables the form.
 */
package com.lanlazo.sdk.transfer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlazo.sdk.transfer.R;
import com.lanlazo.sdk.transfer.command.base.ClientSession;
import com.lanlazo.sdk.transfer.command.base.TransferJob;
import com.lanlazo.sdk.transfer.manager.SdkManager;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;

public class ReceiveActivity extends BaseActivity {

	/**
	 * The running job, set by sessionListener.onStart and cleared when the job completes or
	 * connects; null before any receive starts.
	 */
	private TransferJob session;
	private TextView errorText, helpText;
	private View errorLayout, downloadButton;
	private ProgressBar progressBar;
	private EditText keyInput;
	/**
	 * True from the moment a receive is requested until an error completion; it blocks repeated
	 * starts from the button, the Enter key or a new intent.
	 */
	private boolean busy = false;

	/**
	 * Intents without a "key" extra are ignored, so opening the screen normally just shows the
	 * empty form.
	 */
	private void handleIntent(Intent intent) {
		if (intent != null && intent.hasExtra("key")) {
			startReceive(intent.getStringExtra("key"));
		}
	}

	/**
	 * Only an active job is cancelled and closed; an inactive one is just dropped, and in both
	 * cases the field ends null.
	 */
	private void cancelSession() {
		if (session != null) {
			if (session.isActive()) {
				session.cancel();
				session.close();
			}
			session = null;
		}
	}

	/**
	 * Calls made while busy do nothing. The progress bar and disabled button stay until onComplete
	 * reports an error, because a success leaves the screen.
	 */
	private void startReceive(String key) {
		if (!busy) {
			SdkManager.getInstance().transferManager.receive(key, sessionListener, SdkTransferManager.UiMode.UI_MODE_ACTIVITY);
			progressBar.setVisibility(View.VISIBLE);
			downloadButton.setEnabled(false);
			busy = true;
		}
	}

	@Override
	public final void applyTheme() {
		super.applyTheme();
		setTheme(SdkManager.getInstance().getThemeResId());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ts_activity_receive);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(getDrawableById(R.attr.sdkImageButtonBack));

		progressBar = (ProgressBar) findViewById(R.id.waitProgress);

		keyInput = (EditText) findViewById(R.id.editKey);
		keyInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release triggers, so one Enter press clicks once rather than on
				// both down and up.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					downloadButton.performClick();
					return true;
				}
				return false;
			}
		});

		keyInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The button follows whether the trimmed text is non-empty; for example "  "
				// leaves it disabled.
				downloadButton.setEnabled(!keyInput.getText().toString().trim().isEmpty());

				// Editing the key hides a previous error and brings back the help text.
				if (errorLayout.getVisibility() == View.VISIBLE) {
					errorLayout.setVisibility(View.GONE);
					helpText.setVisibility(View.VISIBLE);
				}
			}
		});

		downloadButton = findViewById(R.id.buttonDownload);
		downloadButton.setEnabled(false);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!busy) {
					// The trimmed text is sent, so spaces typed around the key are dropped.
					String key = keyInput.getText().toString().trim();
					if (!key.isEmpty()) {
						startReceive(key);

						// The keyboard is hidden only when a receive was actually requested.
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(keyInput.getWindowToken(), 0);
					}
				}
			}
		});
		errorLayout = findViewById(R.id.layoutError);
		helpText = (TextView) findViewById(R.id.textHelp);
		errorText = (TextView) findViewById(R.id.textError);

		Intent intent = getIntent();
		// When launched with the manager's start action, the screen closes at once instead of
		// handling the intent.
		if (intent != null && SdkTransferManager.startActivityAction.equals(intent.getAction())) {
			finish();
		} else {
			handleIntent(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the screen cancels the job still held in the field; listeners that already
		// cleared it leave that job running.
		cancelSession();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Receives lifecycle events for the job requested by startReceive.
	 */
	private TransferJob.JobListener sessionListener = new TransferJob.JobListener() {
		@Override
		public void onStart(TransferJob task) {
			super.onStart(task);
			// The cast treats the started job as a ClientSession, so connectListener can take over
			// when it connects.
			session = task;
			((ClientSession) session).addListener(connectListener);
		}

		@Override
		public void onComplete(TransferJob session) {
			super.onComplete(session);
			ReceiveActivity.this.session = null;
			if (session.isError()) {
				progressBar.setVisibility(View.INVISIBLE);
				cancelSession();
				// The button state is recomputed from the current text, and busy is reset so the
				// user can try again.
				downloadButton.setEnabled(!keyInput.getText().toString().trim().isEmpty());
				busy = false;

				String errorMessage;
				// Codes listed here map to their own messages; any other code is passed to
				// String.format with the generic error string.
				switch (session.errorCode) {
					case 524:
						errorMessage = getString(R.string.sdk_transfer_error_bypeer);
						break;
					case 534:
						errorMessage = getString(R.string.sdk_storage_full);
						break;
					case 532:
						errorMessage = getString(R.string.sdk_message_invalid_key);
						break;
					case 533:
						errorMessage = getString(R.string.sdk_invalid_download_path);
						break;
					case 513:
						errorMessage = getString(R.string.sdk_error_wrong_api_key);
						break;
					default:
						errorMessage = String.format(getString(R.string.sdk_transfer_error_with_code), session.errorCode);
						break;
				}

				errorText.setText(errorMessage);
				errorLayout.setVisibility(View.VISIBLE);
				helpText.setVisibility(View.GONE);
			} else {
				// A successful completion with no earlier connect callback also moves on to the
				// activity screen.
				Intent intent = new Intent(getApplicationContext(), ActivityActivity.class);
				startActivity(intent);
				finish();
			}
		}
	};

	private ClientSession.ClientSessionListener connectListener = new ClientSession.ClientSessionListener() {

		@Override
		public void onConnected(final ClientSession session) {
			// Both listeners are removed and the field is cleared before finishing, so no later
			// callback reaches this closing screen and onDestroy does not cancel the connected
			// job.
			session.removeListener(this);
			session.removeListener(sessionListener);
			Intent intent = new Intent(getApplicationContext(), ActivityActivity.class);
			ReceiveActivity.this.session = null;
			startActivity(intent);
			finish();
		}
	};
}
