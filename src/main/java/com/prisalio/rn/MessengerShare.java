/*
 * Shares links and photos through the Facebook SDK's ShareDialog or MessageDialog, and plain text
 * through a send intent aimed at one of two app packages. The constructor creates a
 * CallbackManager, one shared result callback and an activity-result listener that feeds every
 * result to the manager. Each dialog registers that same callback. The callback removes the
 * listener after the first outcome, so results from a later dialog on the same instance are not
 * delivered. shareText bypasses the callback and reports nothing.
 */
package com.prisalio.rn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

public class MessengerShare {

    final String TAG="MessengerShare";


    public interface Notifier{
        /**
         * err is 1 on success, -1 on cancel and 0 on error with the SDK message in msg.
         */
        void onResult(int err,String msg);
    }

    private ReactApplicationContext mContext;
    private Notifier mNotifier;

    private CallbackManager mCallbackManager;
    private FacebookCallback<Sharer.Result> mFacebookCallback;
    private ActivityEventListener mActivityEventListener=null;

    public MessengerShare(ReactApplicationContext context, Notifier notifier){
        mContext=context;
        mNotifier=notifier;


        mCallbackManager = CallbackManager.Factory.create();
        // One callback object serves both dialog kinds and both content types, so the notifier
        // cannot tell which share produced a result.
        mFacebookCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                mNotifier.onResult(1,null);
                onCompleted();
            }

            @Override
            public void onCancel() {
                mNotifier.onResult(-1,"Cancelled");
                onCompleted();
            }

            @Override
            public void onError(FacebookException error) {
                mNotifier.onResult(0,error.getLocalizedMessage());
                onCompleted();
            }
        };



        mActivityEventListener = new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                mCallbackManager .onActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        };
        mContext.addActivityEventListener(mActivityEventListener);
    }

    public void shareUrl(int target, String title,String description, String url, String imageUrl){


        // Only the URL goes into the link content; both dialog branches show this same object.
        ShareLinkContent content=new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url)).build();

        // Target 1 picks ShareDialog; any other value, including 0 or negatives, picks
        // MessageDialog.
        if(target==1){
            ShareDialog dialog = new ShareDialog(mContext.getCurrentActivity());

            dialog.registerCallback(mCallbackManager, mFacebookCallback);

            dialog.show(content);

        }else {
            MessageDialog dialog = new MessageDialog(mContext.getCurrentActivity());

            // 注册分享回调
            dialog.registerCallback(mCallbackManager, mFacebookCallback);

            dialog.show(content);
        }



    }

    public void shareImage(int target,String title,String description, Bitmap bitmap){

        // The bitmap is shared straight from memory, with no file or URL involved.
        SharePhoto photo=new SharePhoto.Builder().setBitmap(bitmap).build();

        SharePhotoContent content=new SharePhotoContent.Builder().addPhoto(photo).build();

        if(target==1){
            ShareDialog dialog = new ShareDialog(mContext.getCurrentActivity());

            dialog.registerCallback(mCallbackManager, mFacebookCallback);

            dialog.show(content);

        }else {
            MessageDialog dialog = new MessageDialog(mContext.getCurrentActivity());

            // 注册分享回调
            dialog.registerCallback(mCallbackManager, mFacebookCallback);

            dialog.show(content);
        }

    }

    public void shareText(Activity activity,int target,String text){

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        // FLAG_ACTIVITY_NEW_TASK lets the send intent start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if(target==1){
            // Pinning the package sends straight to that app; if it is not installed,
            // startActivity throws ActivityNotFoundException, which is not caught here.
            intent.setPackage("com.facebook.katana");
        }else{
            intent.setPackage("com.facebook.orca");
        }

        activity.startActivity(intent);
    }

    /**
     * Only the listener is removed; the CallbackManager and the dialogs' callback registrations
     * are left as they are.
     */
    private void onCompleted(){
        mContext.removeActivityEventListener(mActivityEventListener);
    }
}
