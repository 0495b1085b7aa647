/*
 * Runs a Google sign-in for a React Native context and reports the account through a Notifier.
 * login() registers an activity-result listener, builds a sign-in client asking for an ID token
 * and email, signs out any cached account, and starts the sign-in intent under request code 501.
 * When that code comes back, the listener removes itself, reads the account from the result intent
 * and calls the notifier once with either success or an error.
 */
package com.prisalio.rn;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleAuth {
    final String TAG="GoogleAuth";


    /**
     * err 1 is success and -1 is failure with the message in the id slot; this class always passes
     * 0 for sex.
     */
    public interface Notifier{
        void onResult(int err, String id,String name,String picture, String email, int sex);
    }


    final int GOOGLE_LOGIN_RESULT_CODE = 501;
    private Notifier mNotifier = null;
    private ActivityEventListener mActivityEventListener =null;

    public GoogleAuth(Notifier notifier){
        mNotifier = notifier;
    }

    public void login(final ReactApplicationContext context){

        // Created on each call and kept in the field so the callback can remove itself.
        mActivityEventListener=new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // Results with other request codes are ignored and leave the listener registered.
                if (requestCode == GOOGLE_LOGIN_RESULT_CODE) {
                    context.removeActivityEventListener(mActivityEventListener);
                    mActivityEventListener=null;
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    try {
                        // getResult throws ApiException for a failed or cancelled sign-in, which
                        // is reported as err -1.
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        if(mNotifier!=null){
                            if( account != null){
                                // The photo URL is optional, so picture is null for an account
                                // without one.
                                mNotifier.onResult(1, account.getId(), account.getDisplayName(), account.getPhotoUrl()!=null ? account.getPhotoUrl().toString() : null, account.getEmail(),0);
                            }else {
                                mNotifier.onResult(-1,"account is null",null, null,null,0);
                            }
                        }


                    } catch (ApiException e) {
                        Log.w(TAG, "Google sign in failed", e);

                        if (mNotifier != null) {
                            mNotifier.onResult(-1,e.getMessage(), null, null,null,0);
                        }
                    }
                }
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        };

        context.addActivityEventListener(mActivityEventListener);

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build());

        // Signing out first keeps the client from reusing the last signed-in account.
        mGoogleSignInClient.signOut();

        // The listener is added before this call so the result for code 501 cannot arrive
        // unobserved.
        context.startActivityForResult(mGoogleSignInClient.getSignInIntent(), GOOGLE_LOGIN_RESULT_CODE, null);
    }

}
