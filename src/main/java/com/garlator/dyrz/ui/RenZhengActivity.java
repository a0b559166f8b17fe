/*
 * Chooser screen that opens one of four check screens. Mobile and bank get the caller's
 * transaction id and the checkbox state; face first collects the name and ID number through
 * IDCardActivity, then a camera photo, as two chained activity results; the ID check gets neither
 * extra. The screen registers itself with ActivityManager when created and removes itself only
 * when it is finishing.
 */
package com.garlator.dyrz.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;

import com.garlator.dyrz.R;
import com.garlator.dyrz.utils.ActivityManager;
import com.garlator.dyrz.utils.Utils;

import java.io.ByteArrayOutputStream;

/**
 * 选择认证方式。The checkbox travels as the "trusted" extra, which sends the token to
 * AuthorityActivity for confirmation.
 */
public class RenZhengActivity extends BaseActivity {
    /**
     * Request codes that tell the two chained results apart in onActivityResult.
     */
    private static final int REQUEST_IDCARD = 1;
    private static final int REQUEST_PHOTO = 2;

    private CheckBox mTrustedCB;
    /**
     * Set by the ID step's result and read when the photo arrives.
     */
    private String mName;
    private String mIdCard;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_renzheng);
    }

    @Override
    protected void initializeViews() {
        showTitle("选择认证方式");
        mTrustedCB = findViewById(R.id.renzheng_trusted_cb);
    }

    @Override
    protected void initializeData() {
        // Keyed by class name, so a second instance replaces the first one's entry.
        ActivityManager.getInstance().putActivity(getLocalClassName(), this);
    }

    public void onClickMobile(View v) {
        startActivity(flowIntent(AuthMobileActivity.class));
    }

    public void onClickBank(View v) {
        startActivity(flowIntent(AuthBankActivity.class));
    }

    public void onClickFace(View v) {
        startActivityForResult(new Intent(this, IDCardActivity.class), REQUEST_IDCARD);
    }

    public void onClickId(View v) {
        startActivity(new Intent(this, AuthIdActivity.class));
    }

    private Intent flowIntent(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        // getExtras() must be non-null, so the chooser relies on having been started with a
        // transactionID extra.
        intent.putExtra("transactionID", getIntent().getExtras().getString("transactionID"));
        intent.putExtra("trusted", mTrustedCB.isChecked());
        return intent;
    }

    /**
     * Face: the name and ID number, then the camera's photo, kept as Base64 JPEG text in
     * AuthFace.data for AuthFaceActivity. A cancelled step leaves the user here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled ID step or camera returns here before anything is stored, so no half-filled
        // face flow starts.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_IDCARD) {
            mName = data.getStringExtra("name");
            mIdCard = data.getStringExtra("idcard");
            // Without an output location the camera returns only a thumbnail Bitmap in the data
            // extra, which the photo branch reads.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
        } else if (requestCode == REQUEST_PHOTO) {
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // JPEG at quality 90; NO_WRAP keeps the Base64 text on one line, so the file holds a
            // single string.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            // The photo travels through a private file, so the next screen's intent carries only
            // text fields.
            Utils.writeFile(this, "AuthFace.data", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
            Intent intent = flowIntent(AuthFaceActivity.class);
            intent.putExtra("name", mName);
            intent.putExtra("idCard", mIdCard);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a finishing screen is unregistered; pausing for another screen keeps it registered,
        // so closeAllActivity can still finish it.
        if (isFinishing()) {
            ActivityManager.getInstance().closeActivity(getLocalClassName());
        }
    }
}
