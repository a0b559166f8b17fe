/*
 * Lets the user type a name and ID number and returns them to the calling screen as an activity
 * result. It performs no validation and keeps no state beyond its two input fields.
 */
package com.garlator.dyrz.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garlator.dyrz.R;

public class IDCardActivity extends BaseActivity {
    
    private EditText mNameET;
    
    private EditText mIdCardET;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_idcard);
    }

    @Override
    protected void initializeViews() {
        showTitle("输入身份信息");
        mNameET = findViewById(R.id.id_et_name);
        mIdCardET = findViewById(R.id.id_et_idcard);
    }

    @Override
    protected void initializeData() {
    }

    /**
     * Returns both values exactly as typed, possibly empty, under the keys name and idcard with
     * RESULT_OK, then finishes.
     */
    public void onClickOK(View v) {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("name", mNameET.getText().toString());
        bundle.putString("idcard", mIdCardET.getText().toString());
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Cancel sets no result of its own and defers to the inherited back handling.
     */
    public void onClickCancel(View v) {
        super.onBackPressed();
    }
}
