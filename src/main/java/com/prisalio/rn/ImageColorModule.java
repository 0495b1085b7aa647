/*
 * Gives JS the vibrant colour of an image at a URL. getMostColor downloads and decodes the image
 * on a new thread, runs Palette on the bitmap, and hands the colour to a main-looper Handler as
 * message 1000. The handler then schedules the emit on the JS queue thread. Results reach JS only
 * as events, and on failure the last stored colour is sent instead.
 */
package com.prisalio.rn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.palette.graphics.Palette;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageColorModule extends ReactContextBaseJavaModule {
    /**
     * Starts as "#fff" and keeps the last colour found; each event carries the value it had when
     * the event was sent.
     */
    String color = "#fff";

    public ImageColorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getMostColor(final String imageUrl){


        // Network I/O runs off the calling thread, so each call spawns its own thread; concurrent
        // calls all write the one shared color field.
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection conn=null;
                try{
                    URL url=new URL(imageUrl);
                    conn=(HttpURLConnection)url.openConnection();
                    // 6000 ms connect timeout; no read timeout is set.
                    conn.setConnectTimeout(6*1000);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    InputStream is =  conn.getInputStream();

                    // The Rect is the padding out-parameter that decodeStream fills in, not a
                    // crop, so the whole image is decoded.
                    Bitmap bitmap  = BitmapFactory.decodeStream(is, new Rect(0, 0, 200, 200), null);

                    // decodeStream returns null for data it cannot decode; throwing routes that
                    // case to the catch, which still sends an event.
                    if(bitmap==null){
                        throw new Exception("decode bitmap error");
                    }

                    // generate with a listener runs in the background and returns at once; it
                    // works on the decoded bitmap, not on the stream closed below.
                    Palette.from(bitmap).maximumColorCount(10).generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            Palette.Swatch swatchVibrant=palette.getVibrantSwatch();

                            // With no vibrant swatch nothing is sent, so JS gets no event for that
                            // image.
                            if(swatchVibrant!=null) {
                                String r =Integer.toString(Color.red(swatchVibrant.getRgb()));
                                String g = Integer.toString(Color.green(swatchVibrant.getRgb()));
                                String b = Integer.toString(Color.blue(swatchVibrant.getRgb()));

                                // CSS rgb() text, for example red 255, green 64 and blue 0 give
                                // "rgb(255, 64, 0)".
                                color = "rgb("+r+", "+g+", "+b+")";
                                mHandler.obtainMessage(1000, color).sendToTarget();
                            }
                        }
                    });

                    is.close();

                }catch (Exception e){
                    e.printStackTrace();
                    // Sends whatever colour is stored, either the initial "#fff" or an earlier
                    // image's result.
                    mHandler.obtainMessage(1000, color).sendToTarget();
                }finally {
                    if(conn!=null){
                        conn.disconnect();
                    }
                }

            }
        }).start();
    }

    @Override
    public String getName() {
        return "ImageColorModule";
    }

    // Emits the color that the message carries to JS as an "ImageColorReminder" event
    private Handler mHandler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages with any other code are dropped.
            if(msg.what == 1000){
                final String color = (String) msg.obj;
                getReactApplicationContext().runOnJSQueueThread(new Runnable() {
                    @Override
                    public void run() {
                        WritableMap params = Arguments.createMap();
                        params.putString("color", color);

                        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("ImageColorReminder", params);
                    }
                });
            }
        }
    };
}
