/*
 * Tests setting a list track as the ringtone, notification or alarm sound. The first test walks
 * the permission dialogs: it confirms each AlertDialog, fakes the system results, and then runs
 * the queued SetRingtoneService start through ServiceHost. The second drives the service directly
 * with request() intents, one of them served over HTTP from a loopback server. The third loads a
 * saved playlist and checks the toast for each refusal. Results are read back from
 * RingtoneManager's default URIs, the MediaStore row they point to, and the last broadcast.
 */
package com.cyteRel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Setting a track as a sound: the grants a new user walks through, the service's copy, refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();

    /** WRITE_SETTINGS is an app op: Settings.System.canWrite reads its mode. */
    private void setCanWrite(boolean allowed) {
        // The mode is set for this process's uid and package only.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Picks a context-menu entry: group 1 ringtone, 2 notification, 3 alarm; id the row. */
    private static void select(Audio304409 activity, int group, int index) {
        // RoboMenuItem takes the item id, so the row index travels as the id and the sound kind as
        // the group.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        // Calls the handler directly; no context menu is opened.
        activity.onContextItemSelected(item);
    }

    /** Checks the confirmation dialog's message and answers OK. */
    private static void confirm(Activity activity, int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(message), text.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's follow-up, such as the next screen or request, happen before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastBroadcast() {
        Intent last = Iterables.getLast(shadowOf(app).getBroadcastIntents());
        // Every result broadcast must carry CATEGORY_DEFAULT.
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last.getAction();
    }

    /** The stored name, folder and alarm flag of a MediaStore entry. */
    private String[] describe(Uri uri) {
        // Reads the single row at uri; IS_ALARM comes back as the string 1 or 0.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_ALARM }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2) };
        }
    }

    @Test
    public void newUserSetsTrackAsAlarmSound() throws Exception {
        // WRITE_SETTINGS starts denied and the storage rationale is set to show, so both dialogs
        // appear.
        setCanWrite(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Mounted storage keeps the no-storage refusal out of this path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio304409 activity = Robolectric.buildActivity(Audio304409.class).setup().get();

        // Alarm for row 0: the WRITE_SETTINGS confirmation, then the system screen.
        select(activity, 3, 0);
        confirm(activity, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Granted before the result arrives, so the activity sees canWrite true when it checks on
        // return.
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // The storage rationale, then the system's permission request.
        confirm(activity, R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        // The grant is in place before the callback, so any permission check made there passes.
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });

        // The copy happens only here, when the start queued by the activity is delivered.
        ServiceHost.runNext(SetRingtoneService.class);

        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The entry keeps the asset's file name, sits in the Alarms folder and is flagged as an
        // alarm.
        assertArrayEquals(new String[] { "track1.wav", Environment.DIRECTORY_ALARMS, "1" }, describe(uri));
        // The copied bytes must match the asset exactly.
        assertArrayEquals(app.getAssets().open("Audio304409/track1.wav").readAllBytes(),
                app.getContentResolver().openInputStream(uri).readAllBytes());
        assertEquals("com.cyteRel.SetRingtoneService.RINGTONE_SET", lastBroadcast());
    }

    @Test
    public void serviceCopiesRemoteFileAndReportsMissingSource() throws Exception {
        byte[] body = "tone".getBytes("UTF-8");
        // Port 0 takes a free loopback port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // The content length is sent up front, and the exchange is closed after the body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/tone.mp3";
            builder.source = AudioItem.Source.REMOTE_FILE;
            // Delivered straight to the service with no activity; the finally block stops the
            // server even if delivery throws.
            ServiceHost.run(SetRingtoneService.class, request(builder.build(), RingtoneManager.TYPE_NOTIFICATION));
        }
        finally {
            server.stop(0);
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The name comes from the URL's last path segment, and IS_ALARM is 0 for a notification.
        assertArrayEquals(new String[] { "tone.mp3", Environment.DIRECTORY_NOTIFICATIONS, "0" }, describe(uri));
        assertArrayEquals(body, app.getContentResolver().openInputStream(uri).readAllBytes());
        assertEquals("com.cyteRel.SetRingtoneService.RINGTONE_SET", lastBroadcast());

        // A missing asset leaves the default sound alone.
        AudioItem.Builder missing = new AudioItem.Builder();
        missing.url = "missing.wav";
        missing.source = AudioItem.Source.ASSET;
        ServiceHost.run(SetRingtoneService.class, request(missing.build(), RingtoneManager.TYPE_RINGTONE));
        // No default ringtone gets set when the asset cannot be opened.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("com.cyteRel.SetRingtoneService.ERROR", lastBroadcast());
    }

    private Intent request(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra("com.cyteRel.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.cyteRel.SetRingtoneService.AUDIO_FOLDER", "Audio304409")
                .putExtra("com.cyteRel.SetRingtoneService.RINGTONE_TYPE", type);
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        // A saved playlist with an asset track and a live stream, loaded by the app.
        AudioItem.Builder asset = new AudioItem.Builder();
        asset.url = "track1.wav";
        asset.source = AudioItem.Source.ASSET;
        AudioItem.Builder live = new AudioItem.Builder();
        live.url = "http://localhost/live";
        live.source = AudioItem.Source.LIVE_STREAM;
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio304409/saved";
        builder.timestamp = System.currentTimeMillis();
        builder.items = Arrays.asList(asset.build(), live.build());
        // Written with the app's own PlaylistFile writer, under the file name LOAD reads and with
        // the current time, so it loads as fresh.
        try (DataOutputStream out = new DataOutputStream(
                app.openFileOutput("Audio304409_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }
        // Storage is granted up front so the refusals below come from the checks under test, not
        // from a permission request.
        shadowOf(app).grantPermissions(STORAGE);
        Audio304409 activity = Robolectric.buildActivity(Audio304409.class).setup().get();
        // Delivers the LOAD started by setup, then idles so the activity shows both loaded rows.
        ServiceHost.runNext(Audio304409_PlaylistManager.class);
        shadowOf(Looper.getMainLooper()).idle();

        // No external storage mounted (the host's default).
        select(activity, 2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // A ringtone on a device with no phone radio.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage now mounted, a phone type of none makes the ringtone choice refuse with the
        // Wi-Fi message.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(activity, 1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // A live stream.
        select(activity, 3, 1);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // runNext returning null shows that none of the three refusals queued a SetRingtoneService
        // start.
        assertNull(ServiceHost.runNext(SetRingtoneService.class));
    }
}
