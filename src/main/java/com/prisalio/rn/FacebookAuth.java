/*
 * Runs one Facebook login for a React Native context and reports the result through a Notifier
 * callback. The constructor creates a CallbackManager, adds an activity-result listener that
 * forwards every result to it, and registers the login callback on the shared LoginManager.
 * login() then starts the permission flow. On success a Graph "me" request fetches the profile,
 * which is flattened into a single onResult call. Every path that finishes calls onCompleted,
 * which undoes both registrations, so an instance is set up for a single login.
 */
package com.prisalio.rn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookAuth {

    final String TAG="FacebookAuth";


    /**
     * err is 1 on success, -1 on error (id then carries the message) and -2 on cancel; sex is 1
     * only for a "male" gender, else 0.
     */
    public interface Notifier{
        void onResult(int err, String id,String name,String picture, String email, int sex);
    }


    final int GOOGLE_LOGIN_RESULT_CODE = 501;
    private CallbackManager mCallbackManager;

    private ReactApplicationContext mContext = null;
    private ActivityEventListener mActivityEventListener = null;
    private Notifier mNotifier;

    public FacebookAuth(ReactApplicationContext context, final Notifier notifier){
        this.mContext=context;
        this.mNotifier=notifier;

        mCallbackManager = CallbackManager.Factory.create();

        mActivityEventListener = new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // Every request code is forwarded unfiltered; the CallbackManager dispatches by
                // request code to the registered login callback.
                mCallbackManager .onActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        };

        mContext.addActivityEventListener(mActivityEventListener);

        // Registered on the process-wide LoginManager singleton, so it stays active until
        // onCompleted unregisters it.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest request=GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    String id = object.getString("id");
                                    String name = object.getString("name");
                                    String picture = null;

                                    // The picture arrives nested as picture.data.url; any missing
                                    // level leaves picture null instead of failing the whole
                                    // result.
                                    if(object.has("picture")){
                                        JSONObject data=object.getJSONObject("picture");
                                        if(data!=null && data.has("data")){
                                            JSONObject pictureData=data.getJSONObject("data");
                                            if(pictureData.has("url")){
                                                picture=pictureData.getString("url");
                                            }
                                        }
                                    }

                                    String email = object.has("email") ? object.getString("email") : null;

                                    // A missing gender counts as "female", so the sex argument
                                    // becomes 0; only "male" gives 1.
                                    String gender = object.has("gender") ? object.getString("gender") : "female";

                                    notifier.onResult(1,id,name, picture,email,("male".equals(gender) ? 1 : 0));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // getString throws when id or name is absent, which lands
                                    // here; the message goes in the id slot with err -1.
                                    notifier.onResult(-1,e.getLocalizedMessage(),null,null,null,0);
                                }

                                // Runs after either outcome, so cleanup waits until the Graph call
                                // ends rather than happening when login itself succeeds.
                                FacebookAuth.this.onCompleted();
                            }
                        });


                Bundle parameters = new Bundle();
                // These are the fields the completion callback above reads; the request is only
                // sent after they are set.
                parameters.putString("fields", "id,name,email,gender,picture");
                request.setParameters(parameters);
                request.executeAsync();

            }

            @Override
            public void onCancel() {
                notifier.onResult(-2,"Cancelled",null,null,null,0);

                FacebookAuth.this.onCompleted();
            }

            @Override
            public void onError(FacebookException error) {
                notifier.onResult(-1,error.getLocalizedMessage(),null,null,null,0);

                FacebookAuth.this.onCompleted();
            }
        });
    }

    public void login(){

        // Clears any current access token first so each call starts a fresh login.
        LoginManager.getInstance().logOut();

        try{
            LoginManager.getInstance().logInWithReadPermissions(mContext.getCurrentActivity(), Arrays.asList("public_profile","email"));
        }catch ( Exception e){
            e.printStackTrace();
            // A throw from starting the login, for example with no current activity, is reported
            // as err -1 and cleans up at once.
            mNotifier.onResult(-1,e.getLocalizedMessage(),null,null,null,0);
            onCompleted();
        }
    }

    /**
     * Undoes the constructor's listener and callback registrations; called from every terminal
     * path.
     */
    private void onCompleted(){
        mContext.removeActivityEventListener(mActivityEventListener);
        LoginManager.getInstance().unregisterCallback(mCallbackManager);
    }



}
