package com.video.catface.base;

import android.app.Activity;

/**
 * Activity whose subclasses reload their content in refresh(); requestRefresh() runs it.
 */
public class BaseActivity extends Activity {

    protected void refresh() {
    }

    protected void requestRefresh() {
        refresh();
    }
}
