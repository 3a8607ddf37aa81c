/*
 * Checks that the Audio499135 screen's context-menu entries make a track the default ringtone,
 * notification or alarm sound, and how the screen first gets what it needs. setUp marks external
 * storage as mounted, grants write access to it and opens the screen with its list loaded. A
 * request either goes straight through, waits for the storage prompt or the write-settings screen
 * and continues from their results, or is refused with a toast and starts no service.
 * assertTrackIsDefault follows the system setting to the media entry and compares its flag and
 * bytes with the asset.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private SystemHost host;
    private Audio499135 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new SystemHost();
        shadowOf(host.app).grantPermissions(STORAGE);
        screen = Robolectric.buildActivity(Audio499135.class).setup().get();
        host.pump();
    }

    @Test
    public void eachMenuEntryMakesTheTrackThatDefault() throws Exception {
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        // Groups 1, 2 and 3 pick ringtone, notification and alarm, so settings and flags are
        // indexed by group - 1; item index 1 is the second row, tone_two.mp3.
        for (int group = 1; group <= 3; group++) {
            screen.onContextItemSelected(item(group, 1));
            host.pump();
            assertTrackIsDefault(settings[group - 1], flags[group - 1], "Audio499135/tone_two.mp3");
        }
    }

    @Test
    public void storagePromptResultContinuesTheRequest() throws Exception {
        // With storage denied, the request only asks for the permission and starts no service yet.
        shadowOf(host.app).denyPermissions(STORAGE);
        screen.onContextItemSelected(item(2, 0));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // The grant must come before the result is delivered, because the notification request for
        // row 0 is expected to continue from onRequestPermissionsResult.
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertTrackIsDefault(Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.Media.IS_NOTIFICATION,
                "Audio499135/tone_one.mp3");
    }

    @Test
    public void writeSettingsScreenResultContinuesTheRequest() throws Exception {
        // MODE_ERRORED makes the write-settings check fail, so the alarm request first shows a
        // dialog whose positive button opens the system write-settings screen for a result.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(item(3, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The mode is allowed before the result arrives, so the result handler finds the
        // permission and sets row 0 as the alarm sound.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.pump();
        assertTrackIsDefault(Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM, "Audio499135/tone_one.mp3");
    }

    @Test
    public void liveStreamAndRingtoneWithoutPhoneAreRefused() throws Exception {
        // With no phone radio, a ringtone request is refused with a toast and starts no service.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(item(1, 0));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Replaces the current playlist with a single live stream and announces it as loaded so
        // the screen shows it; an alarm request for row 0 is then refused, and the toast names the
        // alarm sound.
        Audio499135_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio499135/live", "Live")
                .addTracks(new String[]{"http://127.0.0.1:9/live"}, new String[]{"Live"}, new String[]{""},
                        new String[]{"stream"}).build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(Audio499135_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
        host.pump();
        screen.onContextItemSelected(item(3, 0));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    private void setWriteSettings(int mode) {
        // Sets the write-settings app-op for this app's uid and package, which the screen's
        // write-settings check is expected to read.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private void assertTrackIsDefault(String setting, String flag, String asset) throws Exception {
        ContentResolver resolver = host.app.getContentResolver();
        // The setting holds a content URI for the media entry; only the flag column is queried,
        // its first row must hold 1, and the bytes behind the URI must equal the asset byte for
        // byte.
        Uri uri = Uri.parse(Settings.System.getString(resolver, setting));
        Cursor cursor = resolver.query(uri, new String[]{flag}, null, null, null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        assertArrayEquals(read(host.app.getAssets().open(asset)), read(resolver.openInputStream(uri)));
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until read returns -1, then closes the stream itself, so
        // callers hand over streams they no longer need.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static RoboMenuItem item(int group, int index) {
        // The index becomes the item id, which these tests use as the row position, while the
        // group picks the kind of sound.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }
}
