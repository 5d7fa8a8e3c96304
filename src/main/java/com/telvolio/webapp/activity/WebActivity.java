/*
 * Shows one page, the URL from the intent's "url" extra, in a single browser fragment on the main
 * layout; it is added only on first creation because a recreated activity restores it.
 */
package com.telvolio.webapp.activity;

import android.app.Activity;
import android.os.Bundle;

import com.telvolio.kmtvabc.R;
import com.telvolio.webapp.fragment.BrowserFragment;

/**
 * Shows the "url" extra, such as an ad's page.
 */
public class WebActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, BrowserFragment.newInstance(getIntent().getStringExtra("url")))
                    .commit();
        }
    }
}
