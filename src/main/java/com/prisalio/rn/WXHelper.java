/*
 * Connects a React Native app to WeChat for sharing and OAuth login, and reports results through
 * one shared static Callback. The static share and login methods build a request, send it through
 * the WeChat OpenSDK and, once the send is accepted, park the caller's Callback in the static
 * field; a nonzero error code from them is shown as a toast and passed to the Callback at once.
 * WeChat's reply then arrives as an Intent to this Activity, and onCreate or onNewIntent hands it
 * to onResp. A share reply invokes the Callback directly. A login reply whose state matches is
 * exchanged over HTTP for an access token and then for user info, and that last step invokes and
 * clears the Callback.
 */
package com.prisalio.rn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that receives WeChat's replies: it is started with the reply Intent, handles it, and
 * finishes itself in onResp.
 */
public class WXHelper extends Activity implements IWXAPIEventHandler {
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
	/**
	 * The root of WeChat's web API, where the access token and the user info are fetched.
	 */
	public static String API_ROOT = "https://api.weixin.qq.com";

	/**
	 * Callback of the one share or login waiting for WeChat's reply; it is set only after an SDK
	 * send succeeds and nulled once invoked, so a newer request replaces any older pending one.
	 */
	public static Callback callback;
	/**
	 * Random state of the pending login, compared with SendAuth.Resp.state in onResp and cleared
	 * there whether or not it matched.
	 */
	private static String authState;
	/**
	 * Per-Activity SDK instance created in onCreate; onNewIntent relies on it already existing.
	 */
	protected IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, WXHelper.APP_ID, false);

		// A bad Intent is only printed here, and since only onResp calls finish(), the Activity
		// then stays open.
		try {
			Intent intent = getIntent();
			api.handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent() calls return this newest reply rather than the launch
		// Intent.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {}

	@Override
	public void onResp(BaseResp resp) {
		// Every reply closes the Activity, even one that arrives with no pending callback.
		finish();

		if (callback == null) {
			return;
		}

		switch (resp.getType()) {
			case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX: {
				// Share callbacks take two arguments (code, message), unlike login callbacks,
				// which take (code, map, message).
				callback.invoke(resp.errCode, resp.errStr);
				callback = null;
				break;
			}
			// Three outcomes: errCode 0 with matching state starts the token exchange; errCode 0
			// with a missing or different state reports -1 with the -98 message; any other errCode
			// is passed through with WeChat's errStr.
			case ConstantsAPI.COMMAND_SENDAUTH: {
				SendAuth.Resp authResp = (SendAuth.Resp) resp;
				// The state is read and cleared before comparing, so a replayed reply with the
				// same state fails the check.
				String expectedState = authState;
				authState = null;

				if (resp.errCode == 0 && expectedState != null && expectedState.equals(authResp.state)) {
					// The callback stays set here because get and getUserInfo invoke and clear it
					// when the HTTP chain ends.
					this.getAccessToken(authResp.code);
				} else if (resp.errCode == 0) {
					callback.invoke(-1, Arguments.createMap(), getErrMsg(-98));
					callback = null;
				} else {
					callback.invoke(resp.errCode, Arguments.createMap(), resp.errStr);
					callback = null;
				}
				break;
			}
		}
	}

	/**
	 * A zero result means the request was sent or deferred and its outcome arrives later through
	 * onResp; a nonzero result is reported immediately.
	 */
	public static void share(
			final Activity activity,
			int type,
			int scene,
			String title,
			String content,
			String webpageUrl,
			String thumbUrl,
			Callback callback
	) {
		int errorCode = wxShare(
				activity,
				type,
				scene,
				title,
				content,
				webpageUrl,
				thumbUrl,
				callback
		);

		if (errorCode != 0) {
			String errMsg = getErrMsg(errorCode);

			Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
			callback.invoke(errorCode, errMsg);
		}
	}

	/**
	 * Downloads url on OkHttp's thread pool with a new client and 15-second timeouts, then reports
	 * either (true, bitmap) or (false, null).
	 */
	private static void getImage(String url, final ImageGetterCallback callback) {
		OkHttpClient httpClient = new OkHttpClient.Builder()
				.connectTimeout(15, TimeUnit.SECONDS)
				.readTimeout(15, TimeUnit.SECONDS)
				.writeTimeout(15, TimeUnit.SECONDS)
				.build();

		Request request = new Request.Builder()
				.url(url)
				.build();

		Call call = httpClient.newCall(request);

		// OkHttp runs these callbacks on a background thread, so the caller must switch to the UI
		// thread before touching views. Any status other than 200 counts as failure, as does a body
		// that is not an image.
		call.enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
				callback.onGetImage(false, null);
			}

			@Override
			public void onResponse(Call call, Response response) {
				if (response.code() == 200) {
					try {
						byte[] data = response.body().bytes();
						Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
						// decodeByteArray returns null for data that is not an image, which makes
						// success false.
						callback.onGetImage(bmp != null, bmp);
					} catch (IOException e) {
						e.printStackTrace();
						callback.onGetImage(false, null);
					}
				} else {
					response.close();
					callback.onGetImage(false, null);
				}
			}
		});
	}

	/**
	 * Builds the message according to type: 1 sends webpageUrl as text, 2 is a link with an
	 * optional thumbnail, 3 is an image file path, 4 is image bytes carried in a string, and 5
	 * hands a file to the WeChat app. Returns 0 or the error code from sendReq.
	 */
	private static int wxShare(
			final Activity activity,
			int type,
			final int scene,
			String title,
			String content,
			final String webpageUrl,
			String thumbUrl,
			final Callback callback
	) {
		final WXMediaMessage msg = new WXMediaMessage();
		msg.title = title;
		msg.description = content;

		WXMediaMessage.IMediaObject mediaObject = null;
		Bitmap thumb;
		Uri imageUri = null;

		switch (type) {
			case 1: { // text
				WXTextObject textObj = new WXTextObject();
				textObj.text = webpageUrl;
				mediaObject = textObj;
				break;
			}
			case 2: { // web page link
				if (thumbUrl != null && thumbUrl.length() > 0) {
					try {
						if (thumbUrl.startsWith("http")) {
							WXHelper.getImage(thumbUrl, new ImageGetterCallback() {
								@Override
								public void onGetImage(final boolean success, final Bitmap bitmap) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (success) {
												// Scales to a fixed 320 by 320 square, unlike the
												// aspect-preserving scaling used for types 3 and 4.
												Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 320, 320, true);
												bitmap.recycle();

												msg.thumbData = Tools.bmpToByteArray(thumb, true);
											}

											WXWebpageObject webPageObj = new WXWebpageObject();
											webPageObj.webpageUrl = webpageUrl;

											// As on the synchronous path, sendReq stores the
											// callback only when the send succeeds.
											int errorCode = WXHelper.sendReq(scene, msg, webPageObj, activity, callback);
											if (errorCode != 0) {
												Toast.makeText(activity, getErrMsg(errorCode), Toast.LENGTH_SHORT).show();
												callback.invoke(errorCode, getErrMsg(errorCode));
											}
										}
									});
								}
							});

							// Returns 0 before anything is sent. The request goes out later on the
							// UI thread, and if the download fails the link is still sent without
							// thumbData, so sendReq falls back to the default image. A send that
							// fails there is reported to the callback as share() would.
							return 0;
						} else {
							// A non-http thumbUrl is opened as a content Uri; if that fails, the
							// exception is printed and the link goes out without thumbData, so
							// sendReq substitutes wx.jpg.
							imageUri = Uri.parse(thumbUrl);

							ContentResolver contentResolver = activity.getContentResolver();
							InputStream inputStream = contentResolver.openInputStream(imageUri);
							Bitmap bmp = BitmapFactory.decodeStream(inputStream);
							inputStream.close();
							thumb = Bitmap.createScaledBitmap(bmp, 320, 320, true);
							bmp.recycle();
							msg.thumbData = Tools.bmpToByteArray(thumb, true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				WXWebpageObject webPageObj = new WXWebpageObject();
				webPageObj.webpageUrl = webpageUrl;
				mediaObject = webPageObj;
				break;
			}
			case 3: { // image file path
				WXImageObject imageObj = new WXImageObject();
				imageObj.imagePath = webpageUrl;

				try {
					// If the file cannot be decoded, bmp is null and getWidth throws; the catch
					// below lets the image go out without a thumbnail.
					Bitmap bmp = BitmapFactory.decodeFile(webpageUrl);
					int width = bmp.getWidth();
					int height = bmp.getHeight();

					int newWidth;
					int newHeight;

					// The longer side becomes 320 and multiplying before dividing keeps precision,
					// e.g. 1000x500 gives 320x160 and 600x900 gives 213x320 after integer
					// division; a square image takes the else branch and becomes 320x320.
					if (width > height) {
						newWidth = 320;
						newHeight = newWidth * height / width;
					} else {
						newHeight = 320;
						newWidth = newHeight * width / height;
					}

					thumb = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
					bmp.recycle();
					msg.thumbData = Tools.bmpToByteArray(thumb, true);
				}catch (Exception e){
					e.printStackTrace();
				}

				mediaObject = imageObj;
				break;
			}
			case 4: { // image data passed as a string
				WXImageObject imageObj = new WXImageObject();
				// Each character of the string is one byte of the image data.
				imageObj.imageData = webpageUrl.getBytes(StandardCharsets.ISO_8859_1);

				try {
					// The same bytes are decoded again only to build the thumbnail.
					Bitmap bmp = BitmapFactory.decodeByteArray(imageObj.imageData, 0, imageObj.imageData.length);
					int width = bmp.getWidth();
					int height = bmp.getHeight();

					int newWidth;
					int newHeight;

					if (width > height) {
						newWidth = 320;
						newHeight = newWidth * height / width;
					} else {
						newHeight = 320;
						newWidth = newHeight * width / height;
					}


					thumb = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
					bmp.recycle();

					msg.setThumbImage(thumb);
					msg.thumbData = Tools.bmpToByteArray(thumb, true);
				} catch (Exception e) {
					e.printStackTrace();
				}

				mediaObject = imageObj;
				break;
			}
			case 5: { // image file sent directly to the WeChat app
				Intent intent = new Intent();

				// Scene 0 opens WeChat's image share screen and any other scene opens the timeline
				// screen; no callback is stored, so this share's outcome is never reported.
				if (scene == 0) {
					ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
					intent.setComponent(comp);
				} else {
					ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
					intent.setComponent(comp);
				}

				intent.setAction(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(webpageUrl)));
				activity.startActivity(intent);
				return 0;
			}
		}

		return WXHelper.sendReq(scene, msg, mediaObject, activity, callback);
	}

	/**
	 * Attaches the media object, falls back to the wx.jpg asset when no thumbnail was set, and
	 * sends the request. Returns -99 if WeChat is not installed, -97 if the SDK refuses the
	 * request, and 0 after storing the callback.
	 */
	private static int sendReq(int scene, WXMediaMessage msg, WXMediaMessage.IMediaObject mediaObject, Activity activity, Callback callback) {
		msg.mediaObject = mediaObject;

		if (msg.thumbData == null) {
			try {
				InputStream inputStream = activity.getAssets().open("wx.jpg");
				Bitmap bmp = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				msg.thumbData = Tools.bmpToByteArray(bmp, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		IWXAPI api = WXAPIFactory.createWXAPI(activity, WXHelper.APP_ID, true);
		api.registerApp(WXHelper.APP_ID);

		if (!api.isWXAppInstalled()) {
			return -99;
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The millisecond timestamp distinguishes requests sent at different times.
		req.transaction = "transaction_" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;

		boolean result = api.sendReq(req);

		if (!result) {
			return -97;
		} else {
			WXHelper.callback = callback;
			return 0;
		}
	}

	/**
	 * Follows the same pattern as share: a nonzero code is shown as a toast and reported as (code,
	 * message).
	 */
	public static void login(final Context context, final Callback callback) {
		int errCode = WXHelper.wxLogin(context, callback);

		if (errCode != 0) {
			String errMsg = getErrMsg(errCode);

			Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
			callback.invoke(errCode, errMsg);
		}
	}

	private static int wxLogin(Context context, final Callback callback) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, WXHelper.APP_ID);

		if (!api.isWXAppInstalled()) {
			return -99;
		}

		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// 130 random bits written in base 32, at most 26 characters.
		req.state = new BigInteger(130, new SecureRandom()).toString(32);
		// The state is stored before the send so that onResp can check the reply against it.
		authState = req.state;

		boolean result = api.sendReq(req);

		if (!result) {
			return -97;
		} else {
			WXHelper.callback = callback;
			return 0;
		}
	}

	/**
	 * Maps WeChat errors to 1 for success, 0 for user cancel and -1 for everything else.
	 */
	private int getCode(int wxErrCode) {
		if (wxErrCode == BaseResp.ErrCode.ERR_OK) {
			return 1;
		}

		if (wxErrCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
			return 0;
		}

		return -1;
	}

	/**
	 * The parameter callback shadows the static field, so the field is written as
	 * WXHelper.callback. Every failure reports (-1, empty map, message) to the pending callback
	 * and clears it.
	 */
	private void get(String url, final GetCallBack callback) {
		OkHttpClient httpClient = new OkHttpClient.Builder()
				.connectTimeout(15, TimeUnit.SECONDS)
				.readTimeout(15, TimeUnit.SECONDS)
				.writeTimeout(15, TimeUnit.SECONDS)
				.build();

		final Request request = new Request.Builder()
				.get()
				.url(url)
				.build();

		Call call = httpClient.newCall(request);

		call.enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				if (WXHelper.callback != null) {
					WritableMap params = Arguments.createMap();
					WXHelper.callback.invoke(-1, params, e.getLocalizedMessage());
					WXHelper.callback = null;
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				int code = response.code();

				if (200 == code) {
					try {
						// A JSONException thrown by onGet, such as from a missing access_token, is
						// also caught here and reported as -1.
						JSONObject jsonobject = new JSONObject(response.body().string());
						callback.onGet(jsonobject);
					} catch (Exception e) {
						WXHelper.callback.invoke(-1, Arguments.createMap(), e.getLocalizedMessage());
						WXHelper.callback = null;
					}
				} else {
					response.close();
					WXHelper.callback.invoke(-1, Arguments.createMap(), response.message());
					WXHelper.callback = null;
				}
			}
		});
	}

	/**
	 * Exchanges the authorization code for an access token and openid, then chains into
	 * getUserInfo, which sends the final result.
	 */
	private void getAccessToken(String code) {
		StringBuffer loginUrl = new StringBuffer();
		loginUrl.append(API_ROOT + "/sns/oauth2/access_token")
				.append("?appid=").append(WXHelper.APP_ID)
				.append("&secret=").append(WXHelper.APP_SECRET)
				.append("&code=").append(code)
				.append("&grant_type=authorization_code");

		this.get(loginUrl.toString(), new GetCallBack() {
			@Override
			public void onGet(JSONObject json) throws JSONException {
				String accessToken = json.getString("access_token");
				String openid = json.getString("openid");
				getUserInfo(accessToken, openid);
			}
		});
	}

	/**
	 * Reshapes WeChat's user info: openid is copied to both openid and id, headimgurl to both
	 * avator and iconurl, nickname to name and sex to gender; absent optional keys are simply
	 * omitted.
	 */
	private void getUserInfo(String accessToken, String openId) {
		StringBuffer getUserInfoUrl = new StringBuffer();
		getUserInfoUrl.append(API_ROOT + "/sns/userinfo")
				.append("?access_token=").append(accessToken)
				.append("&openid=").append(openId);

		this.get(getUserInfoUrl.toString(), new GetCallBack() {
			@Override
			public void onGet(JSONObject json) throws JSONException {
				if (WXHelper.callback == null) {
					return;
				}

				WritableMap user = Arguments.createMap();

				if (json.has("unionid")) {
					user.putString("unionid", json.getString("unionid"));
				}

				user.putString("openid", json.getString("openid"));

				user.putString("id", json.getString("openid"));

				if (json.has("headimgurl")) {
					user.putString("avator", json.getString("headimgurl"));
					user.putString("iconurl", json.getString("headimgurl"));
				}

				if (json.has("nickname")) {
					user.putString("name", json.getString("nickname"));
				}

				// getString converts the numeric sex value to its string form.
				if (json.has("sex")) {
					user.putString("gender", json.getString("sex"));
				}

				// 200 marks a successful login, distinct from the SDK codes used on the error
				// paths.
				WXHelper.callback.invoke(200, user, "success");
				WXHelper.callback = null;
			}
		});
	}

	private interface GetCallBack {
		void onGet(JSONObject jsonObject) throws JSONException;
	}

	private interface ImageGetterCallback {
		void onGetImage(boolean success, Bitmap image);
	}

	/**
	 * Messages for the -99, -98 and -97 codes produced in this class; any other code becomes
	 * "unknown error".
	 */
	private static String getErrMsg(int code) {
		switch (code) {
			case -99: {
				return "WeChat app is not install";
			}
			case -98: {
				return "error param";
			}
			case -97: {
				return "call WeChat error";
			}
			default: {
				return "unknown error";
			}
		}
	}
}
