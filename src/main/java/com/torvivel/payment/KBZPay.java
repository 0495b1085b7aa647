/*
 * Hands a signed order to an external wallet app by launching its payment activity with an
 * explicit intent, or else prompts the user to download that app. startPay checks that the target
 * package is installed and that its major version is at least 2, then fills extras with the order
 * data plus the caller's package name, version name, a digest of its first signing certificate and
 * a value read from its own apk's CERT.SF entry. When either check fails, a dialog built from
 * resources looked up by name offers a download link.
 */
package com.torvivel.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.torvivel.payment.dialog.PromptDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class KBZPay {
    
    /**支付完成*/
    public static final int COMPLETED = 0x01;
    /**支付失败*/
    public static final int FAIL = 0x02;
    /**用户取消*/
    public static final int CANCEL = 0x03;
    
    public static final String  EXTRA_MERCH_CODE =  "EXTRA_MERCH_CODE";

    public static final String  EXTRA_APPID =  "EXTRA_APPID";

    public static final String  EXTRA_RESULT =  "EXTRA_RESULT";

    public static final String  EXTRA_ORDER_ID =  "EXTRA_ORDER_ID";

    public static final String  EXTRA_FAIL_MSG =  "EXTRA_FAIL_MSG";
    
    private KBZPay(){}

    
    /**
     * 获取apk版本名字
     */
    private static String getAppVersion(Context context){
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            // This fallback is what startPay sends as the version extra when the lookup fails.
            return "UnknowVersionName";
        }
    }

    /**
     * 弹出下载提示
     */
    private static void showDownloadPrompt(final Activity activity, final boolean isNotFound){
        // Posted to the UI thread so the dialog is created and shown there, whatever thread called
        // startPay.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources mResources=activity.getResources();
                // Resources are resolved by name at run time, so the host app must define the
                // common_dialog style and both strings; getIdentifier returns 0 for a missing name
                // and getString(0) then throws.
                final int dialogStyle=mResources.getIdentifier("common_dialog", "style", activity.getPackageName());
                int resId=0;
                String message = null;
                if(isNotFound){
                    resId = mResources.getIdentifier("app_not_find", "string", activity.getPackageName());
                    message = mResources.getString(resId);
                }else{
                    resId = activity.getResources().getIdentifier("app_level_low", "string", activity.getPackageName());
                    message = mResources.getString(resId);
                }

                final PromptDialog dialog = new PromptDialog(activity, dialogStyle, message, "Download");

                dialog.setOnConfirmListener(new PromptDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        Uri downloadUrl = Uri.parse("https://wallet-download.example/apk/sdk/download/");
                        Intent it = new Intent(Intent.ACTION_VIEW, downloadUrl);
                        // The link opens with ACTION_VIEW in a new task; the dialog dismisses
                        // itself after this listener returns.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(it);
                    }
                });
                dialog.show();
            }
        });

    }
    
    /**
     * 判断某包名程序是否已安装
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        try {
            PackageManager mPackageManager = context.getPackageManager();
            // Only whether the lookup succeeds matters; NameNotFoundException means the package is
            // not installed.
            mPackageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    /**
     * 获取包签名
     */
    private static String getSignatureHash(Context context) {
        String packageName = context.getPackageName();
        Signature[] sigs = getPackageSignatures(context, packageName);
        // The result becomes the EXTRA_SIGN_KEY extra, so "UnknowSign" is sent when no signature
        // can be read.
        if (sigs == null || sigs.length == 0) {
            return "UnknowSign";
        }
        // Only the first certificate is digested, so an app with several signers is identified by
        // the first one listed.
        Signature a = sigs[0];
        byte[] bs = a.toByteArray();
        return SignatureDigest.digest(bs);
    }
    
    
    /**
     * 检查targetPackageName的版本是否支持（主版本号至少为2）
     */
    private static boolean isVersionSupported(Context context, String targetPackageName) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(targetPackageName, 0);
            String version = info.versionName;
            // For example versionName "2.1.3" yields major part 2 and passes, while "1.9" yields 1
            // and fails; a null versionName or a non-numeric major part throws, is caught and
            // counts as unsupported.
            String[] firstVersion = version.split("\\.");
            int v = Integer.valueOf(firstVersion[0]);
            if(v>=2){
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reads the value of the third line of META-INF/CERT.SF in the installed apk.
     */
    private static String getCertFingerprint(Context context) {
        String apkPath = context.getApplicationInfo().sourceDir;
        // Stays empty if no matching entry exists, its size is unknown (getSize returns -1) or
        // reading fails.
        String publicKey = "";
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apkPath);
            Enumeration<? extends ZipEntry> zipEntrys = zipFile.entries();
            while (zipEntrys.hasMoreElements()) {
                ZipEntry entry = zipEntrys.nextElement();
                String entryName = entry.getName();
                // The first entry in zip order whose name starts with this path ends the scan,
                // whether or not it was read.
                if (entryName.startsWith("META-INF/CERT.SF")) {
                    if (entry.getSize() > 0) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry)));
                        bufferedReader.readLine();
                        bufferedReader.readLine();
                        // Two lines are skipped and the text after the first colon of the third is
                        // kept, trimmed, so "Key: abc" gives "abc"; with no colon indexOf returns
                        // -1 and the whole line is kept.
                        publicKey = bufferedReader.readLine();
                        int keyIndex = publicKey.indexOf(":");
                        publicKey = publicKey.substring(keyIndex + 1).trim();
                        bufferedReader.close();
                    }
                    break;
                }
            }
        } catch (IOException e) {
			Log.e("KBZPay", Log.getStackTraceString(e));
        } finally {
            // The archive is closed on every path, including after a read error.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
					Log.e("KBZPay", Log.getStackTraceString(e));
                }
            }
        }
        return publicKey;
    }
    
    /**
     * 返回包签名数组
     * 
     * Return package signature array.
     */
    private static Signature[] getPackageSignatures(Context context, String packageName) {
        // A null or empty name returns null, which getSignatureHash treats the same as having no
        // signatures.
        if(packageName == null || packageName.length() == 0) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            // PackageInfo.signatures is filled only when GET_SIGNATURES is requested.
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (packageInfo == null) {
            return null;
        }
        return packageInfo.signatures;
    }


    public static void startPay(final Activity activity, String orderInfo,String sign, String signType) {
        // Becomes true only for a missing app; an installed but too old app leaves it false,
        // selecting the app_level_low message.
        boolean notFind = false;
        String targetPackageName = "com.torvivel.kpaycustomer";
        if (isAppInstalled(activity, targetPackageName)) {
            if (isVersionSupported(activity, targetPackageName)) {
                Intent it = new Intent();
                // An explicit component makes only this activity in the target package receive the
                // order and signing extras.
                it.setClassName(targetPackageName, "com.chinasoft.kbz.ui.activity.PaymentGatewayActivity");
                it.putExtra("EXTRA_SIGN", sign);
                it.putExtra("EXTRA_SIGN_TYPE", signType);
                it.putExtra("EXTRA_ORDER_INFO", orderInfo);
                it.putExtra("EXTRA_PACKAGE_NAME", activity.getPackageName());
                it.putExtra("EXTRA_PACKAGE_VERSION", getAppVersion(activity));
                it.putExtra("EXTRA_SIGN_KEY", getSignatureHash(activity));
                it.putExtra("EXTRA_DATA_KEY", getCertFingerprint(activity));
                activity.startActivity(it);
                // Returning here means the download prompt appears only when the app is missing or
                // its version is unsupported.
                return;
            } else {
                notFind = false;
            }
        } else {
            notFind = true;
        }
        showDownloadPrompt(activity,notFind);
    }

}
