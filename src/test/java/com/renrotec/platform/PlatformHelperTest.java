/*
 * Tests the static PlatformHelper calls the game's scripts make once the app is running. Each test
 * chooses the SDK's answer through the static GamaFactory.StandIn.account and payStatus, which
 * answer login and pay at once. Because of that, states can be read right after each call. Results
 * are checked through PlatformHelper's getters and the "Gama" and "Combo" logs.
 */
package com.renrotec.platform;

import android.Manifest;

import com.gama.data.login.response.SLoginResponse;
import com.gama.sdk.out.GamaFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.renrotec.platform.ComboSiriusActivityTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The calls the game's scripts make on PlatformHelper once the app has started. */
@RunWith(RobolectricTestRunner.class)
public class PlatformHelperTest
{
    private ActivityController<ComboSiriusActivity> app;

    @Before
    public void start()
    {
        // These static fields keep values from earlier tests, so both are reset: no account and
        // status 0.
        GamaFactory.StandIn.account = null;
        GamaFactory.StandIn.payStatus = 0;
        app = ComboSiriusActivityTest.start();
    }

    @Test
    public void settingsComeFromPlatformJsonAndUnknownHelpersAreRefused()
    {
        assertEquals("Combo", PlatformHelper.GetPlatformTag());
        // The expected value is the platform tag, a colon, then the game version; an unknown key
        // gives an empty result.
        assertEquals("Combo:1.0.0", PlatformHelper.GetCustomData("loginextra"));
        assertEquals("", PlatformHelper.GetCustomData("nosuchkey"));
        // Two entries, matching the two permissions asked for at launch.
        assertEquals(2, PlatformHelper.GetPermissionInfo().size());
        assertTrue(PlatformHelper.GetPermissionInfo().containsKey(Manifest.permission.READ_PHONE_STATE));
        assertEquals("1.0.0", PlatformHelper.GetGameVersion());
        // Names are expected to be comma-terminated, hence "Combo,".
        assertTrue(PlatformHelper.GetLoginPlatformNames().contains("Combo,"));

        assertTrue(PlatformHelper.ChangeLoginPlatform("Combo"));
        assertFalse(PlatformHelper.ChangeLoginPlatform("Nope"));
        // A refused change leaves the current name at "Combo".
        assertEquals("Combo", PlatformHelper.GetLoginPlatformCurrentName());
        assertTrue(PlatformHelper.ChangeStorePlatform("Combo"));
        assertFalse(PlatformHelper.ChangeStorePlatform("Nope"));
        assertEquals("Combo", PlatformHelper.GetStorePlatformCurrentName());
    }

    @Test
    public void initSdkMovesStateFromStartedToSuccessAndOpensLifecycleToSdk()
    {
        assertEquals(PlatformHelper.kInitState_Waiting, PlatformHelper.GetInitState());
        app.pause();
        // A pause before InitSDK must not reach the SDK.
        assertFalse(logs("Gama").contains("onPause []"));

        app.resume();
        PlatformHelper.InitSDK();
        assertEquals(PlatformHelper.kInitState_Success, PlatformHelper.GetInitState());
        app.pause();
        assertTrue(logs("Gama").contains("onPause []"));
    }

    @Test
    public void loginGivesUserAndSessionOrAsksAgainWhenClosed() throws Exception
    {
        // Arguments are the user id, the access token and the timestamp.
        GamaFactory.StandIn.account = new SLoginResponse("u-1001", "tok-abc", "1700000000");
        PlatformHelper.Login(false);
        assertEquals(PlatformHelper.kLoginState_Success, PlatformHelper.GetLoginState());
        assertEquals("u-1001", PlatformHelper.GetUserId());
        // The session id is JSON holding token, timestamp, the game version as "ver", and appid
        // "utgAndroid".
        JSONObject session = new JSONObject(PlatformHelper.GetSessionId());
        assertEquals("tok-abc", session.getString("token"));
        assertEquals("1700000000", session.getString("timestamp"));
        assertEquals("1.0.0", session.getString("ver"));
        assertEquals("utgAndroid", session.getString("appid"));
        // The token must not appear in the app's own log.
        assertFalse(logs("Combo").stream().anyMatch(line -> line.contains("tok-abc")));

        GamaFactory.StandIn.account = null;
        // A null account, as when the login screen is closed, leaves state None and an empty user
        // id.
        PlatformHelper.Login(false);
        assertEquals(PlatformHelper.kLoginState_None, PlatformHelper.GetLoginState());
        assertEquals("", PlatformHelper.GetUserId());
        // NeedLogin is read once: true the first time, false afterwards.
        assertTrue(PlatformHelper.NeedLogin());
        assertFalse(PlatformHelper.NeedLogin());
    }

