/*
 * Help screen as a plain Activity: onCreate inflates the about layout and points its WebView at an
 * asset file.
 */
package com.cytelin.satfinderpro;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page from the assets.
 */
public class about extends Activity {

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.about);
        ((WebView) findViewById(R.id.webView)).loadUrl("file:///android_asset/help.html");
    }
}
