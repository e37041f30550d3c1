package com.cytelin.satfinderpro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class channels extends Activity {
    public WebView webView;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.about);
        this.webView = (WebView) findViewById(R.id.webView);
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The file-URL access setter exists only from Jelly Bean, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(true);
        }
        this.webView.loadUrl("file:///android_asset/wyszukiwarka.html");
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back walks the page history first and leaves the activity only when there is none.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }
}
