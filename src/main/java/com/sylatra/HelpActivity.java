/*
 * Shows a help page in a WebView, loading the URL passed in the "url" intent extra, and forces
 * dark rendering when the system is in night mode and the WebView supports that feature.
 */
package com.sylatra;

import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

public class HelpActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("HelpActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        ActivityUtils.ignoreActivity(this);

        WebView webView = (WebView) findViewById(R.id.web_view);
        // Masking uiMode keeps only the night bits, so other mode flags such as the UI type do not
        // affect the comparison.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(webView.getSettings(), 2);
            }
        }

        // Callers must put a "url" string extra in the launching intent.
        webView.loadUrl(Preconditions.requireNonNull(getIntent().getStringExtra("url")));
    }

    @Override
    public void onDestroy() {
        SylatraLog.logScreenDestroy("HelpActivity");
        super.onDestroy();
    }
}
