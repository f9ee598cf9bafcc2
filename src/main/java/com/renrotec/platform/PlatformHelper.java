/*
 * Serves as a static front end that routes login, payment and lifecycle calls to pluggable
 * platform helper subclasses. Each subclass constructor registers itself in a login registry, a
 * store registry or both, and the first one registered in each becomes the active helper.
 * ParsePlatformJson reads platform.json from the app assets, applies its settings and loads each
 * listed helper class by name so that the class can register. The public static methods forward to
 * the active login_helper or store_helper and return fixed fallback values when none is set. Call
 * ParsePlatformJson before InitSDK or InitStore, because they pass along the debug flag that
 * parsing sets.
 */
package com.renrotec.platform;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlatformHelper
{
    /**
     * State codes shared by the init, login and purchase groups; the facade returns the Failure
     * value (-1) whenever the needed helper is missing.
     */
    public static final int kInitState_None      = 0;
    public static final int kInitState_Success   = 1;
    public static final int kInitState_Failure   = -1;
    public static final int kInitState_Waiting   = 2;

    public static final int kLoginState_None     = 0;
    public static final int kLoginState_Success  = 1;
    public static final int kLoginState_Failure  = -1;
    public static final int kLoginState_Waiting  = 2;
    
    public static final int kPurchaseState_None     = 0;
    public static final int kPurchaseState_Success  = 1;
    public static final int kPurchaseState_Failure  = -1;
    public static final int kPurchaseState_Waiting  = 2;

    /**
     * Protected so helper subclasses can raise it; NeedLogin reads it and resets it to false in
     * one step.
     */
    protected static boolean need_login_flag = false;
    protected static String server_id = "";

    /**
     * The active helpers; the constructor sets each to the first helper registered, the Change
     * methods replace it, and ParsePlatformJson fills it only while it is still null.
     */
    private static PlatformHelper store_helper = null;
    private static PlatformHelper login_helper = null;
    
    /**
     * Defaults that stay in effect when platform.json lacks the key or cannot be read.
     */
    private static String platform_tag               = "ML";
    private static String platform_address           = "ws://127.0.0.1:810";
    private static String platform_json_paymentid    = "";
    /**
     * Comma-terminated name lists that the constructor appends to in registration order.
     */
    private static String platform_login_names       = "";
    private static String platform_current_login_name   = "";
    private static String platform_store_names       = "";
    private static String platform_current_store_name   = "";
    private static JSONObject platform_json_customdata  = null;
    private static boolean platform_debug = false;

    /**
     * Registries keyed by the name each subclass passes to the constructor; a helper that enables
     * both login and payment appears in both maps.
     */
    private static HashMap<String,PlatformHelper> login_dic_       = new HashMap<String, PlatformHelper>();
    private static HashMap<String,PlatformHelper> store_dic_       = new HashMap<String, PlatformHelper>();
    private static HashMap<String, String> extra_data_             = new HashMap<String, String>();
    private static HashMap<String, String> permission_info         = new HashMap<String, String>();

    /**
     * Checks only the login helper, so a store-only setup still reports false here.
     */
    public static boolean Valid()
    {
        return login_helper != null;
    }

    public static boolean EnableLogin()
    {
        if( login_helper == null ) return false;
        return login_helper.imp_EnableLogin();
    }

    public static void InitSDK()
	{
        if( login_helper == null ) return;
        login_helper.imp_InitSDK(platform_debug);
	}

    public static void Login(boolean auto)
	{
        if( login_helper == null ) return;
        login_helper.imp_Login(auto);
	}

    public static void Logout()
	{
        if( login_helper == null ) return;
        login_helper.imp_Logout();
	}

    /**
     * Consumed on read: if a helper set the flag, the first call returns true and later calls
     * return false until it is set again.
     */
    public static boolean NeedLogin()
	{
		boolean ret = need_login_flag;
		if( need_login_flag )  need_login_flag = false;
		return ret;
	}

    /**
     * Both registries end up empty, but login_helper and store_helper keep their references to the
     * destroyed helpers.
     */
    public static void Destroy()
	{
		Iterator<PlatformHelper> iter = login_dic_.values().iterator();
		while (iter.hasNext()) 
		{
			PlatformHelper helper = iter.next();
            helper.imp_Destroy();
		}
		login_dic_.clear();

		iter = store_dic_.values().iterator();
		while (iter.hasNext()) 
		{
			PlatformHelper helper = iter.next();
            // A helper that also serves login was destroyed by the loop above.
            if( !helper.imp_EnableLogin() ) helper.imp_Destroy();
		}
		store_dic_.clear();
	}

    public static boolean Quit()
	{
        if( login_helper == null ) return false;
        return login_helper.imp_Quit();
	}

    public static void EnterUserCenter()
    {
        if( login_helper == null ) return;
        login_helper.imp_EnterUserCenter();
    }

    public static String GetPlatformTag()
	{
		return platform_tag;
	}

    public static String GetPlatformAddress()
	{
		return platform_address;
	}

    public static String GetLoginPlatformNames()
    {
        return platform_login_names;
    }

    public static String GetLoginPlatformCurrentName()
    {
        return platform_current_login_name;
    }
    
    /**
     * Succeeds only for a name already in login_dic_; an unknown name returns false and leaves the
     * active helper and current name unchanged.
     */
    public static boolean ChangeLoginPlatform(String platform_name)
    {
        PlatformHelper temp = login_dic_.get(platform_name);
        if(temp == null)
        {
            return false;
        }

        platform_current_login_name = platform_name;
        login_helper = temp;
        return true;
    }

    public static int GetInitState()
    {
        if( login_helper == null ) return kInitState_Failure;
        return login_helper.imp_GetInitState();
    }
    
    public static int GetLoginState()
    {
        if( login_helper == null ) return kLoginState_Failure;
        return login_helper.imp_GetLoginState();
    }
    
    public static void SetUserId(String userId)
    {
        if( login_helper == null ) return;
        login_helper.imp_SetUserId(userId);
    }
    
    public static String GetUserId()
    {
        if( login_helper == null ) return "";
        return login_helper.imp_GetUserId();
    }
    
	public static String GetSessionId()
    {
        if( login_helper == null ) return "";
        return login_helper.imp_GetSessionId();
    }
    
	public static boolean GetDebugMode()
    {
        // With no login helper this reports debug mode as true, not false.
        if( login_helper == null ) return true;
        return login_helper.imp_GetDebugMode();
    }
    
    public static String GetExtraData( String key )
    {
        // Missing keys yield "" rather than null, so callers can concatenate without checking.
        if( !extra_data_.containsKey(key) )  return "";
        return extra_data_.get(key);
    }
    
    public static void SetExtraData( String key, String value )
    {
        Log.d("PlatformHelper", key + " = " + value);
        if( extra_data_.containsKey(key) )  extra_data_.remove(key);
        extra_data_.put(key, value);
    }
    
    public static void UpdateInfo( String customInfo )
    {
        if( login_helper == null ) return;
        login_helper.imp_UpdateInfo(customInfo);
    }

    public static void SetServerId(String id)
    {
        server_id = id;
    }
	public static String GetGameVersion()
    {
        return SiriusActivity.instance.versionName;
    }
	/**
	 * Returns the shared map itself rather than a copy, so changes made by a caller are seen by
	 * every later reader.
	 */
	public static HashMap<String, String> GetPermissionInfo()
	{
        Log.d("PlatformHelper", "GetPermissionInfo");
        return permission_info;
	}


        
    public static boolean ChangeStorePlatform(String platform_name)
    {
        PlatformHelper temp = store_dic_.get(platform_name);
        if(temp == null)
        {
            return false;
        }

        platform_current_store_name = platform_name;
        store_helper = temp;
        return true;
    }

    public static boolean EnablePayment()
    {
        if( store_helper == null ) return false;
        return store_helper.imp_EnablePayment();
    }

    
    public static void InitStore()
	{
        if( store_helper == null ) return;
        store_helper.imp_InitStoreSDK(platform_debug);
	}

    public static int GetInitStoreState()
    {
        if( store_helper == null ) return kInitState_Failure;
        return store_helper.imp_GetInitStoreState();
    }
    
    public static void Purchase(String productId)
    {
        Log.d("PlatformHelper", "Purchase " + productId);
        if( store_helper == null ) return;
        store_helper.imp_Purchase(productId);
    }

    public static String GetPurchaseReceipt()
    {
        if( store_helper == null ) return "";
        return store_helper.imp_GetPurchaseReceipt();
    }
        
    public static int GetPurchaseState()
    {
        if( store_helper == null ) return kPurchaseState_Failure;
        return store_helper.imp_GetPurchaseState();
    }
    
	public static void ClearPurchaseState()
    {
        if( store_helper == null ) return;
        store_helper.imp_ClearPurchaseState();
    }
    
	public static boolean GetStoreDebugMode()
    {
        if( store_helper == null ) return true;
        return store_helper.imp_GetDebugMode();
    }
    
	public static String GetJsonPaymentId()
	{
		return platform_json_paymentid;
	}

	public static String GetCustomData(String key)
    {
		// A null customdata object makes every key, including "loginextra", return "".
		if (platform_json_customdata == null)
		{
			return "";
		}
		else if (key.compareTo("loginextra") == 0)
		{
			// Built rather than read from the JSON; a tag of ML and a versionName of 1.0 give
			// "ML:1.0".
			return GetPlatformTag() + ":" + SiriusActivity.instance.versionName;
		}
		else if (key.compareTo("REQUIRE_PERMISSION") == 0)
		{
			return "";
		}
		else
		{	
			try
			{
				Log.i("PlatformHelper", platform_json_customdata.getString(key));
				// getString throws when the key is absent, so a missing key is logged and ends as
				// "".
				return platform_json_customdata.getString(key);
			}
			catch (JSONException e)
			{
				Log.d("PlatformHelper", e.toString());
				return "";
			}
		}
    }
    
    public static String GetStorePlatformCurrentName()
    {
        return platform_current_store_name;
    }

    public static void onResume()
	{
        if( login_helper != null )  login_helper.imp_Resume();
	}
    public static void onStop()
	{
        if( login_helper != null )  login_helper.imp_Stop();
	}
    public static void onPause()
	{
        if( login_helper != null ) login_helper.imp_Pause();
	}
    
    public static void GameEntry()
    {
        if( login_helper != null ) login_helper.imp_GameEntry();
    }
    
    public static void CallActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( login_helper != null ) login_helper.onActivityResult(requestCode, resultCode, data);
        // The identity check keeps a helper that serves both roles from getting the same result
        // twice.
        if( store_helper != null && login_helper != store_helper ) store_helper.onActivityResult(requestCode, resultCode, data);
    }
    
    public static void CallCreate(Bundle savedInstanceState)
    {
        if( login_helper != null ) login_helper.onCreate(savedInstanceState);
        if( store_helper != null ) store_helper.onCreate(savedInstanceState);
    }
    
    public static void ParsePlatformJson()
	{
		// When the asset is missing, ReadPlatformJson returns "{}", so the loop below finds no
		// keys and every default stays.
		String json = ReadPlatformJson();
		try 
		{
			JSONObject jsobj = new JSONObject(json);

            Iterator<String> keys = jsobj.keys();

            // One try surrounds the whole loop, so a value of the wrong type (for example an array
            // under "name") throws and skips every key that comes after it; unknown keys are
            // ignored.
            while( keys.hasNext() ) 
            {
				String key = keys.next();
				
				if(key.equals("name"))
				{
					platform_tag = jsobj.getString(key);
                    Log.d("PlatformHelper", "platform_tag = " + platform_tag);
				}
				else if(key.equals("debug"))
				{
					platform_debug = jsobj.getBoolean(key);
                    Log.d("PlatformHelper", "platform_debug = " + String.valueOf(platform_debug));
				}
				else if(key.equals("address"))
				{
					platform_address = jsobj.getString(key);
                    Log.d("PlatformHelper", "platform_address = " + platform_address);
				}
				else if(key.equals("json_paymentid"))
				{
					platform_json_paymentid = jsobj.getString(key);
                    Log.d("PlatformHelper", "json_paymentid = " + platform_json_paymentid);
				}
				else if(key.equals("helpers"))
				{
					JSONArray tags = jsobj.getJSONArray(key);
					for(int i=0;i<tags.length();i++)
					{
						String name = tags.getString(i);
						Log.d("PlatformHelper", name);
						// The name ML is skipped, so no class is loaded for it.
						if(name.compareTo("ML") == 0)
						{
							continue;
						}
						
						try 
						{
							// Class.forName loads the named class and runs its static
							// initializers, which is the only way a helper gets registered here;
							// "Foo" maps to com.renrotec.platform.FooHelper.
							Class cls = Class.forName("com.renrotec.platform." + name + "Helper");
							Log.d("PlatformHelper", "Get Platform : " + cls.getName());
                            
                            // The lookup key is the fully qualified class name (for example
                            // com.renrotec.platform.FooHelper), so it finds only a helper whose
                            // constructor registered under that exact string.
                            if(login_helper == null)
                                login_helper =  login_dic_.get( cls.getName() );
                            
                            if(store_helper == null)
                                store_helper =  store_dic_.get( cls.getName() );
                        } 
						catch (ClassNotFoundException e) 
						{
							e.printStackTrace();
						}
					}
				}
				else if(key.equals("customdata"))
				{
					platform_json_customdata = jsobj.getJSONObject(key);
				}
				else if(key.equals("permissions"))
				{
					JSONObject perm_jsobj = jsobj.getJSONObject(key);
					Iterator<String> perm_keys = perm_jsobj.keys();
					
					while(perm_keys.hasNext())
					{
						String perm_key = perm_keys.next();
						String perm_str = perm_jsobj.getString(perm_key);
						// Entries are added with no clearing first, so a later parse overwrites
						// matching keys and keeps the earlier ones.
						permission_info.put(perm_key, perm_str);
					}
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

    /**
     * Lines are joined without separators, so JSON that spans several lines still parses; any read
     * failure produces "{}" rather than an exception.
     */
    private static String ReadPlatformJson()
    {
        String result = "";
        try 
        {
            InputStreamReader isr = new InputStreamReader(SiriusActivity.instance.getResources().getAssets().open("platform.json"));
            BufferedReader bufReader = new BufferedReader(isr);
            String line = "";
            while ((line = bufReader.readLine()) != null)
                result += line;
            bufReader.close();
        } 
        catch (Exception e) 
        {
            result = "{}";
        }
        return result;
    }

    /**
     * Performs a blocking HTTP exchange and returns the response body as one string, or the text
     * read so far when something fails.
     */
    protected static String Request(String url, String postType, String postData)
	{
        String result = "";
        try 
        {
            URL realUrl = new URL(url);
            URLConnection conn = realUrl.openConnection();
            
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
            conn.setDoInput(true);
            
            // A null postType skips the body and just reads the response; otherwise postData is
            // written with the given Content-Type, and a null postData throws inside the outer try
            // and yields "".
            if(postType != null)
            {
                conn.setDoOutput(true); 
                conn.setRequestProperty("Content-Type", postType);
                try (OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream()))
                {
                    out.write(postData);
                    out.flush();
                }
            }

            conn.connect();
            try (BufferedReader in = new BufferedReader(
                                    new InputStreamReader(conn.getInputStream())))
            {
                String line = "";
                // Line breaks are dropped, so a response of "a\nb" comes back as "ab".
                while ((line = in.readLine()) != null)
                    result += line;
            }
        } 
        catch (Exception e) 
        {
            // Errors are only logged; the caller gets "" (or a partial body) and cannot tell a
            // failure from an empty reply.
            Log.d("PlatformHelper", "Http Request Error");
            e.printStackTrace();
        }
        return result;
	}

    /**
     * The subclass's answers from imp_EnableLogin and imp_EnablePayment decide which registries it
     * joins; those methods run before the subclass's own field initializers, so their results must
     * not depend on instance fields.
     */
    protected PlatformHelper(String name)
	{
        if( imp_EnableLogin() )
        {
            if( login_helper == null )
            {
                platform_current_login_name = name;
                login_helper = this;
            }
            

            // Registering Foo and then Bar produces "Foo,Bar," with a trailing comma; a repeated
            // name replaces the map entry but appears twice in the list.
            platform_login_names += (name + ",");
            login_dic_.put(name, this);
        }
        
        if( imp_EnablePayment() )
        {
            if( store_helper == null )
            {
                platform_current_store_name = name;
                store_helper = this;
            }

            platform_store_names += (name + ",");
            store_dic_.put(name, this);
        }
	}
    
    /**
     * Login contract used by the static facade; state getters should return the kLoginState_ and
     * kInitState_ codes above.
     */
    protected abstract boolean imp_EnableLogin();
    protected abstract void imp_Login(boolean auto);
    protected abstract void imp_InitSDK(boolean debug);
    protected abstract int imp_GetInitState();
    protected abstract int imp_GetLoginState();
    protected abstract void imp_Logout();
    protected abstract void imp_SetUserId(String userId);
    protected abstract String imp_GetUserId();
    protected abstract String imp_GetSessionId();
    protected abstract boolean imp_GetDebugMode();
    
    /**
     * Store contract; imp_GetPurchaseState should return the kPurchaseState_ codes, and
     * imp_ClearPurchaseState resets it between purchases.
     */
    protected abstract boolean imp_EnablePayment();
    protected abstract void imp_InitStoreSDK(boolean debug);
    protected abstract int imp_GetInitStoreState();
    protected abstract void imp_Purchase(String productId);
    protected abstract String imp_GetPurchaseReceipt();
    protected abstract int imp_GetPurchaseState();
    protected abstract void imp_ClearPurchaseState();
    
    protected abstract void imp_UpdateInfo(String customData);
    protected abstract void imp_EnterUserCenter();
    protected abstract boolean imp_Quit();
    protected abstract void imp_Destroy();
    protected abstract void imp_GameEntry();

    protected abstract void imp_Resume();
    protected abstract void imp_Stop();
    protected abstract void imp_Pause();
    /**
     * Optional hooks with empty defaults; CallActivityResult ignores the boolean that
     * onActivityResult returns.
     */
    protected boolean onActivityResult(int requestCode, int resultCode, Intent data){ return false; }
    protected void onCreate(Bundle savedInstanceState){ }
}
