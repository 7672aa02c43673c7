/*
 * Exercises setting a track as a ringtone from Audio626618's row context menu through
 * SetRingtoneService, under Robolectric. setUp records every ringtone-set and error local
 * broadcast in outcomes, binds the audio services through AndroidHost before building the screen,
 * and runs the host once. Each test then picks a menu entry or starts the service itself, runs the
 * host again, and checks the broadcasts, the toast or the default sound.
 */
package com.mivorio.dev842139.app1073798;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** "Set as ringtone" from a row's context menu of Audio626618, through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> outcomes = new ArrayList<>();
    private AndroidHost host;
    private Audio626618 screen;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Robolectric's app ops already allow WRITE_SETTINGS (Settings.System.canWrite is true).
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // A filter may list categories an intent lacks, so intents without a category match as
        // well; this also lets outcome broadcasts that carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are kept in arrival order, so index 0 is the first outcome the
                // service reported.
                outcomes.add(intent);
            }
        }, filter);
        // The services must exist and be bindable before the activity is built, or the screen's
        // binds during setup would find nothing to connect to.
        host = new AndroidHost().audioServices();
        screen = Robolectric.buildActivity(Audio626618.class).setup().get();
        // Drains what the screen started during setup, so a later getNextStartedService sees only
        // starts caused by the test.
        host.run();
    }

    @Test
    public void setAsRingtoneMakesCopiedTrackTheDefault() throws Exception {
        // Group 1 is the ringtone entry; row 0 is the track whose bytes are compared below with
        // the tone_a.wav asset.
        select(1, 0);

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, outcomes.get(0).getAction());
        // The default ringtone must point at the copy's MediaStore row, flagged IS_RINGTONE = 1.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(sound,
                new String[] { MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
        }
        try (InputStream asset = app.getAssets().open("Audio626618/tone_a.wav");
                InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void liveStreamIsRefused() {
        // Row 3 is a live stream, which the screen refuses before starting any service.
        select(1, 3);

        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // Null because setUp's run already consumed the earlier starts.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(outcomes.isEmpty());
    }

    @Test
    public void unreadableTrackEndsInError() {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // An asset name the folder does not hold, so the service cannot read the track.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                new AudioItem("missing.wav", "Missing", "", PlayerType.ASSET));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio626618");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        app.startService(intent);
        host.run();

        assertEquals(SetRingtoneService.ACTION_ERROR, outcomes.get(0).getAction());
        assertTrue(outcomes.get(0).hasExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        // An alarm type was requested, so no alarm default may have been written on failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** The context-menu entry of the given group (1 ringtone) on the row at position. */
    private void select(int group, int position) {
        // The item id carries the row position and the group id selects the entry.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Delivers the started service intent, waits for its worker, and lets the main looper
        // deliver the outcome broadcast.
        host.run();
    }
}
