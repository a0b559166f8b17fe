/*
 * Confirmation screen opened after a trusted token request. It registers with ActivityManager,
 * shows the logo and title, and on the authorise button closes every registered screen and reports
 * success with the token from its intent extras. Leaving without pressing the button reports
 * nothing.
 */
package com.garlator.dyrz.ui;

import android.view.View;
import android.widget.ImageView;

import com.garlator.dyrz.DYRZApi;
import com.garlator.dyrz.DYRZApiResult;
import com.garlator.dyrz.DYRZResultBean;
import com.garlator.dyrz.R;
import com.garlator.dyrz.config.Constants;
import com.garlator.dyrz.utils.ActivityManager;

/**
 * 认证确认页面
 */
public class AuthorityActivity extends BaseActivity {
    
    private DYRZApiResult mDyrzApiResult;
    
    private ImageView mLogoIV;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_authority);
    }

    @Override
    protected void initializeViews() {
        mLogoIV = findViewById(R.id.auth_app_logo_iv);
        this.showTitle("认证授权");
    }

    @Override
    protected void initializeData() {
        ActivityManager.getInstance().putActivity(this.getLocalClassName(), this);
        mDyrzApiResult = DYRZApi.getInstance().getDYRZApiResult();
    }

    /**
     * The token is read from the extras AuthMobileActivity attached under the key token.
     */
    public void authBtnClick(View view) {
        ActivityManager.getInstance().closeAllActivity();
        DYRZResultBean bean = new DYRZResultBean();
        bean.setCode(Constants.success);
        bean.setMsg("认证成功");
        bean.setToken(this.getIntent().getExtras().getString("token"));
        mDyrzApiResult.dyrzApiResultCallBack(bean);
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
        // Unregisters only when finishing, under the same key used in initializeData.
        if(this.isFinishing())
        {
            ActivityManager.getInstance().closeActivity(this.getLocalClassName());
        }
    }
}
