/*
 * Runs the Unity player as a full-screen activity and keeps one static reference to the latest
 * instance, which GetSign and the exit dialogs read. onCreate loads platform settings through
 * PlatformHelper, makes the player the content view, and may open an asset video named by the
 * custom data entry "op". It also logs the package version and the first signing certificate as
 * uppercase hex. Lifecycle, memory, focus, configuration and input callbacks are passed on to the
 * player, and several also notify PlatformHelper. Runtime permissions come from PlatformHelper's
 * map, and a refusal is recorded by writing the request code under the extra data key
 * OpenDialogPermisionCode, which onCreate resets to 0.
 */
package com.renrotec.platform;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SiriusActivity extends Activity
{
    protected UnityPlayer mUnityPlayer;
    /**
     * Set in onCreate before any other setup, so it points at the most recently created activity;
     * static helpers and dialog handlers reach the activity through it.
     */
    public static SiriusActivity instance;
    public String versionCode = "";
    public String versionName = "";
	private static final int PERMISSION_REQUEST_CODE = 200;
    /**
     * Last non-empty map passed to requestPermissions. It is null until the first such request.
     */
    private HashMap<String, String> permission_info_;

    /**
     * Used only by the contacts request; onRequestPermissionsResult has no case for 123, so those
     * results go to the superclass handler.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("SiriusActivity", "versionName:");

        instance = this;
        PlatformHelper.ParsePlatformJson();

        // requestWindowFeature has to run before the window's content is set, which is why it
        // comes ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Resets the refusal marker on every create; onRequestPermissionsResult writes "200" here
        // when any permission in its batch is refused.
        PlatformHelper.SetExtraData("OpenDialogPermisionCode","0");

        // The window does not take its own surface and uses an opaque 32-bit pixel format with no
        // alpha channel.
        getWindow().takeSurface(null);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);
        // A missing hide_status_bar setting counts as true, so the window is full screen unless
        // the player settings explicitly turn it off.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        mUnityPlayer.resume();

        String op = PlatformHelper.GetCustomData("op");
        // An empty "op" value means no opening video. Any other value is used as an asset path
        // that VideoActivity plays with skipping disabled.
        if (op.length() > 0)
        {
            VideoActivity.PlayVideo(instance, op, false);
        }

        // Any failure here is swallowed, and versionName and versionCode then keep their initial
        // empty strings.
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_CONFIGURATIONS);

            versionName = packageInfo.versionName;
            versionCode = String.valueOf(packageInfo.versionCode);

            Log.d("PlatformHelper", "versionName:" + versionName);
            Log.d("PlatformHelper", "versionCode:" + versionCode);
        } catch (Exception e)
        {
        }

        // Parses the first signing certificate as X.509 and logs its DER bytes as hex. Any
        // failure, including an empty signature array, is swallowed, and nothing is logged.
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(
                    signatures[0].toByteArray()));
            byte[] encoded = cert.getEncoded();

            // Each byte becomes two characters, so a 700-byte certificate gives a 1400-character
            // string; the value is only logged and not kept.
            String mHostAppSignKey = Byte2HexStr(encoded, encoded.length);

            Log.d("PlatformHelper", mHostAppSignKey);
        } catch (Exception e)
        {
        }
    }

    /**
     * The base teardown runs first, then the player quits, then PlatformHelper is told to clean
     * up.
     */
    @Override protected void onDestroy ()
    {
        super.onDestroy();
        mUnityPlayer.quit();
        PlatformHelper.Destroy();
    }

    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
        PlatformHelper.onPause();
    }

    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
        PlatformHelper.onResume();
    }

    /**
     * Only PlatformHelper is notified here, because the player was already paused in onPause.
     */
    @Override protected void onStop()
    {
        super.onStop();
        PlatformHelper.onStop();
    }

    public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    /**
     * Only the critical running level reaches the player; the superclass alone handles every other
     * trim level.
     */
    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * Only ACTION_MULTIPLE events are injected here. Down and up events follow normal dispatch and
     * reach onKeyDown and onKeyUp, which inject them themselves.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Touches go through normal view dispatch; any the views leave unhandled end in onTouchEvent,
     * which injects them into the player.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event)
    {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns the player's result without calling super, so the activity's default key handling
     * does not run.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * Starts the service by its action string, with setPackage limiting the match to this app; a
     * non-null bundle is sent along as the "op" extra.
     */
    public void StartNotificationService(Bundle data)
    {
        Intent serv = new Intent("com.renrotec.platform.NotificationService");

        serv.setPackage(getPackageName());
        if (data != null)
            serv.putExtra("op", data);
        startService(serv);
    }

    /**
     * The dialog cannot be cancelled, so its OK button, which finishes the activity, is the only
     * way to close it.
     */
    private void showMessageBox(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                SiriusActivity.this);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        SiriusActivity.this.finish();
                    }
                });
        builder.show();
    }

    private static final char[] kHexChars =
            "0123456789ABCDEF".toCharArray();

    /**
     * Masks each byte to 0..255 and then uses the high and low nibbles to index kHexChars. For
     * example, 0x3F gives "3F" and -1 gives "FF". len must not exceed data.length.
     */
    private static String Byte2HexStr(byte[] data, int len) {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < len; i++) {
            int byteValue = data[i] & 0xFF;
            stringBuilder.append(kHexChars[byteValue >> 4]);
            stringBuilder.append(kHexChars[byteValue & 0xF]);
        }
        return stringBuilder.toString().trim();
    }

    /**
     * Lists every installed package with its signatures and returns the first signature of the one
     * whose name matches instance's package, as toCharsString text. Returns null if none matches.
     * instance must already be set by onCreate.
     */
    private static String GetSign(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> appList = pm
                .getInstalledPackages(PackageManager.GET_SIGNATURES);
        Log.d("PlatformHelper","GetSign");
        for (PackageInfo packageinfo : appList) {
            String packageName = packageinfo.packageName;
            Log.d("PlatformHelper",packageName);
            if(packageName.equals(instance.getPackageName()))
            {
                Log.d("PlatformHelper",packageinfo.signatures[0].toCharsString());
                return packageinfo.signatures[0].toCharsString();
            }
        }
        return null;
    }

    private static final String TAG = "Contacts";
    /**
     * Inserts a dummy contact into the contacts provider.
     */
    private void insertDummyContact() {
        // Two operations are needed to insert a new contact.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(2);

        // First, set up a new raw contact.
        ContentProviderOperation.Builder op =
                ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_TYPE, null)
                        .withValue(RawContacts.ACCOUNT_NAME, null);
        // This insert must stay at index 0 of the batch, because the name insert below refers back
        // to its result by that index.
        operations.add(op.build());

        // Next, set the name for the contact.
        op = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(
                        StructuredName.RAW_CONTACT_ID,
                        0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(
                        StructuredName.DISPLAY_NAME,
                        "__DUMMY CONTACT from runtime permissions sample");
        // The name row takes RAW_CONTACT_ID from result 0 of the same batch, which links it to the
        // raw contact inserted just before.
        operations.add(op.build());

        // Apply the operations.
        ContentResolver resolver = getContentResolver();
        // Both inserts are applied in one batch call, and either kind of failure is only logged.
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY,
                    operations);
        } catch (RemoteException e) {
            Log.d(TAG, "Could not add a new contact: " +
                    e.getMessage());
        } catch (OperationApplicationException e) {
            Log.d(TAG, "Could not add a new contact: " +
                    e.getMessage());
        }
    }

    @SuppressLint("NewApi")
    private void insertDummyContactWrapper() {
        // If the permission is already granted, the insert runs at once. Otherwise this call only
        // starts a request and returns, so the insert does not happen here.
        int hasWriteContactsPermission = checkSelfPermission(Manifest.permission.WRITE_CONTACTS);
        if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
            // Contact permissions have not been granted.

            if (!shouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_CONTACTS)) {
                // When the system will not show a rationale, a dialog comes first and the request
                // is made only after OK; Cancel just closes it. Otherwise the request is made
                // directly.
                showMessageOKCancel("You need to allow access to Contacts",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("SiriusActivity","insertDummyContactWrapper1");
                                requestPermissions(
                                        new String[] {Manifest.permission.WRITE_CONTACTS},
                                        REQUEST_CODE_ASK_PERMISSIONS);
                            }
                        });

            } else {
                // Request them directly.
                Log.d("SiriusActivity","insertDummyContactWrapper2");
                requestPermissions(
                        new String[] {Manifest.permission.WRITE_CONTACTS},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
            return;
        }
        insertDummyContact();
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(SiriusActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    public void showToast(String str)
    {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Requests every permission listed in PlatformHelper's map.
	 */
	public void requestPermissions(){
        requestPermissions(PlatformHelper.GetPermissionInfo());
    }

	/**
	 * Does nothing for an empty map. Otherwise it stores the map and gathers its keys, the
	 * permission names, in the map's iteration order. It then asks for all of them at once under
	 * code 200; the values are not used here.
	 */
	private void requestPermissions(HashMap<String,String> permission_info) {
        if(permission_info.isEmpty()){
            return;
        }

        Log.d("SiriusActivity","requestPermissions");
        permission_info_ = permission_info;

        Iterator<Map.Entry<String, String>> iter = permission_info_.entrySet().iterator();
        // need_permission 用于接收所有需要的权限
        ArrayList<String> need_permission = new ArrayList<String>();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();

            need_permission.add(key);
        }

        String[] need_permission_str = new String[need_permission.size()];
        need_permission.toArray(need_permission_str);
        ActivityCompat.requestPermissions(this,need_permission_str, PERMISSION_REQUEST_CODE);
    }

    /**
     * Hold the latest arguments of onRequestPermissionsResult and are open for reading later; they
     * are 0 and null until the first result arrives.
     */
    public int requestCode_;
    public String[] permissions_;
    public int[] grantResults_;

    /**
     * For code 200, at least one refusal sets OpenDialogPermisionCode to "200". If everything was
     * granted, or grantResults is empty, the marker is left alone. Other codes go to the
     * superclass, and any exception is logged and dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        requestCode_ = requestCode;
        permissions_ = permissions;
        grantResults_ = grantResults;
        Log.d("SiriusActivity","onRequestPermissionsResult requestCode=" + requestCode);
        try{
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE:
                    if (grantResults.length > 0) {
                        ArrayList<String> deny_permission = new ArrayList<String>();
                        // Uses the same index for permissions and grantResults, since the
                        // framework delivers them as parallel arrays of equal length.
                        for (int i = 0; i < permissions.length; i++) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                deny_permission.add(permissions[i]);
                            }
                        }

                        if (deny_permission.size()>0) {
                            Log.d("SiriusActivity", "onRequestPermissionsResult deny_permission.size()>0");
                            PlatformHelper.SetExtraData("OpenDialogPermisionCode", String.valueOf(requestCode));
                        }
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }catch (Exception e){
            Log.d("SiriusActivity","onRequestPermissionsResult e=" + e);
        }
    }

    /**
     * Checks permissions only from API level M upward. At the first missing permission whose
     * rationale the system will not show, it opens an exit dialog with that permission's
     * description from PlatformHelper's map and stops. If every missing permission can still show
     * a rationale, the general exit dialog is shown instead; if all are granted, nothing happens.
     */
    private void doRequestPermission(String[] all_permission) {
        Log.d("SiriusActivity","doRequestPermission");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // set once any permission is not granted
            boolean denied = false;
            boolean no_prompt = false;
            for (String permission : all_permission) {
                int r = checkSelfPermission(permission);
                denied = denied || (r != PackageManager.PERMISSION_GRANTED);

                if (r!=PackageManager.PERMISSION_GRANTED){
                    boolean showr = shouldShowRequestPermissionRationale(permission);
                    if(!showr){
                        doFinishMessageBox("Please Allow These Permissions:\n" + PlatformHelper.GetPermissionInfo().get(permission));
                        no_prompt = true;
                        break;
                    }
                }
            }
            if (no_prompt){
                return;
            }

            if (denied){
                doFinishMessageBox();
                return;
            }

        }
    }

    /**
     * Cannot be cancelled; OK finishes the activity through the static instance, not through this.
     */
    private void doFinishMessageBox(String s){
        Log.d("SiriusActivity","doFinishMessageBox(String reason) reason:" + s);
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(s).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int w) {
                instance.finish();
            }
        }).setCancelable(false).create();
        alertDialog.show();
    }
    private void doFinishMessageBox(){
        Log.d("SiriusActivity","doFinishMessageBox");
        // Shows a fixed message in a dialog that cannot be cancelled, and its OK button finishes
        // the activity through instance, the same as the other overload.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage("B\u1ea1n ph\u1ea3i \u0111\u1ed3ng \u00fd c\u00e1c quy\u1ec1n sau \u0111\u00e2y m\u1edbi \u0111\u01b0\u1ee3c v\u00e0o game:\n\nVi\u1ebft v\u00e0o b\u1ed9 nh\u1edb b\u00ean ngo\u00e0i;\n\u0110\u1ecdc t\u00ecnh tr\u1ea1ng \u0111i\u1ec7n tho\u1ea1i\uff1b\nNh\u1ea5p OK \u0111\u1ec3 tho\u00e1t!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int w) {
                instance.finish();
            }
        }).setCancelable(false).create();
        alertDialog.show();
    }
}
