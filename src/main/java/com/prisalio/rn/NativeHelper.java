/*
 * Exposes native Android helpers to React Native JavaScript: launching URLs or other apps, ending
 * or restarting the process, resolving and reading files under the app's root path, measuring and
 * clearing the OkHttp HTTP cache and the Fresco disk caches, a Google sign-in bridge, and device
 * details. Methods marked as blocking synchronous return their value straight to JavaScript, while
 * the rest answer through a Promise or Callback. For device details, getDeviceId tries a stored
 * value, then getIMEI, then createUUID, and saves the result so later calls reuse it. Several
 * methods need a current Activity or RNActivity.Instance.
 */
package com.prisalio.rn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.facebook.cache.disk.DiskStorageCache;
import com.facebook.cache.disk.FileCache;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.network.OkHttpClientProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import okhttp3.Cache;

public class NativeHelper extends ReactContextBaseJavaModule {
    public NativeHelper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript finds the module in NativeModules under this exact string, so renaming it
        // breaks every caller.
        return "NativeHelper";
    }

    /**
     * 打开链接
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void openUrl(final String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri contentUrl = Uri.parse(url);
        intent.setData(contentUrl);
        // The activity is started from the application context rather than an Activity, which
        // Android only allows with FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);
    }

    @ReactMethod
    public void exit() {
        // Kills this app's own process at once, so no reply ever reaches JavaScript.
        Process.killProcess(Process.myPid());
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void openUrlUsePackage(final String url, final String packageName,final String activityName) {
        // If the package has a launcher intent, that intent is retargeted to activityName within
        // the package. If the package is missing or has no launcher entry, the lookup returns null
        // and a plain ACTION_VIEW intent lets the system choose any handler for url.
        Intent intent = getReactApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (null == intent) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
        } else {
            intent.setClassName(packageName, activityName);
        }
        Uri contentUrl = Uri.parse(url);
        intent.setData(contentUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String fullFilePath(String path){
        String localPath = RNConfig.get_root_path(RNActivity.Instance) + path;
        File file = new File(localPath);
        if(file.exists()){
            return "file:///"+file.getAbsolutePath();
        }
        return "asset:"+path;
    }

    @ReactMethod
    public void hideLogo() {
        // Does nothing when no RNActivity has been created yet.
        if (RNActivity.Instance != null) {
            RNActivity.Instance.hideLogo();
        }
    }

    /**
     * 从文件中读取文本
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String readTextFromFile(final String path) {
        // Returns null when there is no RNActivity, when the file resolves outside the root, when
        // it does not exist, or when reading throws, since content then stays null.
        RNActivity app = RNActivity.Instance;
        if (null != app) {
            String rootPath = RNConfig.get_root_path(RNActivity.Instance);
            File file = new File(rootPath + "/" + path);
            // The canonical check rejects paths such as "../other" that climb out of rootPath.
            if (!isInsideDirectory(new File(rootPath), file)) {
                return null;
            }
            if (file.exists()) {
                FileInputStream inputStream = null;
                // The whole file is read into one buffer sized from its length and then decoded as
                // UTF-8.
                byte[] buffer = new byte[(int) file.length()];
                String content = null;
                try {
                    inputStream = new FileInputStream(file);
                    inputStream.read(buffer);
                    inputStream.close();
                    content = new String(buffer, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != inputStream) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return content;
            }
        }
        return null;
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links. The file counts as
     * inside if it equals base or starts with base plus a separator. The separator stops
     * "/root2/a" from matching base "/root". An IOException during resolution is treated as
     * outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 清空缓存
     */
    @ReactMethod
    public void clearCache(Promise promise) {
        try {
            // Uses the shared OkHttp client behind React Native networking. If that client has no
            // cache, the promise still resolves and nothing is evicted.
            final Cache cache = OkHttpClientProvider.getOkHttpClient().cache();
            if (cache != null) {
                cache.evictAll();
            }
            promise.resolve(null);
        } catch (IOException e) {
            promise.reject(e);
        }
    }

    /**
     * 获取http缓存大小
     */
    @ReactMethod
    public void getHttpCacheSize(Promise promise) {
        try {
            final Cache cache = OkHttpClientProvider.getOkHttpClient().cache();
            // A missing cache reports 0. The size is sent as a double because bridge numbers are
            // JavaScript doubles, and a long is not passed.
            double size = cache == null ? 0 : cache.size();
            promise.resolve(size);
        } catch (IOException e) {
            promise.reject(e);
        }
    }

    /**
     * Reflective handle to DiskStorageCache's private maybeUpdateFileCacheSize. It is static, so
     * the lookup and setAccessible run once per process and are shared by every instance.
     */
    static Method updateMethod;

    /**
     * Makes the given cache recount its size through that private method. Throws
     * NoSuchMethodException if DiskStorageCache declares no such method.
     */
    private void updateCacheSize(DiskStorageCache cache) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        if (null == updateMethod) {
            updateMethod = DiskStorageCache.class.getDeclaredMethod("maybeUpdateFileCacheSize");
            updateMethod.setAccessible(true);
        }
        updateMethod.invoke(cache);
    }

    /**
     * 获取图片缓存大小
     */
    @ReactMethod
    public void getImageCacheSize(Promise promise) {
        FileCache mainCache = ImagePipelineFactory.getInstance().getMainFileCache();
        // A negative size is taken to mean the cache has not counted itself yet, so a recount is
        // forced and the size is read again. Any failure rejects the promise and stops before the
        // small cache is checked.
        long fresco_disk_size = mainCache.getSize();
        if (fresco_disk_size < 0) {
            try {
                // The cast assumes Fresco's DiskStorageCache. Another FileCache type throws
                // ClassCastException, which the catch turns into a rejection.
                updateCacheSize((DiskStorageCache) mainCache);
            } catch (Exception e) {
                promise.reject(e);
                return;
            }
            fresco_disk_size = mainCache.getSize();
        }
        FileCache littleCache = ImagePipelineFactory.getInstance().getSmallImageFileCache();
        long fresco_small_disk_size = littleCache.getSize();
        if (fresco_small_disk_size < 0) {
            try {
                updateCacheSize((DiskStorageCache) littleCache);
            } catch (Exception e) {
                promise.reject(e);
                return;
            }
            fresco_small_disk_size = littleCache.getSize();
        }
        // Sums both caches, for example 3,000,000 plus 200,000 bytes resolves as 3200000.0.
        promise.resolve((double) (fresco_disk_size + fresco_small_disk_size));
    }

    /**
     * 清空图片缓存
     */
    @ReactMethod
    public void clearImageCache(Promise promise) {
        // Only the two Fresco disk caches are cleared here; memory caches are left as they are.
        ImagePipelineFactory.getInstance().getMainFileCache().clearAll();
        ImagePipelineFactory.getInstance().getSmallImageFileCache().clearAll();
        promise.resolve(null);
    }

    /**
     * 发起内购
     */
    @ReactMethod
    public void startIAPPay(String productId,Callback callback){
        // Always answers with code "-1" and the message "not supported".
        if(callback !=null){
            callback.invoke("-1","not supported");
        }
    }

    /**
     * 发起登录
     */
    @ReactMethod
    public void login(final int type,final Callback callback){
        // Only type 1, Google sign-in, is handled, and it runs on the UI thread of the current
        // Activity. For any other type the callback is never invoked. Results reach JavaScript in
        // the order err, id, name, picture, email, sex.
        if(type == 1){
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GoogleAuth googleAuth = new GoogleAuth(new GoogleAuth.Notifier() {
                        @Override
                        public void onResult(int err,String id,String name,String picture,String email,int sex) {
                            if(callback !=null){
                                callback.invoke(err,id,name,picture,email,sex);
                            }
                        }
                    });
                    googleAuth.login(getReactApplicationContext());
                }
            });

        }
    }

    @ReactMethod
    public void restartApp(){
        // Schedules the app's own launcher intent through AlarmManager, then exits. The alarm must
        // be registered before System.exit(0), because the pending launch is what brings the app
        // back after the process ends.
        Intent intent = getCurrentActivity().getPackageManager().getLaunchIntentForPackage(getReactApplicationContext().getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(getReactApplicationContext(), 0, intent,0);
        AlarmManager mgr = (AlarmManager)getCurrentActivity().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
        System.exit(0);
    }

    @ReactMethod
    public void exitApp(){
        // Ends the process with status 0 and schedules no restart.
        System.exit(0);
    }


    @ReactMethod
    public void getDeviceInfo(Callback callback){
        // With no callback there is nobody to answer, so nothing is gathered.
        if(callback == null){
            return;
        }
        // version
        String versionName = "";
        // versionCode
        String versionCode = "";
        // deviceId
        String deviceId = "";
        // 机型
        String model = Build.MODEL;
        // 版本
        String release = Build.VERSION.RELEASE;
        // Version fields and the device ID are filled only when a current Activity exists;
        // otherwise they stay empty strings while model and release are still sent. Arguments go
        // out as platform code, deviceId, versionName, versionCode, model, release.
        if(getCurrentActivity() != null){
            PackageManager packageManager = getCurrentActivity().getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(getCurrentActivity().getPackageName(), 0);
                versionName = packageInfo.versionName;
                versionCode = String.valueOf(packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            deviceId = getDeviceId();
        }
        callback.invoke(2/*Android*/,deviceId,versionName,versionCode,model,release);
    }

    /**
     * SharedPreferences file and key under which getDeviceId keeps the chosen identifier.
     */
    private static final String SP_NAME = "device_info";
    private static final String SP_KEY_DEVICE_ID = "device_id";

    /*
     * 获取deviceID
     */
    public String getDeviceId() {
        // A non-empty stored ID is returned at once. Otherwise the IMEI is used if available, else
        // the value from createUUID, and the choice is saved with apply(), which writes
        // asynchronously. The do/while(false) runs once, and break only skips the UUID step.
        SharedPreferences preferences = getCurrentActivity().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String deviceID = preferences.getString(SP_KEY_DEVICE_ID, null);
        if (!TextUtils.isEmpty(deviceID)) {
            return deviceID;
        }
        do {
            deviceID = getIMEI();
            if (!TextUtils.isEmpty(deviceID))
                break;
            else {
                deviceID = createUUID();
            }
        } while (false);
        preferences.edit().putString(SP_KEY_DEVICE_ID, deviceID).apply();
        return deviceID;
    }

    /**
     * Name, MIME type and Downloads subfolder of the shared file in which createUUID keeps a
     * generated ID.
     */
    private static final String TEMP_FILE_NAME = "system_file";
    private static final String TEMP_FILE_NAME_MIME_TYPE = "application/octet-stream";
    private static final String TEMP_DIR = "system_config";

    /*
     * 生成uuid作为deviceID，保存在公共下载目录中，已存在时读取保存的值
     */
    private String createUUID() {
        // The fresh UUID loses its four dashes, leaving 32 hex characters. This is the default
        // result, replaced by an ID already stored in the shared file if one is found.
        String result = UUID.randomUUID().toString().replace("-", "");
        File targetDir;
        // Above Android 9 (API 28), the shared file is reached through MediaStore Downloads. Older
        // versions use direct file access.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            final Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = getCurrentActivity().getContentResolver();
            // Finds an existing Downloads entry by TITLE. If one is found, the first line of its
            // content replaces the fresh UUID.
            Cursor cursor = resolver.query(uri, new String[]{BaseColumns._ID}, MediaStore.MediaColumns.TITLE + "=?", new String[]{TEMP_FILE_NAME}, null);
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                Uri uri_file = ContentUris.withAppendedId(uri, id);
                cursor.close();
                InputStream inputStream = null;
                BufferedReader reader = null;
                try {
                    inputStream = resolver.openInputStream(uri_file);
                    if (inputStream != null) {
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        result = reader.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // With no entry found, a new one is inserted under Downloads/TEMP_DIR and the
                // fresh UUID is written into it. It is written in the platform default charset.
                if (cursor != null) {
                    cursor.close();
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.TITLE, TEMP_FILE_NAME);
                values.put(MediaStore.Downloads.MIME_TYPE, TEMP_FILE_NAME_MIME_TYPE);
                values.put(MediaStore.Downloads.DISPLAY_NAME, TEMP_FILE_NAME);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + TEMP_DIR);
                Uri uri_file = resolver.insert(uri, values);
                if (uri_file != null) {
                    OutputStream outputStream = null;
                    try {
                        outputStream = resolver.openOutputStream(uri_file);
                        if (outputStream != null) {
                            outputStream.write(result.getBytes());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } else {
            // Legacy path: the file lives in the public Downloads directory under TEMP_DIR. If
            // that folder cannot be created, the fresh UUID is returned without being saved.
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            targetDir = new File(root, TEMP_DIR);
            if (!targetDir.exists()) {
                if (!targetDir.mkdirs()) {
                    return result;
                }
            }
            final File file = new File(targetDir, TEMP_FILE_NAME);
            // A missing file gets the fresh UUID written to it; an existing file has its first
            // line read back as the result.
            if (!file.exists()) {
                FileWriter writer = null;
                try {
                    if (file.createNewFile()) {
                        writer = new FileWriter(file, false);
                        writer.write(result);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                FileReader reader = null;
                BufferedReader bufferedReader = null;
                try {
                    reader = new FileReader(file);
                    bufferedReader = new BufferedReader(reader);
                    result = bufferedReader.readLine();
                    bufferedReader.close();
                    reader.close();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
        return result;
    }

    /**
     * 获取IMEI作为Device ID
     */
    private String getIMEI() {
        // The IMEI is only tried up to Android 9. Newer versions return null, so getDeviceId falls
        // back to createUUID. Any exception also yields null, for example a SecurityException when
        // phone-state permission is missing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return null;
            return tm.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }
}
