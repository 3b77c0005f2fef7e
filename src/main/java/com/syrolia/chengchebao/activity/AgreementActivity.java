/*
 * Shows the app's agreement screen: a layout with its own navigation title set to the agreement
 * label, and a WebView that loads a bundled HTML file from the app's assets.
 */
package com.syrolia.chengchebao.activity;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.ui.base.BaseActivity;

public class AgreementActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView. The layout supplies its own navigation title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must contain the NavigationTitle TextView and the agreement_content WebView
        // that the next two lines look up and cast.
        setContentView(R.layout.agreement);
        ((TextView) findViewById(R.id.NavigationTitle)).setText(getString(R.string.help_agreement));
        ((WebView) findViewById(R.id.agreement_content)).loadUrl("file:///android_asset/agreement.html");
    }
}
