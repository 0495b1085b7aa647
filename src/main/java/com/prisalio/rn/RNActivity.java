package com.prisalio.rn;

import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactActivity;

public class RNActivity extends ReactActivity implements LoadingNotifier {
    /**
     * The JS app's registered name.
     */
    public static final String MAIN_COMPONENT = "shopping";

    public static RNActivity Instance;

    private RNSplash splash;
    private boolean appLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Instance = this;
        // getMainComponentName() is null, so ReactActivity loads nothing until the update check
        // has reported.
        super.onCreate(savedInstanceState);
        splash = new RNSplash(this, this);
        // In the decor view, above the content that loadApp replaces.
        ((ViewGroup) getWindow().getDecorView()).addView(splash,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 1 or 3: the update check is done; 100: there is no screen to show the splash on. The JS app
     * loads then, so that it runs the bundle the check may have stored.
     */
    @Override
    public void onLoad(int progress) {
        if ((progress == 1 || progress == 3 || progress == 100) && !appLoaded) {
            appLoaded = true;
            loadApp(MAIN_COMPONENT);
        }
    }

    public void hideLogo() {
        runOnUiThread(() -> {
            if (splash != null) {
                ((ViewGroup) splash.getParent()).removeView(splash);
                splash = null;
            }
        });
    }
}
