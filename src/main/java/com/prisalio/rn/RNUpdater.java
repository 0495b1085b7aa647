/*
 * Brings local bundle and image files up to date with a server manifest. checkUpdate fetches JSON
 * from RNConfig.update_url and builds updateItemList with the entries whose MD5 differs from the
 * local copy. It then downloads those entries one at a time, each into a temporary file that is
 * hashed while written and renamed into place only if the hash matches. OkHttp runs every step on
 * its background threads. The final result (0 for no update, 1 for success, 2 for failure) reaches
 * the notifier on the UI thread through doFinishUpdate. The list and totalSize are rebuilt by each
 * checkUpdate, which must come before the private steps.
 */
package com.prisalio.rn;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RNUpdater {
    /**
     * Queue of pending downloads, consumed from the front by downloadItem. It stays null until a
     * manifest is parsed.
     */
    private List<UpdateItem> updateItemList;
    private RNUpdaterNotifier updaterNotifier;
    private String rootPath;
    /**
     * Sum of the manifest sizes of queued items, passed to onStartUpdate. Entries without a size
     * count as 1.
     */
    private int totalSize = 0;
    private OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)//设置连接超时时间
            .readTimeout(15, TimeUnit.SECONDS)//设置读取超时时间
            .writeTimeout(15, TimeUnit.SECONDS)//设置写入超时时间
            .build();

    public interface RNUpdaterNotifier {
        //onFinishUpdate( 0: no update needed
        // 1: update success
        // 2: update fail)
        void onStartUpdate(int totalSize);

        void onFinishUpdate(int updateResult);

        void onProgress(int downloadSize);
    }


    private static class UpdateItem {
        String path;
        String url;
        String md5;
        String localPath;
        int size;
    }

    public RNUpdater(String path, RNUpdaterNotifier notifier) {
        rootPath = path;
        updaterNotifier = notifier;
    }

    private UpdateItem parseItemFromJson(JSONObject object, String rootUrl, int type) {
        if (object.has("file") && object.has("md5")) {
            UpdateItem item = new UpdateItem();
            try {
                String file = object.getString("file");
                // Bundle entries (type 1) lose "bundles/" from their local path, but the download
                // URL keeps the full name. Example: file "/bundles/android/main.jsbundle" gives
                // path "/android/main.jsbundle". needUpdate later strips "/android" from that, so
                // the local file is rootPath + "/main.jsbundle".
                item.path = type == 1 ? file.replace("bundles/", "") : file;
                item.url = rootUrl + file;
                item.md5 = object.getString("md5");
                if (object.has("size")) {
                    item.size = object.getInt("size");
                } else {
                    item.size = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return item;
        }
        // Entries missing "file" or "md5", or with unreadable values, yield null, and parseUpdate
        // skips them.
        return null;
    }

    private void parseUpdate(JSONArray bundles, String rootUrl, int type) throws JSONException {
        for (int i = 0; i < bundles.length(); i++) {
            JSONObject b = bundles.getJSONObject(i);
            UpdateItem item = parseItemFromJson(b, rootUrl, type);
            // An entry is queued only if it parses, resolves inside the root, and differs from the
            // local or bundled copy. needUpdate also sets the item's localPath here, and
            // downloadItem relies on it.
            if (item != null && isInsideRoot(item) && needUpdate(item)) {
                updateItemList.add(item);
                totalSize += item.size;
            }
        }
    }

    private boolean isInsideRoot(UpdateItem item) {
        try {
            // Both paths are canonicalised, so ".." segments and symlinks are resolved before
            // comparing.
            String base = new File(rootPath).getCanonicalPath();
            String target = new File(rootPath + item.path.replace("/android", "")).getCanonicalPath();
            // A separator is appended before the prefix test, so a sibling such as "/data/rootX"
            // does not pass as inside "/data/root". Any IOException rejects the item.
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private String encodeHex(byte[] data) {
        char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] out = new char[data.length << 1];

        for (int i = 0, j = 0; i < data.length; i++) {
            // Each byte becomes two uppercase hex digits, high nibble first. Example: 0x3C becomes
            // "3C". Because the comparison with the manifest's md5 uses equals, the manifest must
            // give uppercase hex to match.
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }

        return new String(out);
    }

    /**
     * Reads the stream to its end in 8 KB chunks but does not close it; the caller does. Any
     * failure returns the empty string, which never matches a manifest hash, so the item counts as
     * changed.
     */
    private String getStreamMd5(InputStream inputStream) {
        String md5Value = "";
        try {
            // 得到一个信息摘要器
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                // 该对象通过使用 update（）方法处理数据
                digest.update(buffer, 0, len);
            }
            // 通过digest（）方法被调用,获得加密后的二进制数据 信息摘要则变成md5值
            byte[] md5Data = digest.digest();
            // 把二进制数据转换成十六进制字符
            md5Value = encodeHex(md5Data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return md5Value;
    }

    private String getFileMd5(File file) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return getStreamMd5(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean needUpdate(UpdateItem item) {
        // rootPath and the item path are joined with no separator added, so the manifest path must
        // start with one.
        String localfile = rootPath + item.path.replace("/android", "");
        File file = new File(localfile);
        item.localPath = localfile;
        if (file.exists()) {
            String md5 = getFileMd5(file);
            return !item.md5.equals(md5);
        } else {
            try {
                String f = item.path.replace("/android", "");
                // Asset names are relative, so a leading slash is removed before looking up the
                // copy bundled in the APK.
                if (f.startsWith("/")) {
                    f = f.substring(1);
                }
                InputStream inputStream = RNActivity.Instance.getAssets().open(f);
                String md5 = getStreamMd5(inputStream);
                inputStream.close();
                return !item.md5.equals(md5);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Reached when there is neither a local file nor a readable asset, so the item is
        // downloaded.
        return true;
    }

    /**
     * Each call handles one item. A verified download calls this again for the next item, and an
     * empty queue ends with result 1. Any failure reports 2 and stops the chain. The remaining
     * items are not fetched, and files already replaced stay replaced.
     */
    private void downloadItem() {
        if (updateItemList.size() > 0) {
            UpdateItem item = updateItemList.get(0);
            updateItemList.remove(0);
            System.out.println("download:" + item.url);
            Request request = new Request.Builder()
                    .url(item.url)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    Log.e("shop_update", "update error3:" + e.getMessage());
                    doFinishUpdate(2);
                }

                public void onResponse(Call call, Response response) {
                    if (response.code() == 200) {
                        InputStream inputStream = null;
                        FileOutputStream fileOutputStream = null;

                        // The temp file name is localPath with ".tmp" appended, so a failed or
                        // corrupt download never overwrites the current file.
                        byte[] buffer = new byte[102400];
                        // 先下载到临时文件，校验通过后再替换旧文件
                        File file = new File(item.localPath + ".tmp");
                        try {
                            inputStream = response.body().byteStream();
                            boolean isSuccess = true;
                            // A temp file left by an earlier attempt is removed first so that
                            // createNewFile can succeed. Parent directories are created only when
                            // no such file exists.
                            if (file.exists()) {
                                if (!file.delete()) {
                                    isSuccess = false;
                                    Log.e("shop_update", "update error4: delete file error, " + file.getAbsolutePath());
                                    doFinishUpdate(2);
                                }
                            } else {
                                File parentDir = file.getParentFile();
                                if (!parentDir.exists()) {
                                    if (!parentDir.mkdirs()) {
                                        isSuccess = false;
                                        Log.e("shop_update", "update error5: create dir error, " + parentDir.getAbsolutePath());
                                        doFinishUpdate(2);
                                    }
                                }
                            }

                            if (isSuccess) {
                                if (file.createNewFile()) {
                                    fileOutputStream = new FileOutputStream(file);
                                    MessageDigest digest = MessageDigest.getInstance("MD5");
                                    int d;
                                    while ((d = inputStream.read(buffer)) != -1) {
                                        fileOutputStream.write(buffer, 0, d);
                                        // Progress reports the byte count of each chunk, not a
                                        // running total. The listener must add them up to compare
                                        // against totalSize.
                                        updaterNotifier.onProgress(d);
                                        digest.update(buffer, 0, d);
                                    }
                                    fileOutputStream.flush();
                                    // 把二进制数据转换成十六进制字符
                                    String md5 = encodeHex(digest.digest());
                                    if (!md5.equals(item.md5)) {
                                        file.delete();
                                        Log.e("shop_update", "update error6: download file, but file is error," + item.url);
                                        doFinishUpdate(2);
                                    } else {
                                        if (!file.renameTo(new File(item.localPath))) {
                                            // Thrown into the catch below, which deletes the temp
                                            // file and reports failure.
                                            throw new Exception("替换文件失败");
                                        }
                                        downloadItem();
                                    }
                                } else {
                                    throw new Exception("创建文件失败");
                                }
                            }
                        } catch (Exception e) {
                            file.delete();
                            Log.e("shop_update", "update error7:" + e.getMessage());
                            doFinishUpdate(2);
                        } finally {
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                                if (fileOutputStream != null) {
                                    fileOutputStream.close();
                                }
                            } catch (IOException ioE) {
                                ioE.printStackTrace();
                            }
                        }
                    } else {
                        response.close();
                        Log.e("shop_update", "update error8:" + response.code() + ", " + item.url);
                        doFinishUpdate(2);
                    }
                }
            });
        } else {
            Log.e("shop_update", "update success:");
            doFinishUpdate(1);
        }
    }

    private void update() {
        if (updateItemList.size() > 0) {
            // onStartUpdate fires once, before the first download, with the summed sizes.
            updaterNotifier.onStartUpdate(totalSize);
            downloadItem();
        } else {
            Log.e("shop_update", "not need update");
            doFinishUpdate(0);
        }
    }

    /**
     * OkHttp callbacks run on background threads, so the notifier is invoked on the UI thread. If
     * RNActivity.Instance is null, no result is delivered.
     */
    private void doFinishUpdate(final int result) {
        if (RNActivity.Instance != null) {
            RNActivity.Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updaterNotifier.onFinishUpdate(result);
                }
            });
        }
    }

    public void checkUpdate() {
        System.out.println("check update");
        Log.e("shop_update", "start update:" + RNConfig.update_url);
        Request request = new Request.Builder()
                .get()
                .url(RNConfig.update_url)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                Log.e("shop_update", "update error1: " + e.getMessage());
                doFinishUpdate(2);
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (200 == response.code()) {
                    try {
                        String json = response.body().string();
                        JSONObject jsonObject = new JSONObject(json);
                        // The expected shape is err_code 0 plus a data object holding root_path
                        // and optional "bundles" and "images" arrays. root_path is the URL prefix
                        // for downloads and is distinct from the local rootPath field.
                        if (jsonObject.has("err_code") && jsonObject.getInt("err_code") == 0 && jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data.has("root_path")) {
                                updateItemList = new ArrayList<>(10);
                                totalSize = 0;
                                String rootPath = data.getString("root_path");
                                System.out.println("parse update");
                                if (data.has("bundles")) {
                                    JSONArray jsonArray = data.getJSONArray("bundles");
                                    parseUpdate(jsonArray, rootPath, 1);
                                }
                                if (data.has("images")) {
                                    JSONArray jsonArray = data.getJSONArray("images");
                                    parseUpdate(jsonArray, rootPath, 2);
                                }
                                // The return skips the generic failure below. Parse errors and
                                // missing fields fall through to it and report 2.
                                update();
                                return;
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    response.close();
                    Log.e("shop_update", "start error2:" + response.code());
                    doFinishUpdate(2);
                    return;
                }
                Log.e("shop_update", "update error-1:");
                doFinishUpdate(2);
            }
        });
    }
}
