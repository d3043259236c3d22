/*
 * Runs a Google sign-in in a full-screen dialog fragment to get a server auth code with full Drive
 * scope and pass it to an AuthCodeListener. onCreateView binds the views and builds an
 * auto-managed GoogleApiClient. onStart then tries a silent sign-in, and the sign-in button starts
 * the interactive flow, whose result comes back through onActivityResult. Both paths end in
 * handleSignInResult, which posts its UI work to a Handler: on success it delivers the code, signs
 * out locally and dismisses; on failure it shows a toast and the signed-out state. onDestroyView
 * releases the client so a new one can be auto-managed later.
 */
package com.peldavo.nplayer.menu.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Logger;

public class GoogleLoginFragment extends AppCompatDialogFragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /** Is called when authorization code is received */
    public interface AuthCodeListener {
        /**
         * Runs on the handler's thread after a successful sign-in, before the fragment dismisses
         * itself.
         */
        void onAuthCodeReceived(String authCode);
    }


    public static String TAG = "GoogleLoginFragment";


    // A GoogleApiClient provides a common entry point to all Google Play
    // services and manages the connection to them. In this way we request access to the Drive API.
    private GoogleApiClient apiClient;

    /**
     * Bound in onCreateView and null before it; initGoogleClient and updateSignInState rely on
     * these views being set.
     */
    TextView statusText;
    SignInButton signInButton;
    Button signOutButton;
    Button disconnectButton;
    LinearLayout signOutAndDisconnectLayout;

    /**
     * Set only through newInstance and held in a plain field rather than the arguments Bundle, so
     * a fragment the system recreates has null here; the use in handleSignInResult checks for
     * that.
     */
    private AuthCodeListener callback;

    /**
     * Non-null only while a spinner is showing; dismissProgressDialog resets it to null.
     */
    private ProgressDialog progressDialog;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment; every
     * view change in handleSignInResult is posted here, including results from a silent sign-in
     * that completed synchronously.
     */
    private Handler handler = new Handler();

    /**
     * Handle result of Google Sign-in
     * @see GoogleSignInResult
     */
    private void handleSignInResult(GoogleSignInResult result) {
        // Both branches post to the handler, so the views change after the current call returns,
        // on the handler's Looper.
        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            final GoogleSignInAccount account = result.getSignInAccount();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The code is delivered before dismiss, so the listener receives it even
                    // though the fragment closes right after.
                    if (callback != null) {
                        callback.onAuthCodeReceived(account.getServerAuthCode());
                    }
                    statusText.setText(getString(R.string.signed_in_fmt, account.getDisplayName()));
                    updateSignInState(true);
                    // Signs out locally right after the hand-off so the client does not stay
                    // signed in; unlike revokeAccess, this leaves the granted access in place.
                    Auth.GoogleSignInApi.signOut(apiClient);
                    dismiss();
                    dismissProgressDialog();
                }
            });
        } else {
            // Signed out, show unauthenticated UI.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Built for every failure and logged even when no toast follows, so the status
                    // code always reaches the log.
                    String messageToDisplay = "Authentication failed. ("+result.getStatus().getStatusCode()+")";
                    Logger.logError(TAG, "messageToDisplay : " + messageToDisplay);

                    int statusCode = result.getStatus().getStatusCode();
                    // No message is shown when a sign-in is simply required.
                    if (statusCode != CommonStatusCodes.SIGN_IN_REQUIRED) {
                        // Codes other than these five keep only the base text with the number.
                        switch (statusCode) {
                            case CommonStatusCodes.DEVELOPER_ERROR:
                                messageToDisplay += "\r\nThe application is misconfigured.";
                                break;
                            case CommonStatusCodes.INTERNAL_ERROR:
                                messageToDisplay += "\r\nAn internal error occurred.";
                                break;
                            case CommonStatusCodes.INVALID_ACCOUNT:
                                messageToDisplay += "\r\nInvalid account name specified.";
                                break;
                            case CommonStatusCodes.API_NOT_CONNECTED:
                                messageToDisplay += "\r\nThe client attempted to call a method from an API that failed to connect.";
                                break;
                            case CommonStatusCodes.ERROR:
                                messageToDisplay += "\r\nThe operation failed with no more detailed information.";
                                break;
                        }

                        Toast.makeText(getContext(), messageToDisplay, Toast.LENGTH_SHORT).show();
                    }
                    // Resets statusText to the signed-out string.
                    updateSignInState(false);
                    dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Idempotent: a second call finds null and does nothing. showProgressDialog calls it first, so
     * an earlier spinner is never left open.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Must run after the views are bound, because it configures signInButton and sends clicks from
     * all three buttons to onClick.
     */
    private void initGoogleClient() {
        // Configure sign-in to request offline access, the basic profile and Google Drive.
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode("YOUR_SERVER_CLIENT_ID", true)
                .requestScopes(new Scope(Scopes.DRIVE_FULL))
                .requestProfile()
                .build();

        // enableAutoManage ties connect and disconnect to the host activity's lifecycle and routes
        // failures to onConnectionFailed. An activity allows one auto-managed client per id, which
        // is why onDestroyView calls stopAutoManage.
        apiClient = new GoogleApiClient.Builder(getContext()).enableAutoManage(getActivity(), this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Set the dimensions of the sign-in button.
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setScopes(gso.getScopeArray());

        signInButton.setOnClickListener(this);
        signOutButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
    }

    /**
     * This is the only place a listener is attached, because setCallback is private.
     */
    public static GoogleLoginFragment newInstance(AuthCodeListener callback) {
        GoogleLoginFragment g = new GoogleLoginFragment();
        g.setCallback(callback);
        return g;
    }


    private void revokeAccess() {
        // Revokes the granted scopes, not just the local session. The status is ignored, so the UI
        // returns to signed-out whatever comes back.
        Auth.GoogleSignInApi.revokeAccess(apiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    updateSignInState(false);
                }
            });
    }

    private void setCallback(AuthCodeListener callback) {
        this.callback = callback;
    }

    private void showProgressDialog() {
        dismissProgressDialog();
        // An indeterminate spinner on the host activity, shown while the silent sign-in from
        // onStart is still pending.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    private void startSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        // Request code 9001 must match the check in onActivityResult. Starting the flow from the
        // fragment delivers the result to this fragment.
        startActivityForResult(signInIntent, 9001);
    }

    private void signOut() {
        // The status is ignored; the buttons switch to signed-out once the call completes.
        Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    updateSignInState(false);
                }
            });
    }

    /**
     * The signed-in branch leaves statusText alone, so callers set it first, as handleSignInResult
     * does with the account name.
     */
    private void updateSignInState(boolean isSignedIn) {
        if (isSignedIn) {
            signInButton.setVisibility(View.GONE);
            signOutAndDisconnectLayout.setVisibility(View.VISIBLE);
        } else {
            statusText.setText(R.string.signed_out);
            signInButton.setVisibility(View.VISIBLE);
            signOutAndDisconnectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Requires the views to be bound. Each call builds a new GoogleApiClient, so it is called
     * once, from onCreateView.
     */
    public void setupSignInButton() {
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setOnClickListener(this);

        // Build a GoogleApiClient with access to Google Drive.
        initGoogleClient();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are left to the superclass call above.
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches the three buttons wired in initGoogleClient; other ids are ignored.
        switch (v.getId()) {
            case R.id.sign_in_button:
                startSignIn();
                break;
            case R.id.sign_out_button:
                signOut();
                break;
            case R.id.disconnect_button:
                revokeAccess();
                break;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Connection failures are not reported to the user.
    }


    /**
     * Called on creating view
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.google_login_pop_view, container, false);
        statusText = view.findViewById(R.id.status);
        signInButton = view.findViewById(R.id.sign_in_button);
        signOutButton = view.findViewById(R.id.sign_out_button);
        disconnectButton = view.findViewById(R.id.disconnect_button);
        signOutAndDisconnectLayout = view.findViewById(R.id.sign_out_and_disconnect);

        // The views must be looked up before this call, because it configures them and builds the
        // client that onStart uses.
        setupSignInButton();

        return view;
    }

    /**
     * Called on view destroying
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        dismissProgressDialog();

        if (apiClient != null) {
            // stopAutoManage comes before disconnect so the activity can auto-manage the new
            // client built when the view is recreated. Nulling the field makes a repeat call a
            // no-op.
            apiClient.stopAutoManage(getActivity());
            apiClient.disconnect();
            apiClient = null;
        }
    }

    /**
     * Called on dialog start
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // getDialog is null when the fragment is shown embedded rather than as a dialog; when
        // there is a dialog, its window is stretched to full screen.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }


        // Uses the client built in onCreateView, which runs before onStart. If a cached result is
        // ready, it is handled at once; otherwise a spinner shows until the callback delivers the
        // result, and handleSignInResult closes the spinner.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(apiClient);
        if (opr.isDone()) {
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            showProgressDialog();
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                    handleSignInResult(googleSignInResult);
                }
            });
        }
    }
}
