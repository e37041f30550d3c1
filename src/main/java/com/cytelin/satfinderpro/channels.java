package com.cytelin.satfinderpro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class channels extends Activity {
    public WebView b;

    @TargetApi(16)
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.about);
        this.b = (WebView) findViewById(R.id.webView);
        this.b.setScrollBarStyle(0);
        WebSettings settings = this.b.getSettings();
        settings.setJavaScriptEnabled(true);
        // The file-URL access setter exists only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowUniversalAccessFromFileURLs(true);
        }
        this.b.loadUrl("file:///android_asset/wyszukiwarka.html");
    }

    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Key code 4 is Back. It walks the page history first and leaves the activity only when
        // there is none.
        if (i != 4 || !this.b.canGoBack()) {
            return super.onKeyDown(i, keyEvent);
        }
        this.b.goBack();
        return true;
    }
}