    @Test
    public void logoutEndsTheLoginAndAsksForANewOne()
    {
        GamaFactory.StandIn.account = new SLoginResponse("u-1001", "tok-abc", "1700000000");
        PlatformHelper.Login(false);
        // Consumes the flag left by the login, so the true checked below must come from Logout.
        PlatformHelper.NeedLogin();

        PlatformHelper.Logout();
        assertEquals(PlatformHelper.kLoginState_None, PlatformHelper.GetLoginState());
        assertTrue(PlatformHelper.NeedLogin());
    }

    @Test
    public void purchaseBuildsReceiptAndFollowsThePayResult()
    {
        PlatformHelper.SetExtraData("pid", "7");
        PlatformHelper.SetExtraData("usrid", "1001");
        PlatformHelper.SetServerId("3");
        String order = "{\"id\":60,\"product\":\"gems\",\"price\":30,\"name\":\"gems_60\"}";

        long before = System.currentTimeMillis() / 1000;
        PlatformHelper.Purchase(order);
        // The receipt is pid-usrid-serverId-orderId-seconds, for example "7-1001-3-60-" followed
        // by the Unix time in seconds at purchase, which must fall between before and now.
        long seconds = Long.parseLong(PlatformHelper.GetPurchaseReceipt().substring("7-1001-3-60-".length()));
        assertTrue(PlatformHelper.GetPurchaseReceipt().startsWith("7-1001-3-60-"));
        assertTrue(seconds >= before && seconds <= System.currentTimeMillis() / 1000);
        // With status 0, both the purchase state and the store init state are Failure.
        assertEquals(PlatformHelper.kPurchaseState_Failure, PlatformHelper.GetPurchaseState());
        assertEquals(PlatformHelper.kPurchaseState_Failure, PlatformHelper.GetInitStoreState());

        GamaFactory.StandIn.payStatus = 93;
        PlatformHelper.Purchase(order);
        // With status 93, both states become Success.
        assertEquals(PlatformHelper.kPurchaseState_Success, PlatformHelper.GetPurchaseState());
        assertEquals(PlatformHelper.kPurchaseState_Success, PlatformHelper.GetInitStoreState());

        PlatformHelper.ClearPurchaseState();
        assertEquals(PlatformHelper.kPurchaseState_None, PlatformHelper.GetPurchaseState());
        PlatformHelper.Purchase("not json");
        // After ClearPurchaseState gives None, text that is not JSON is expected to end in Failure
        // rather than an exception.
        assertEquals(PlatformHelper.kPurchaseState_Failure, PlatformHelper.GetPurchaseState());
    }

    @Test
    public void updateInfoOpensPagesAndRegistersTheRole()
    {
        PlatformHelper.UpdateInfo("MemberCenter");
        PlatformHelper.UpdateInfo("announcement");
        PlatformHelper.SetExtraData("usrid", "1001");
        PlatformHelper.SetExtraData("nickname", "Ann");
        PlatformHelper.SetExtraData("level", "12");
        PlatformHelper.SetExtraData("viplevel", "3");
        PlatformHelper.SetExtraData("ServerName", "S1");
        // Server id "0" is expected to be registered as server code 1, while "5" below stays 5,
        // per the two registerRoleInfo lines.
        PlatformHelper.SetServerId("0");
        PlatformHelper.UpdateInfo("EntryGame");
        PlatformHelper.SetServerId("5");
        PlatformHelper.UpdateInfo("CreateRole");

        // MemberCenter is expected to open the SERVICE page and announcement the ANNOUNCEMENT
        // page.
        assertTrue(logs("Gama").contains("openWebPage [SERVICE, ]"));
        assertTrue(logs("Gama").contains("openWebPage [ANNOUNCEMENT, ]"));
        assertTrue(logs("Gama").contains("registerRoleInfo [1001, Ann, 12, 3, 1, S1]"));
        assertTrue(logs("Gama").contains("registerRoleInfo [1001, Ann, 12, 3, 5, S1]"));
    }
}
