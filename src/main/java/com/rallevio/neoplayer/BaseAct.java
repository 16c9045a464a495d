/*
 * Forwards resume, pause and destroy to the ad helper before the platform handling runs, so each
 * subclassing screen shares these ad lifecycle calls.
 */
package com.rallevio.neoplayer;

import android.app.Activity;

import com.rallevio.neoplayer.helper.ADHelper;

public class BaseAct extends Activity {
    @Override
    protected void onResume() {
	ADHelper.adfitResume(this);
	super.onResume();
    }
    
    @Override
    protected void onPause() {
	ADHelper.adfitPause(this);
	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
	ADHelper.adfitDestroy(this);
	super.onDestroy();
    }
}
