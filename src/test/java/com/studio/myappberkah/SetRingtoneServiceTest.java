/*
 * Drives SetRingtoneService the way a screen would and checks only what Android shows afterwards.
 * Before each test, listen registers a local receiver that records result actions in arrival
 * order. set builds the start intent for an asset track of the FOLDER playlist and runs the
 * service's work on the test thread, then idles the main looper so that posted broadcasts arrive.
 * The success case compares the bytes behind the new default ringtone with the asset and checks
 * the media row. The failure case expects an error broadcast and no default.
 */
package com.studio.myappberkah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService as the screens start it: an asset track of Audio378097's playlist folder. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; each key is this string plus a
     * suffix, e.g. S + "ERROR".
     */
    private static final String S = "com.studio.myappberkah.SetRingtoneService.";
    private static final String FOLDER = "Audio378097/playlist_844704_495624_378097";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // An intent matches only when every one of its categories is in the filter. Adding DEFAULT
        // lets result broadcasts that carry it through, and those with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, filter);
    }

    private void set(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", new AudioItem(file, "Two tones", "", TrackType.ASSET))
                .putExtra(S + "AUDIO_FOLDER", FOLDER)
                .putExtra(S + "RINGTONE_TYPE", type);
        // Robolectric only records a started service. The intent is taken back from the shadow and
        // the service is built by hand, and calling onHandleIntent directly means the work ends
        // before set returns.
        app.startService(intent);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so got
        // stays empty until this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void assetIsCopiedAddedAsRingtoneAndMadeTheDefault() throws Exception {
        set("two_tones.mp3", RingtoneManager.TYPE_RINGTONE);

        assertEquals(S + "RINGTONE_SET", got.get(0));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        ContentResolver resolver = app.getContentResolver();
        // The URI the system now gives for the ringtone default must lead to a byte-for-byte copy
        // of the asset.
        assertArrayEquals(read(app.getAssets().open(FOLDER + "/two_tones.mp3")), read(resolver.openInputStream(ringtone)));
        try (Cursor row = resolver.query(ringtone, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Two tones", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertEquals(Environment.DIRECTORY_RINGTONES, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            // Asked for TYPE_RINGTONE, the row must be flagged as a ringtone and not as an alarm.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
        }
    }

    @Test
    public void missingAudioIsReportedAndChangesNoDefault() {
        set("no_such_track.mp3", RingtoneManager.TYPE_ALARM);

        // Null means no alarm default exists, so a failed set must leave the settings untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(S + "ERROR", got.get(0));
    }
}
