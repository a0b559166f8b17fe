/*
 * Template for the SDK's screens: onCreate fixes the order layout, then views, then data, so
 * subclasses can call findViewById in initializeViews and can rely on the views existing in
 * initializeData.
 */
package com.garlator.dyrz.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Every DYRZ screen: onCreate sets the layout, then looks up the views, then loads the data.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        initializeViews();
        initializeData();
    }

    protected abstract void setContentView();

    protected abstract void initializeViews();

    protected abstract void initializeData();

    protected void showTitle(String title) {
        setTitle(title);
    }

    protected void hideKeyBoard() {
        View view = getCurrentFocus();
        // Does nothing when no view has focus, because the window token needed to hide the
        // keyboard comes from the focused view.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
