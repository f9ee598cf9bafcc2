/*
 * A launcher activity that starts the IGama SDK through ComboHelper and passes Android callbacks
 * on to it. onCreate runs ComboHelper.Start and caches the SDK handle, which the permission and
 * activity-result overrides then use before deferring to SiriusActivity. Resume and pause go to
 * ComboHelper before the base class, while the other lifecycle overrides only call super.
 */
package com.renrotec.platform;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.gama.sdk.out.IGama;

import org.json.JSONException;
import org.json.JSONObject;

public class ComboSiriusActivity extends SiriusActivity
{
	private IGama iGama;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Called on the UI thread, runOnUiThread runs the Runnable at once, so the SDK is started
		// before onCreate returns.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				try {
					instance.requestPermissions();
					ComboHelper.__.Start();
					// Blocks the UI thread for 100 ms before the handle is cached.
					Thread.sleep(100);
					// Cached for onRequestPermissionsResult and onActivityResult, which both call
					// through it.
					iGama = ComboHelper.__.iGama;
					Log.i("Combo", "init SohaSDK ok");
				} catch (InterruptedException e) {
					Log.i("Combo", "init SohaSDK fail");
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	protected void onResume()
	{
		ComboHelper.onResume();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		ComboHelper.onPause();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		// The SDK receives permission results before the base activity does.
		iGama.onRequestPermissionsResult(instance, requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i("Combo", "OnActivityResult");
		Log.i("Combo", resultCode + ":" + requestCode);
		// Request code 90 is the store result; a cancelled one may come back with no intent.
		if(requestCode == 90 && data != null)
		{
			// status, purchaseData and signature are only read and logged.
			int status = data.getIntExtra("RESPONSE_CODE", 0);
			 
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.i("Combo", purchaseData + ":" + signature);
            // The parsed sku is not used.
            if(resultCode == RESULT_OK)
            {
                try 
                {
                    JSONObject json = new JSONObject(purchaseData);
                    String sku = json.getString("productId");
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
		}

        // Every activity result, not only code 90, goes to the SDK and then to the base class.
        iGama.onActivityResult(instance, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
}
