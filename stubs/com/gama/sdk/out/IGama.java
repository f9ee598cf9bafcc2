/* Stand-in for the Gama SDK's entry interface: the members ComboHelper and ComboSiriusActivity call. */
package com.gama.sdk.out;

import android.app.Activity;
import android.content.Intent;

import com.gama.base.bean.SGameLanguage;
import com.gama.base.bean.SPayType;
import com.gama.data.login.ILoginCallBack;
import com.gama.sdk.callback.IPayListener;

public interface IGama
{
    void initSDK(Activity activity, SGameLanguage language);

    void onCreate(Activity activity);

    void onPause(Activity activity);

    void onResume(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void login(Activity activity, ILoginCallBack callBack);

    void pay(Activity activity, SPayType payType, String cpOrderId, String productName, String amount,
            IPayListener listener);

    void openWebPage(Activity activity, GamaOpenWebType type, String url, ISdkCallBack callBack);

    void registerRoleInfo(Activity activity, String userId, String roleName, String roleLevel,
            String vipLevel, String serverCode, String serverName);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
            int[] grantResults);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
