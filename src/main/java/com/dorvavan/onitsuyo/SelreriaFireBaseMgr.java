/*
 * Manages Firebase sign-in for the WebView game. It signs in anonymously, then binds Google or
 * Facebook by linking that credential to the current user, and falls back to switching to that
 * account when linking fails. Results go back to page JavaScript through
 * webView.loadUrl("javascript:...") calls, made on the UI thread. The public activity and auth
 * fields must be set before any method is used. Google flows run through startActivityForResult,
 * so the activity must forward its results to onActivityResult here. Switch and error dialogs all
 * end by restarting the activity.
 */
package com.dorvavan.onitsuyo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class SelreriaFireBaseMgr {

    /**
     * Request code for the second Google sign-in, started after a link fails. Its result goes to
     * __handlerFirebaseBindWithGoogle, which switches accounts instead of linking.
     */
    public static final int RC_BIND_IN_GOOGLE = 1011;
    public static String TAG = "SelreriaFireBaseMgr";
    /**
     * Must be set by the owner before use. Every method dereferences it, and webView and restart()
     * are reached through it.
     */
    public GameCanvansActivity activity = null;
    /**
     * Must be set before use. Each flow reads getCurrentUser() from it.
     */
    public FirebaseAuth auth = null;
    public static final int RC_SIGN_IN = 1000;

    /**
     * Request code for the Google sign-in started from the bind dialog. Its result goes to
     * __handlerFirebaseAuthWithGoogle, which links the account.
     */
    public static final int RC_SIGN_IN_GOOGLE = 1001;

    /**
     * Throws an Error, not an Exception, when no user is signed in. The user is read again inside
     * the runnable. With method "loginResponse", uid "abc" and an anonymous user, the page runs
     * loginResponse("{\"uid\":\"abc\",\"isAnoymous\":true}").
     */
    public void notifyWebViewUid(final String method) {
        if(auth.getCurrentUser()==null) {
            throw new Error("不允许在未获得用户实例时候调用本函数");
        }

        // WebView calls must run on the UI thread, so this call is posted there.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.putOpt("uid",auth.getCurrentUser().getUid());
                    jsonObject.putOpt("isAnoymous",auth.getCurrentUser().isAnonymous());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // JSONObject.quote turns the JSON text into a JS string literal, so the page
                // function gets a string and must parse it itself.
                activity.webView.loadUrl("javascript:" + method + "(" + JSONObject.quote(jsonObject.toString()) + ")");
            }
        });
    }

    /**
     * Callers use code 0 with an empty error for success and -12 with "bind cancel" for cancel.
     * For example, (0,"") makes the page run bindAccountResponse("{\"code\":0,\"error\":\"\"}").
     */
    public void notifyWebViewBindResponse(int code,String error) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("code",code);
            jsonObject.putOpt("error",error);

            Log.d(TAG, "javascript:bindAccountResponse=" + jsonObject.toString());

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.webView.loadUrl("javascript:bindAccountResponse(" + JSONObject.quote(jsonObject.toString()) + ")");
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void requestLogin() {
        // A user who is already signed in is reported at once, with no network call.
        if(auth.getCurrentUser()!=null) {
            notifyWebViewUid("loginResponse");
            return;
        }

        // The listener is tied to the activity, so it is dropped if that activity stops before the
        // task completes.
        auth.signInAnonymously().addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "signInAnonymously:success");
                    auth.getCurrentUser();
                    notifyWebViewUid("loginResponse");

                } else {
                    Log.w(TAG, "signInAnonymously:failure", task.getException());
                    // On failure only a toast is shown; the page gets no loginResponse.
                    Toast.makeText(activity,"Authentication failed.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Does nothing when no user is signed in. Otherwise it signs out and restarts the activity.
     */
    public void signOut() {
        if(auth.getCurrentUser()!=null) {
            auth.signOut();
            restartApp();
        }
    }


    public void requestBindAccount() {

        final ChooseAccountDialog dialog = new ChooseAccountDialog(activity, new ChooseAccountDialog.AccountChoose() {
            @Override
            public void cancel() {
                // Cancelling the account choice is reported to the page as code -12.
                notifyWebViewBindResponse(-12,"bind cancel");
            }

            @Override
            public void chooseGoogle() {
                // The ID token request uses the web client id. Without it, account.getIdToken()
                // would be null and no Firebase credential could be built.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(activity.getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build();
                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // The result comes back through the activity to onActivityResult with
                // RC_SIGN_IN_GOOGLE.
                activity.startActivityForResult(signInIntent, RC_SIGN_IN_GOOGLE);
            }

            @Override
            public void chooseFaceBook() {

            }
        });
        dialog.show();
    }

    /**
     * The owning activity must forward its results here. Request codes other than the two Google
     * ones are ignored.
     */
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_SIGN_IN_GOOGLE:
                __handlerFirebaseAuthWithGoogle(resultCode,data);
                break;
            case RC_BIND_IN_GOOGLE:
                __handlerFirebaseBindWithGoogle(resultCode,data);
                break;
        }
    }

    /**
     * Precondition: a Firebase user already exists, usually the anonymous one from requestLogin,
     * because the Google account is linked to it.
     */
    private void __handlerFirebaseAuthWithGoogle(int resultCode, final Intent data) {
        try {
            // getResult throws ApiException when Google sign-in fails or is cancelled. That case
            // is only logged, and the page gets no bind response.
            final GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
                    .getResult(ApiException.class);
            Log.d(TAG, "firebaseAuthWithGoogle:" + account.getId());
            AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
            // Linking keeps the current uid and adds Google as a provider on it.
            auth.getCurrentUser().linkWithCredential(credential)
                    .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "linkWithCredential:success");
                                notifyWebViewBindResponse(0,"");
                            } else {
                                Log.w(TAG, "linkWithCredential:failure", task.getException());
                                // Any link failure, whatever its cause, leads to the
                                // switch-account prompt, and no bind response is sent to the page.
                                showLoginOtherGoogleAccountConfirmDialog(account.getId());
                            }
                        }
                    });
        } catch (ApiException e) {
            Log.w(TAG, "Google sign in failed", e);
        }
    }


    /**
     * "Yes" runs Google sign-in again under RC_BIND_IN_GOOGLE, so the result takes the switch
     * path. "No" only closes the dialog and tells the page nothing.
     */
    private void showLoginOtherGoogleAccountConfirmDialog(String uid) {
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(this.activity);
        mBuilder.setMessage(activity.getResources().getString(R.string.login_again));
        mBuilder.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(activity.getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build();
                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                activity.startActivityForResult(signInIntent, RC_BIND_IN_GOOGLE);
            }
        });

        mBuilder.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        mBuilder.show();
    }

    /**
     * Reuses the same Facebook token, with no second login screen. "Yes" signs in with it and
     * replaces the current Firebase user.
     */
    private void showLoginOtherFacebookAccountConfirmDialog(final AccessToken token) {
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(this.activity);
        mBuilder.setMessage(activity.getResources().getString(R.string.login_again));
        mBuilder.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
                // Signing in with the credential switches to the account that owns it rather than
                // linking.
                auth.signInWithCredential(credential)
                        .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    Log.d(TAG, "signInWithCredential:success");

                                    // After a successful switch, the confirm dialog's button
                                    // restarts the activity so the game reloads as the new user.
                                    showConfirmAlert(activity.getString(R.string.swich_account_success),activity.getString(R.string.ok));

                                } else {
                                    // If sign in fails, display a message to the user.
                                    Log.w(TAG, "signInWithCredential:failure", task.getException());
                                    // The error message is shown, and that dialog's button also
                                    // restarts the activity.
                                    showErrorAlert(task.getException().getMessage());
                                }
                            }
                        });
            }
        });

        mBuilder.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        mBuilder.show();
    }

    /**
     * Reached from the second Google sign-in. It signs in as the Google account's Firebase user
     * instead of linking. A failed Google sign-in is only logged.
     */
    private void __handlerFirebaseBindWithGoogle(int resultCode, Intent userData) {
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(userData)
                    .getResult(ApiException.class);
            Log.d(TAG, "firebaseAuthWithGoogle:" + account.getId());
            AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
            auth.signInWithCredential(credential)
                    .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "signInWithCredential:success");

                                showConfirmAlert(activity.getString(R.string.swich_account_success),activity.getString(R.string.ok));
                            } else {
                                // If sign in fails, display a message to the user.
                                Log.w(TAG, "signInWithCredential:failure", task.getException());
                                showErrorAlert(task.getException().getMessage());
                            }
                        }
                    });
        } catch (ApiException e) {
            Log.w(TAG, "Google sign in failed", e);
        }
    }
    /**
     * Public entry for a Facebook token obtained elsewhere. It requires a current Firebase user,
     * since it links the token to that user.
     */
    public void __handlerFirebaseBindWithFaceBook(final AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        auth.getCurrentUser().linkWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "firebaseAuthWithFaceBook linkWithCredential:success");

                            notifyWebViewBindResponse(0,"");

                        } else {
                            // A failed link offers the switch prompt with the same token. The page
                            // is not told of the failure.
                            showLoginOtherFacebookAccountConfirmDialog(token);

                        }

                    }
                });
    }


    /**
     * Shows the message with a single "yes" button that closes the dialog and restarts the
     * activity.
     */
    protected void showErrorAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                restartApp();
            }
        });

        builder.show();
    }

    /**
     * The title argument is used as the positive button's text. Pressing it closes the dialog and
     * restarts the activity.
     */
    protected void showConfirmAlert(String message,String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(message);
        builder.setPositiveButton(title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                restartApp();
            }
        });
        builder.show();
    }


    /**
     * Every restart path here goes through activity.restart().
     */
    protected void restartApp() {
        activity.restart();
    }
}
