/*
 * Schedules local notifications to appear at a later wall-clock time and keeps them across service
 * restarts. The static entry points pack an operation into a Bundle and hand it to
 * SiriusActivity.instance.StartNotificationService. onStartCommand passes the intent to
 * ParseIntent, which adds an entry to or clears the static notifications map keyed by name and
 * then rewrites notification.json. onCreate reloads that map from the file when it is null and
 * starts a polling thread that posts and removes due entries every five seconds. The main thread
 * and the polling thread share the map and lock on it.
 */
package com.renrotec.platform;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {

    /**
     * Created once in onCreate and interrupted in onDestroy.
     */
    private PollingThread thread = null;
    /**
     * Added to 1000 to form each posted notification's id, so the first is 1000 and the next 1001.
     * As an instance field it restarts at zero with each new service instance, and a reused id
     * replaces the notification already shown with that id.
     */
    private int noti_index = 0;
    /**
     * onUpdate skips its whole pass when this is false; it starts as true.
     */
    private boolean run_flag = true;

    /**
     * Stored under the bundle key "op" and matched by the switch in ParseIntent.
     */
    public static final int kOP_Clean = 0;
    public static final int kOP_Set = 1;

    /**
     * delta is in milliseconds from now. The call is dropped when SiriusActivity.instance is null.
     */
    public static void SetNotification(String name, long delta, String icon,
            String title, String content, boolean sound, boolean vibrate,
            boolean light) {
        Log.d("Sirius", String.valueOf(SiriusActivity.instance));
        if (SiriusActivity.instance == null)
            return;

        Bundle data = _SetNotification(name, delta, icon, title, content,
                sound, vibrate, light);
        SiriusActivity.instance.StartNotificationService(data);
    }

    public static void ClearNotification() {
        Log.d("Sirius", String.valueOf(SiriusActivity.instance));
        if (SiriusActivity.instance == null)
            return;

        Bundle data = _ClearNotification();
        SiriusActivity.instance.StartNotificationService(data);
    }

    /**
     * Turns the relative delay into an absolute time: with delta 60000 at now T, time is T+60000.
     * The key strings must match those ParseIntent reads.
     */
    private static Bundle _SetNotification(String name, long delta, String icon,
            String title, String content, boolean sound, boolean vibrate,
            boolean light) {
        long time = System.currentTimeMillis() + delta;
        Bundle flag = new Bundle();
        flag.putInt("op", kOP_Set);
        flag.putString("name", name);
        flag.putLong("time",time);
        flag.putString("icon", icon);
        flag.putString("title", title);
        flag.putString("content", content);
        flag.putBoolean("sound", sound);
        flag.putBoolean("vibrate", vibrate);
        flag.putBoolean("light", light);
        return flag;
    }

    /**
     * Only the op code is needed, because a clean removes every entry.
     */
    private static Bundle _ClearNotification() {
        Bundle flag = new Bundle();
        flag.putInt("op", kOP_Clean);
        return flag;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    // 当服务被创建的时候回调
    public void onCreate() {
        super.onCreate();
        Log.i("Sirius", "NotificationService onCreate");
        // The map is static, so if it is still loaded in this process the file is not read again.
        if (notifications == null)
            Deserialize();

        if (thread == null) {
            thread = new PollingThread();
            thread.start();
        }
    }

    // 每次手动调用startService的时候回调
    @SuppressLint("WrongConstant")
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Sirius", "NotificationService onStart");
        ParseIntent(intent);
        // The flags passed to the superclass are replaced by START_STICKY, and the lint check on
        // that value is suppressed above.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    // 服务被销毁的时候回调
    public void onDestroy() {
        super.onDestroy();
        Log.i("Sirius", "NotificationService onDestroy");
        // Interrupting breaks the thread out of its sleep, and the InterruptedException ends its
        // loop.
        if (thread != null)
            thread.interrupt();
    }

    // 当手机内存不足的时候回调
    public void onTrimMemory(int level) {
        Log.d("Sirius", "NotificationService onTrimMemory");
    }

    private void onUpdate() {
        if (!run_flag)
            return;

        // An entry fires only when now is strictly greater than its time: with time 10000 and now
        // 10000 it waits for the next pass, five seconds later.
        long now_time = System.currentTimeMillis();
        Log.d("Sirius", "Test :" + now_time);
        // The map is shared with ParseIntent, which runs on the main thread, while this method
        // runs on the polling thread. Every access to notifications must lock the same map object.
        synchronized (notifications) {
            Iterator<Map.Entry<String, NotificationContent>> iterator = notifications
                    .entrySet().iterator();
            while (iterator.hasNext()) {
                NotificationContent content = iterator.next().getValue();
                if (now_time > content.time) {
                    DoNotification(content);
                    // Removing through the iterator avoids a ConcurrentModificationException from
                    // changing the map during iteration. The file is rewritten after each removal
                    // so a fired entry is not reloaded later.
                    iterator.remove();
                    Serialize();
                }
            }
        }
    }

    public class PollingThread extends Thread {
        public void run() {
            try {
                while (true) {
                    // The sleep comes before the check, so the first pass runs five seconds after
                    // start and an entry can fire up to about five seconds after its time.
                    Thread.sleep(5000);
                    onUpdate();
                }
            } catch (InterruptedException e) {
                Log.d("Sirius", "NotificationService Interrupted");
                e.printStackTrace();
            }
        }
    }

    private void ParseIntent(Intent intent) {
        if (intent == null)
            return;
        // The extras bundle sits under "op", and that bundle carries its own "op" int that selects
        // the action.
        Bundle flag = intent.getBundleExtra("op");
        if (flag == null)
            return;

        int op_type = flag.getInt("op");
        NotificationContent co = null;
        switch (op_type) {
            case kOP_Clean:
                synchronized (notifications) {
                    notifications.clear();
                }
                break;
            case kOP_Set:
                co=new NotificationContent();
                co.time=flag.getLong("time");
                co.icon=flag.getString("icon");
                co.title=flag.getString("title");
                co.content=flag.getString("content");
                co.sound=flag.getBoolean("sound");
                co.vibrate=flag.getBoolean("vibrate");
                co.light=flag.getBoolean("light");
                synchronized (notifications) {
                    // put replaces any entry with the same name, so scheduling again under a name
                    // moves that notification to its new time.
                    notifications.put(flag.getString("name"), co);
                }
                break;
            default:
                // An unknown op returns here without rewriting the file.
                return;
        }

        // Both cases fall through to this single write of the updated map.
        synchronized (notifications) {
            Serialize();
        }
    }

    private void DoNotification(NotificationContent content) {
        NotificationManager mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Context mContext = getApplicationContext();
        Resources resources = mContext.getResources();
        // Tapping the notification opens SiriusActivity, and auto-cancel removes it from the
        // shade.
        Intent intent = new Intent(mContext, SiriusActivity.class);
        PendingIntent mPending = PendingIntent.getActivity(mContext, 0, intent,
                0);

        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setContentIntent(mPending).setWhen(System.currentTimeMillis())
                .setAutoCancel(true).setContentTitle(content.title)
                .setContentText(content.content);

        // The icon is looked up by drawable resource name in this app's package. getIdentifier
        // returns 0 when no drawable has that name.
        int id = resources.getIdentifier(content.icon, "drawable",
                mContext.getPackageName());
        builder.setSmallIcon(id);

        if (content.sound) {
            builder.setSound(RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (content.vibrate) {
            // Pattern: wait 1000 ms, then vibrate 1000 ms.
            builder.setVibrate(new long[] { 1000, 1000 });
        }
        if(content.light) {
            // Green light, 3000 ms on and 3000 ms off.
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        Notification mNoty = builder.build();
        mManager.notify(1000 + noti_index++, mNoty);
    }

    private void Serialize() {
        // A null map is written as an empty JSON object. The write replaces the whole file, and
        // any error is printed and swallowed.
        String str = "{}";
        if (notifications != null) {
            str = JSONHelper.toJSON(notifications);
        }
        try {
            FileOutputStream outStream = openFileOutput("notification.json",
                    Context.MODE_PRIVATE);
            outStream.write(str.getBytes("utf-8"));
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private void Deserialize() {
        // A missing or unreadable file leaves str as "{}", which yields an empty map.
        String str = "{}";
        try {
            FileInputStream instream = openFileInput("notification.json");
            byte[] buffer = new byte[instream.available()];
            instream.read(buffer);
            instream.close();
            str = new String(buffer, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The new map is assigned before parsing, so a JSONException leaves it empty or holding
        // the entries added before the failure.
        notifications = new HashMap<String, NotificationContent>();
        try {
            Map<String, Object> roots = JSONHelper.parseObject(str,
                    HashMap.class);
            if (roots.size() > 0) {
                for (Map.Entry<String, Object> entry : roots.entrySet()) {
                    notifications.put(entry.getKey(),
                            JSONHelper.parseObject((JSONObject) entry.getValue(),
                                    NotificationContent.class));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it is shared by every service instance in the process and serves as the lock for
     * all access.
     */
    private static HashMap<String, NotificationContent> notifications;

    static public class NotificationContent {
        /**
         * Absolute time in epoch milliseconds. The entry's name is not stored here; it is the map
         * key.
         */
        public long time;
        public String icon;
        public String title;
        public String content;
        public boolean sound;
        public boolean vibrate;
        public boolean light;

        public void setTime(long time) {
            this.time=time;
        }
        public long getTime() {
            return time;
        }
        public void setIcon(String icon) {
            this.icon=icon;
        }
        public String getIcon() {
            return icon;
        }
        public void setTitle(String title) {
            this.title=title;
        }
        public String getTitle() {
            return title;
        }
        public void setContent(String content) {
            this.content=content;
        }
        public String getContent() {
            return content;
        }
        public void setSound(boolean sound) {
            this.sound=sound;
        }
        public boolean getSound(){
            return sound;
        }
        public void setVibrate(boolean vibrate) {
            this.vibrate=vibrate;
        }
        public boolean getVibrate(){
            return vibrate;
        }

        public void setLight(boolean light) {
            this.light=light;
        }

        public boolean getLight(){
            return light;
        }
    }
}
