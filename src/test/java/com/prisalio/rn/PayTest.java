/*
 * Tests PayModule.startPay against a faked payment app and faked signing data. With an up-to-date
 * app installed, it checks every extra of the intent that opens the payment screen. Without the
 * app, it expects a download prompt; with an old version, a prompt about the low version. Each
 * prompt is checked to be a PromptDialog sized to 85% of the screen width.
 */
package com.prisalio.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.TextView;

import com.prisalio.shopping.R;
import com.torvivel.payment.dialog.PromptDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * The payment app's package name, which the intent's component and the installed fakes use.
     */
    private static final String WALLET = "com.torvivel.kpaycustomer";
    private final JsHost host = new JsHost();
    private final PayModule pay = host.module("PayModule");

    private void installWallet(String version) {
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = WALLET;
        wallet.versionName = version;
        shadowOf(host.app.getPackageManager()).installPackage(wallet);
    }

    @Test
    public void opensTheWalletsPaymentScreen() throws Exception {
        installWallet("2.3.0");
        // A fixed signature gives the sign-key extra asserted below a fixed value.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        // A minimal archive with META-INF/CERT.SF stands at the app's sourceDir; the test expects
        // its SHA-256-Digest-Manifest value, "fingerprint=", as the data-key extra.
        File apk = new File(host.app.getCacheDir(), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/CERT.SF"));
            zip.write("Signature-Version: 1.0\nCreated-By: 1.0 (Android)\nSHA-256-Digest-Manifest: fingerprint=\n".getBytes());
        }
        host.app.getApplicationInfo().sourceDir = apk.getPath();

        pay.startPay("order", "sign", "SHA256");
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(WALLET, started.getComponent().getPackageName());
        assertEquals("com.chinasoft.kbz.ui.activity.PaymentGatewayActivity", started.getComponent().getClassName());
        assertEquals("order", started.getStringExtra("EXTRA_ORDER_INFO"));
        assertEquals("sign", started.getStringExtra("EXTRA_SIGN"));
        assertEquals("SHA256", started.getStringExtra("EXTRA_SIGN_TYPE"));
        assertEquals("com.prisalio.shopping", started.getStringExtra("EXTRA_PACKAGE_NAME"));
        assertEquals("1.0", started.getStringExtra("EXTRA_PACKAGE_VERSION"));
        assertEquals("080c884caa2d40b939e5bff8f6a7cda0", started.getStringExtra("EXTRA_SIGN_KEY"));
        assertEquals("fingerprint=", started.getStringExtra("EXTRA_DATA_KEY"));
    }

    private PromptDialog prompt() {
        PromptDialog dialog = (PromptDialog) ShadowDialog.getLatestDialog();
        // The cast truncates: a 360-pixel-wide screen gives a dialog width of 306.
        assertEquals((int) (host.app.getResources().getDisplayMetrics().widthPixels * 0.85f),
                dialog.getWindow().getAttributes().width);
        return dialog;
    }

    @Test
    public void promptsToDownloadAMissingWallet() {
        // No payment app is installed in this test, so the download prompt is expected.
        pay.startPay("order", "sign", "SHA256");
        PromptDialog dialog = prompt();
        assertEquals(host.app.getString(R.string.app_not_find), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        TextView download = dialog.findViewById(R.id.confirm);
        assertEquals("Download", download.getText().toString());

        download.performClick();
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://wallet-download.example/apk/sdk/download/"), view.getData());
        // Clicking Download opens the link and dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void promptsToUpdateAnOldWallet() {
        // The test expects 2.3.0 to be accepted but 1.9.9 to bring up the low-version prompt.
        installWallet("1.9.9");
        pay.startPay("order", "sign", "SHA256");
        assertEquals(host.app.getString(R.string.app_level_low),
                ((TextView) prompt().findViewById(R.id.message)).getText().toString());
    }
}
