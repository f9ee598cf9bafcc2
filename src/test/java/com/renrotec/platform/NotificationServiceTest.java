/*
 * Tests local notifications from the game's static calls to posted notifications. SetNotification
 * and ClearNotification send service intents carrying an "op" bundle; the tests capture those
 * intents and hand them to services built by Robolectric. The service keeps entries in
 * notification.json under the files directory, and a NotificationService.PollingThread posts each
 * one once it is due. Because posting happens on a real thread, the tests wait in real time.
 * Shared state between tests is the file, the static notifications field and any polling threads
 * still alive.
 */
package com.renrotec.platform;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renrotec.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local notifications: the game's calls, the service, notification.json and the polling thread. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest
{
    private Context context;

    @Before
    public void start()
    {
        context = RuntimeEnvironment.getApplication();
        ComboSiriusActivityTest.start();
    }

    @After
    public void stopPolling()
    {
        // Robolectric does not stop threads that a test started, so every polling thread left
        // alive is interrupted after each test.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof NotificationService.PollingThread)
                thread.interrupt();
    }

    private Intent sentIntent()
    {
        // Each call consumes one started-service intent, so successive calls return them in the
        // order they were sent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private String file() throws Exception
    {
        return new String(Files.readAllBytes(new File(context.getFilesDir(), "notification.json").toPath()),
                StandardCharsets.UTF_8);
    }

    private List<Notification> waitForNotifications(int count) throws InterruptedException
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 100 times 100 ms, 10 s in all, and returns whatever is posted even when that
        // is fewer than count, so callers assert the size.
        for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().size() < count; i++)
            Thread.sleep(100);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void setNotificationIsKeptThenPostedAfterItsDelay() throws Exception
    {
        NotificationService.SetNotification("daily", 2000, "app_icon", "Daily reward", "Come back", true, true, true);
        Intent daily = sentIntent();
        // The action is the service's class name, and the package is set to the app's own.
        assertEquals("com.renrotec.platform.NotificationService", daily.getAction());
        assertEquals(context.getPackageName(), daily.getPackage());
        Bundle op = daily.getBundleExtra("op");
        assertEquals(NotificationService.kOP_Set, op.getInt("op"));
        assertEquals("daily", op.getString("name"));

        NotificationService.SetNotification("weekly", 2000, "app_icon", "Weekly chest", "Open it", false, false, false);
        Intent weekly = sentIntent();
        // The first intent creates the service; the second only starts one. Both titles must be in
        // the file before either entry is due at 2000 ms.
        Robolectric.buildService(NotificationService.class, daily).create().startCommand(0, 1);
        Robolectric.buildService(NotificationService.class, weekly).startCommand(0, 2);
        assertTrue(file().contains("Daily reward") && file().contains("Weekly chest"));

        List<Notification> posted = waitForNotifications(2);
        assertEquals(2, posted.size());
        // Posting order is not fixed, so the daily entry is picked by its title.
        Notification first = posted.get(0).extras.getString(Notification.EXTRA_TITLE).equals("Daily reward")
                ? posted.get(0) : posted.get(1);
        assertEquals("Come back", first.extras.getString(Notification.EXTRA_TEXT));
        // The icon name "app_icon" is expected to be resolved to the drawable with that name.
        assertEquals(R.drawable.app_icon, first.getSmallIcon().getResId());
        assertNotNull(context.getPackageManager().resolveActivity(shadowOf(first.contentIntent).getSavedIntent(), 0));
        // Gives the thread time to rewrite the file after posting; "{}" means posted entries are
        // removed.
        Thread.sleep(200);
        assertEquals("{}", file());
    }

    @Test
    public void clearNotificationEmptiesTheFile() throws Exception
    {
        // A 60000 ms delay keeps the entry pending while it is cleared.
        NotificationService.SetNotification("daily", 60000, "app_icon", "Daily reward", "Come back", true, true, true);
        Robolectric.buildService(NotificationService.class, sentIntent()).create().startCommand(0, 1);
        NotificationService.ClearNotification();
        Intent clear = sentIntent();
        assertEquals(NotificationService.kOP_Clean, clear.getBundleExtra("op").getInt("op"));
        Robolectric.buildService(NotificationService.class, clear).startCommand(0, 2);
        assertEquals("{}", file());
    }

    @Test
    public void aNewProcessSchedulesThePendingEntriesOfTheFile() throws Exception
    {
        Field notifications = NotificationService.class.getDeclaredField("notifications");
        notifications.setAccessible(true);
        // Setting the static field to null makes the next service start as a fresh process would,
        // with nothing loaded yet.
        notifications.set(null, null);
        // Here time is an absolute epoch time in milliseconds, one second ahead, unlike the
        // relative delay given to SetNotification.
        Files.write(new File(context.getFilesDir(), "notification.json").toPath(),
                ("{\"daily\":{\"time\":" + (System.currentTimeMillis() + 1000) + ",\"icon\":\"app_icon\","
                        + "\"title\":\"Daily reward\",\"content\":\"Come back\",\"sound\":false,"
                        + "\"vibrate\":false,\"light\":false}}").getBytes(StandardCharsets.UTF_8));

        // Started with no op bundle; the pending entry is expected to be found in the file and
        // scheduled anyway.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        List<Notification> posted = waitForNotifications(1);
        assertEquals(1, posted.size());
        assertEquals("Daily reward", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
