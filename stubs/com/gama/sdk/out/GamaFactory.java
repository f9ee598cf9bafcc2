/*
 * Stand-in for the Gama SDK (sign-in, billing and web pages), which is not rebuilt here: no
 * server and no UI. Each call is logged with its arguments under the tag "Gama". Login answers
 * at once with the static account (null by default: nobody signs in, as when the login screen is
 * closed); pay answers at once with the static status (0, unpaid, by default; only a test's own
 * call sets it); there is no page service, so openWebPage fails.
 */
package com.gama.sdk.out;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gama.base.bean.SGameLanguage;
import com.gama.base.bean.SPayType;
import com.gama.data.login.ILoginCallBack;
import com.gama.data.login.response.SLoginResponse;
import com.gama.sdk.callback.IPayListener;

import java.util.Arrays;

public class GamaFactory
{
    public static IGama create()
    {
        return new StandIn();
    }

    public static class StandIn implements IGama
    {
        public static SLoginResponse account = null;
        public static int payStatus = 0;

        private static void log(String call, Object... args)
        {
            Log.i("Gama", call + " " + Arrays.deepToString(args));
        }

        public void initSDK(Activity activity, SGameLanguage language) { log("initSDK", language); }

        public void onCreate(Activity activity) { log("onCreate"); }

        public void onPause(Activity activity) { log("onPause"); }

        public void onResume(Activity activity) { log("onResume"); }

        public void onStop(Activity activity) { log("onStop"); }

        public void onDestroy(Activity activity) { log("onDestroy"); }

        public void login(Activity activity, ILoginCallBack callBack)
        {
            log("login");
            callBack.onLogin(account);
        }

        public void pay(Activity activity, SPayType payType, String cpOrderId, String productName,
                String amount, IPayListener listener)
        {
            log("pay", payType, cpOrderId, productName, amount);
            Bundle bundle = new Bundle();
            bundle.putInt("status", payStatus);
            listener.onPayFinish(bundle);
        }

        public void openWebPage(Activity activity, GamaOpenWebType type, String url, ISdkCallBack callBack)
        {
            log("openWebPage", type, url);
            callBack.failure();
        }

        public void registerRoleInfo(Activity activity, String userId, String roleName, String roleLevel,
                String vipLevel, String serverCode, String serverName)
        {
            log("registerRoleInfo", userId, roleName, roleLevel, vipLevel, serverCode, serverName);
        }

        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                int[] grantResults)
        {
            log("onRequestPermissionsResult", requestCode, permissions, grantResults);
        }

        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
        {
            log("onActivityResult", requestCode, resultCode, data);
        }
    }
}
