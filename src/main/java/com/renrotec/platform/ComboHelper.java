/*
 * Adapts the IGama SDK to the PlatformHelper hook methods, so the game can initialise, log in,
 * pay, report role info and open SDK web pages through one shared instance. Start creates and
 * initialises the SDK, and the other calls need it to have run first, because every SDK call goes
 * through the iGama field it sets. Login and pay are asynchronous: their SDK callbacks write
 * login_state_, uid_, session_ and purchase_state_, and the imp_Get methods only return those
 * fields for the caller to poll. Lifecycle hooks forward to the SDK only once init_state_ is
 * Success.
 */
package com.renrotec.platform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.gama.base.bean.SGameLanguage;
import com.gama.base.bean.SPayType;
import com.gama.data.login.ILoginCallBack;
import com.gama.data.login.response.SLoginResponse;
import com.gama.sdk.callback.IPayListener;
import com.gama.sdk.out.GamaFactory;
import com.gama.sdk.out.GamaOpenWebType;
import com.gama.sdk.out.IGama;
import com.gama.sdk.out.ISdkCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class ComboHelper extends PlatformHelper{
	/**
	 * Single shared instance; the activity calls Start on it and reads its iGama field.
	 */
	public static ComboHelper __ = new ComboHelper();
	static final String TAG = "Combo";
	
    /**
     * Set in Start; login, pay, role registration, web pages and lifecycle forwarding all go
     * through it.
     */
    public IGama iGama;
    
    private Button googlePayBtn;
    private Button shareButton;
    private Button loginButton;
    private Button othersPayButton;
    private Button demo_language;
    private Button track;
    private Button service;
    private Button chaxun;
    private Button announcement;
    
    public void Start()
    {
    	printLog("sdk InitSDK");
    	// Init stays pending here and becomes Success only when imp_InitSDK runs; until then the
    	// lifecycle hooks skip their SDK calls.
    	init_state_ = kInitState_Waiting;
    	iGama = GamaFactory.create();
		// The SDK is initialised before onCreate is forwarded to it, both against the shared
		// activity.
		iGama.initSDK(SiriusActivity.instance, SGameLanguage.zh_TW);
		iGama.onCreate(SiriusActivity.instance);
    }
    
	protected ComboHelper() {
		super("Combo");
		printLog("Combo INSTANCE !!");
	}
	
	// -----------------------------------------------------------------------
	
	@Override
	protected void imp_InitSDK(boolean debug) {
		// The SDK call itself happens in Start, so this hook only records success.
		init_state_ = kInitState_Success;
	}

	@Override
	protected void imp_InitStoreSDK(boolean debug) {
	}

	@Override
	protected void imp_Login(boolean auto) {
		// Callers poll this through imp_GetLoginState; it stays Waiting until the callback below
		// sets Success or None.
		login_state_ = kLoginState_Waiting;
		printLog("sdk login");
		iGama.login(SiriusActivity.instance,new ILoginCallBack()
        {
            @Override
            public void onLogin(SLoginResponse response) {
                // A null response means no login took place: user and session are cleared, the
                // state returns to None and need_login_flag is raised.
                if(response!=null)
                {
                    String uid = response.getUserId();
                    String token = response.getAccessToken();
                    String timestamp = response.getTimestamp();

                    uid_ = uid;

                    // With token "t", timestamp "5" and versionName "1.0" this gives
                    // {"token":"t","timestamp":"5","ver":"1.0","appid":"utgAndroid"}.
                    session_ = String.format("{\"%s\":\"%s\",\"%s\":\"%s\",\"%s\":\"%s\",\"%s\":\"%s\"}"
                            , "token", token, "timestamp", timestamp, "ver", SiriusActivity.instance.versionName, "appid", "utgAndroid");

                    login_state_ = kLoginState_Success;
                    printLog("sdk login success uid=" + uid_);
                }
                else
                {
                    printLog("从登录界面返回");
					uid_ = "";
					session_ = "";
					login_state_ = kLoginState_None;
					PlatformHelper.need_login_flag = true;
					// Dialog theme follows the API level: Material from 21, Holo from 14, the
					// default builder below that.
					AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
							new AlertDialog.Builder(SiriusActivity.instance, android.R.style.Theme_Material_Dialog):
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
									new AlertDialog.Builder(SiriusActivity.instance, android.R.style.Theme_Holo_Dialog):
									new AlertDialog.Builder(SiriusActivity.instance);
					AlertDialog messageDialog = builder
							.setNegativeButton("確定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											SiriusActivity.instance.finish();
										}
									})
							.setPositiveButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									loginButton.performClick();
								}
							})
							.setCancelable(false)
							.setMessage("是否退出遊戲")
							.create();
                }
            }
        });
	}
    private String session_ = "";
    private String uid_ = "";

    boolean isPurchaseSuccess = false;
	@Override
	protected void imp_Purchase(String param) {
		isPurchaseSuccess = false;
		printLog("sdk Purchase name = " + param);
		try {
			JSONObject root = new JSONObject(param);
			// The receipt and pay both take the "id" value; "product" and "price" are read but
			// not used.
			int id = root.getInt("id");
			String product = root.getString("product");
			int price = root.getInt("price");
			String name = root.getString("name");
			// With pid "p1", usrid "u9", server_id "3", id 5 and 1000 seconds since the epoch, the
			// receipt is "p1-u9-3-5-1000".
			final String receipt = GetExtraData("pid")+"-"+GetExtraData("usrid")+"-"+server_id+"-" + id + "-"
					+ (System.currentTimeMillis() / 1000);
			printLog("sdk Purchase receipt_ = " + receipt);
			// Reset before paying, so a poll made before onPayFinish reads None rather than the
			// previous result.
			purchase_state_ = kPurchaseState_None;
			// The result arrives later in onPayFinish; this method returns before the payment
			// finishes.
			iGama.pay(SiriusActivity.instance, SPayType.GOOGLE, receipt, name, "" + id,
					new IPayListener() {
						@Override
						public void onPayFinish(Bundle bundle) {
							printLog("sdk Purchase success");
							if(bundle == null){
								purchase_state_ = kPurchaseState_Failure;
								return;
							}
							// Only status 93 counts as success; any other status, or a null
							// bundle, records Failure.
							int status = bundle.getInt("status");
							if(status == 93) {
								purchase_state_ = kPurchaseState_Success;

							}else {
								purchase_state_ = kPurchaseState_Failure;
							}

						}
					});
			// Stored after pay is started, so imp_GetPurchaseReceipt returns the new receipt as
			// soon as this method returns.
			receipt_ = receipt;
		} catch (JSONException e) {
			// A malformed param or a missing id, product, price or name key records Failure
			// without calling pay, and receipt_ keeps its previous value.
			purchase_state_ = kPurchaseState_Failure;
			e.printStackTrace();
		}
	}
    private String receipt_ = "";
	
	// -----------------------------------------------------------------------
	
	// note: GetXXX or IsXXX should NOT have side effects
	
	@Override
	protected boolean imp_EnablePayment() { return true; }
	
	@Override
	protected boolean imp_EnableLogin() { return true; }
	
	@Override
	protected boolean imp_GetDebugMode() { return false; }
	
	public int init_state_ = 0; // 0: uninitialized, 1: success, 2: started
	@Override
	protected int imp_GetInitState() { return init_state_; }
    private int login_state_ = 0; // 0: uninitialized, 1: success, 2: started
	@Override
	protected int imp_GetLoginState() { return login_state_; }
    /**
     * Read by both imp_GetInitStoreState and imp_GetPurchaseState, so the two report the same
     * value.
     */
    private int purchase_state_ = 0; // 0: uninitialized, 1: success, -1: failed
    private boolean debug_mode_ = false;
	@Override
	protected int imp_GetInitStoreState() { return this.purchase_state_; }

	@Override
	protected String imp_GetUserId() { return this.uid_; }

	@Override
	protected String imp_GetSessionId() { return this.session_; }

	@Override
	protected String imp_GetPurchaseReceipt() { return this.receipt_; }

	@Override
	protected int imp_GetPurchaseState() { return this.purchase_state_; }
	
	// -----------------------------------------------------------------------
	
	@Override
	protected void imp_ClearPurchaseState() {
		// The caller resets after reading a result, so the next poll does not report the previous
		// purchase again.
		this.purchase_state_ = kPurchaseState_None;
	}

	@Override
	protected void imp_SetUserId(String user_id) {
	}

	@Override
	protected void imp_EnterUserCenter() {
	}

	@Override
	protected void imp_GameEntry() {
	}

	@Override
	protected void imp_Logout() {
		// Only local state changes here; the SDK is not asked to log out, and uid_ and session_
		// keep their values.
		login_state_ = kLoginState_None;
		PlatformHelper.need_login_flag = true;
		printLog("imp_Logout");
	}

	private static void printLog(String msg) { Log.i(TAG, msg); }

	@Override
	protected void imp_Pause(){
		// Forwarding is gated on init Success, so nothing reaches iGama before imp_InitSDK has
		// run.
		if (init_state_ != kInitState_Success) { return; }
		iGama.onPause(SiriusActivity.instance);
	}
	@Override
	protected void imp_Resume(){
		if (init_state_ != kInitState_Success) { return; }
		iGama.onResume(SiriusActivity.instance);
	}
	protected void onStart() {
		if (init_state_ != kInitState_Success) { return; }}

	@Override
	protected void imp_Stop() {
		if (init_state_ != kInitState_Success) { return; }
		iGama.onStop(SiriusActivity.instance);
	}

	protected void onRestart() {
		if (init_state_ != kInitState_Success) { return; }}
	@Override
	protected boolean imp_Quit(){
		return false;
	}
	protected void onNewIntent(Intent intent) { if (init_state_ != kInitState_Success) { return; }}
	@Override
	protected void imp_Destroy()
	{
		if (init_state_ != kInitState_Success) { return; }
		iGama.onDestroy(SiriusActivity.instance);
	}

	protected void onBackPressed() { if (init_state_ != kInitState_Success) { return; }}

	@Override
	protected void imp_UpdateInfo(String info_key){
		printLog("imp_UpdateInfo op:"+info_key);
		// Each key maps to one SDK action, and unknown keys do nothing; info_key must not be null
		// or equals throws.
		if(info_key.equals("MemberCenter")){
			iGama.openWebPage(SiriusActivity.instance, GamaOpenWebType.SERVICE, "", new ISdkCallBack() {
				@Override
				public void success() {
					printLog("openWebPage isShowMemberCenter success");
				}

				@Override
				public void failure() {
					printLog("openWebPage isShowMemberCenter failure");
				}
			});
		}else if(info_key.equals("announcement")){
			iGama.openWebPage(SiriusActivity.instance, GamaOpenWebType.ANNOUNCEMENT, "", new ISdkCallBack() {
				@Override
				public void success() {
					printLog("openWebPage announcement success");
				}

				@Override
				public void failure() {
					printLog("openWebPage announcement failure");
				}
			});
		}else if(info_key.equals("CreateRole") || info_key.equals("EntryGame")){
			String serverId = PlatformHelper.server_id;
			String roleName = PlatformHelper.GetExtraData("nickname");
			String roleGrade = PlatformHelper.GetExtraData("level");
			String userId = PlatformHelper.GetExtraData("usrid");
			String roleArea = PlatformHelper.GetExtraData("ServerName");
			String vip = PlatformHelper.GetExtraData("viplevel");
			// server_id must parse as an integer; server "0" is registered as "1", and any other
			// id is passed through as the same string.
			if(Integer.valueOf(serverId)==0){//0区
				iGama.registerRoleInfo(SiriusActivity.instance, userId,roleName,roleGrade,vip,"1",roleArea);
			}else{
				iGama.registerRoleInfo(SiriusActivity.instance, userId,roleName,roleGrade,vip,serverId,roleArea);
			}
		}else if(info_key.equals("Quit")){
		}
	}

}
