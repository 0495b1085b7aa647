/*
 * Exposes sharing and login to React Native JavaScript under the module name "UMShareModule". Each
 * exposed method moves to the current activity's UI thread and answers through the JavaScript
 * callback it was given. share sends media codes 14 and 7 to MessengerShare and codes 2 and 3 to
 * WXHelper. auth sends code 7 to FacebookAuth and code 2 to WXHelper. shareMore opens the system
 * share chooser.
 */
package com.prisalio.rn;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

public class ShareModule extends ReactContextBaseJavaModule {

    public ShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UMShareModule";
    }

    @ReactMethod
    public void share(String contentText, String icon, String url, String title, int shareMedia, final Callback result) {
        getCurrentActivity().runOnUiThread(() -> {
            // Code 7 becomes target 1 and code 14 becomes target 2. The content is chosen in
            // order: a non-empty url, then a decodable image from icon, then non-empty text. If
            // none applies, the callback gets 0.
            if (shareMedia == 14 || shareMedia == 7) {
                MessengerShare share = new MessengerShare(getReactApplicationContext(), new MessengerShare.Notifier() {
                    @Override
                    public void onResult(int state, String message) {
                        result.invoke(state, message);
                    }
                });
                if (!TextUtils.isEmpty(url)) {
                    share.shareUrl(shareMedia == 7 ? 1 : 2, title, contentText, url, icon);
                } else {
                    Bitmap bitmap = getImage(icon);
                    if (bitmap != null) {
                        share.shareImage(shareMedia == 7 ? 1 : 2, title, contentText, bitmap);
                    } else {
                        if (contentText != null && contentText.length() > 0)
                            share.shareText(getCurrentActivity(), shareMedia == 7 ? 1 : 2, contentText);
                        else
                            result.invoke(0, "nothing to share");
                    }
                }
            } else if (shareMedia == 2 || shareMedia == 3) {
                // Picks the WXHelper content type. A non-empty url gives type 2 with the url;
                // otherwise an empty icon gives type 1 with contentText; otherwise type 3 with
                // icon. Code 2 maps to scene 0 and code 3 to scene 1.
                int type = 3;
                String text = icon;
                if (url != null && url.length() > 0) {
                    type = 2;
                    text = url;
                } else if (icon == null || icon.length() <= 0) {
                    type = 1;
                    text = contentText;
                }
                WXHelper.share(getCurrentActivity(), type, shareMedia == 2 ? 0 : 1, title, contentText, text, icon, result);
            } else {
                result.invoke(0, "unsupported share media");
            }
        });
    }

    /**
     * Returns null for empty paths and for forms it does not handle, such as http URLs. share then
     * falls back to text.
     */
    private Bitmap getImage(String path) {
        if (TextUtils.isEmpty(path))
            return null;
        if (path.startsWith("/")) {
            return BitmapFactory.decodeFile(path);
        } else if (path.startsWith("res")) {
            ApplicationInfo appInfo = getReactApplicationContext().getApplicationInfo();
            // "res/name" is looked up as a drawable called "name" in this app's package. An
            // unknown name gives id 0, and decoding it yields no bitmap.
            int resID = getReactApplicationContext().getResources().getIdentifier(path.replace("res/", ""), "drawable", appInfo.packageName);
            return BitmapFactory.decodeResource(getReactApplicationContext().getResources(), resID);
        } else if (path.startsWith("file://")) {
            return BitmapFactory.decodeFile(path.substring(7));
        } else {
            return null;
        }
    }

    @ReactMethod
    public void auth(int sharemedia, final Callback successCallback) {
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sharemedia == 7) {
                    //facebook auth
                    FacebookAuth auth = new FacebookAuth(getReactApplicationContext(), new FacebookAuth.Notifier() {
                        @Override
                        public void onResult(int state, String id, String name, String avator, String email, int sex) {
                            // On success (state 1) the callback gets 200 and a map in which
                            // unionid, openid and id all hold the same id, and avator and iconurl
                            // both hold the avatar. On failure it gets -1, an empty map, and the
                            // id argument as the message.
                            WritableMap map = Arguments.createMap();
                            if (state == 1) {
                                map.putString("unionid", id);
                                map.putString("openid", id);
                                map.putString("id", id);
                                map.putString("avator", avator);
                                map.putString("iconurl", avator);
                                map.putString("name", name);
                                map.putString("email", email);
                                successCallback.invoke(200, map, "success");
                            } else {
                                successCallback.invoke(-1, map, id);
                            }
                        }
                    });
                    auth.login();
                } else if (sharemedia == 2) {
                    WXHelper.login(getCurrentActivity(), successCallback);
                }
            }
        });

    }

    @ReactMethod
    public void shareMore(String title, final ReadableMap params, final Callback result) {
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // EXTRA_TEXT is set here from the link, with the title in front when present. A
                // "text" key later replaces it, so "text" wins.
                if (params.hasKey("link")) {
                    String link = params.getString("link");
                    if (params.hasKey("title")) {
                        String t = params.getString("title");
                        intent.putExtra(Intent.EXTRA_TEXT, t + " | " + link);
                    } else {
                        intent.putExtra(Intent.EXTRA_TEXT, link);
                    }

                }
                if (params.hasKey("icon")) {
                    File file = new File(params.getString("icon"));
                    if (file.exists() && file.isFile()) {
                        Uri fileUri = null;
                        // 获取文件file的Uri
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            fileUri = FileProvider.getUriForFile(getReactApplicationContext(), getReactApplicationContext().getPackageName() + ".fileProvider", file);
                        } else {
                            fileUri = Uri.fromFile(file);
                        }
                        if (fileUri != null) {
                            // With a file attached, the MIME type changes from text to image.
                            intent.setType("image/jpg");
                            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        }
                    }
                }
                if (params.hasKey("title")) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, params.getString("title"));
                }
                if (params.hasKey("text")) {
                    intent.putExtra(Intent.EXTRA_TEXT, params.getString("text"));
                }

                // The chooser is started with the new-task flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getCurrentActivity().startActivity(Intent.createChooser(intent, title));
                // The chooser tells nothing of what the user picks; the share sheet was shown.
                result.invoke(1, null);
            }
        });
    }
}
