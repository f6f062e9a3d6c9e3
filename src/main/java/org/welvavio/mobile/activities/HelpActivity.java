package org.welvavio.mobile.activities;

import android.os.Bundle;

import org.welvavio.mobile.R;
import org.welvavio.mobile.service.HelpService;

/**
 * Help screen: a page of help text. Its service offers nothing beyond the common ground yet.
 */
public class HelpActivity extends SupportActivity {

    private HelpService service;

    public HelpActivity() {
        super(R.layout.activity_help);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = getMobileApp().injector.helpService();
    }
}
