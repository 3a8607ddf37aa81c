/*
 * Drives both audio screens under Robolectric through helpers that share one pattern. open builds
 * an activity through setup and pumps the host so the playlist is in place before any row is read.
 * row fetches a laid-out row through the layout manager. playAnything makes every
 * ShadowMediaPlayer data source report media info so a tapped track can start. Dialogs are fetched
 * with ShadowDialog.getLatestDialog, so each helper that opens one relies on it being the newest.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two audio screens: opening, a tap, a long press, Up and recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private SystemHost host;

    @Before
    public void setUp() throws Exception {
        host = new SystemHost();
    }

    private <A extends Activity> ActivityController<A> open(Class<A> cls) throws Exception {
        // setup runs create, start, postCreate, resume and visible; pumping afterwards lets the
        // manager finish so rows exist.
        ActivityController<A> controller = Robolectric.buildActivity(cls).setup();
        host.pump();
        return controller;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewByPosition returns null for a position that is not laid out, so callers ask only
        // for rows on screen.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    // Long-presses a row and returns the context menu, which the window shows as a dialog.
    private static AlertDialog longPress(Activity activity, int position) {
        assertTrue(row(activity, position).performLongClick());
        // The cast fails if the newest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Chooses "Track info" in a row's context menu and returns the dialog that follows.
    private static Dialog trackInfo(Activity activity, int position) {
        shadowOf(longPress(activity, position)).clickOnItem(0);
        // Idling the main looper runs what the menu click posted, so the track info dialog exists
        // before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void playAnything() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A 5000 ms duration with no preparation delay, for any source, so a prepared
                // player is ready at once.
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
    }

    @Test
    public void screensOpenWithTitleListAndIdleControls() throws Exception {
        // Each entry holds the class simple name, the expected toolbar title and the expected row
        // count; the class is loaded from this test's own package.
        String[][] screens = {{"Audio499135", "Audio 499135", "5"}, {"Audio499136", "Audio 499136", "2"}};
        for (String[] screen : screens) {
            Activity activity = open(Class.forName(getClass().getPackage().getName() + "." + screen[0])
                    .asSubclass(Activity.class)).get();
            View root = activity.getWindow().getDecorView();
            assertEquals(screen[1], ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            assertEquals(Integer.parseInt(screen[2]), list.getAdapter().getItemCount());
            assertEquals("Tone One", text(row(activity, 0), R.id.title));
            assertEquals("A short test tone", text(row(activity, 0), R.id.description));
            // Before anything plays, the player controls show "No track" and 0:00 for both times.
            assertEquals("No track", text(root, R.id.track_title));
            assertEquals("0:00", text(root, R.id.time_current));
            assertEquals("0:00", text(root, R.id.time_total));
        }
    }

    @Test
    public void leavingBeforeThePlayerConnectsUnbindsAndComingBackBindsAgain() {
        // create and start without setup or pump, so the player has not connected when stop runs;
        // no bound connection may remain, and starting again must bind two anew.
        ActivityController<Audio499135> controller = Robolectric.buildActivity(Audio499135.class).create().start();
        controller.stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        controller.start();
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void tapOnRowPlaysThatTrack() throws Exception {
        playAnything();
        Audio499136 activity = open(Audio499136.class).get();
        // Row 1 of Audio499136 is Tone Two; both the service's current item and the screen's track
        // title must follow the tap.
        assertTrue(row(activity, 1).performClick());
        host.pump();
        assertEquals("Tone Two", host.service(AudioService.class).getCurrentItem().title);
        assertEquals("Tone Two", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void longPressShowsTrackContextMenu() throws Exception {
        Audio499135 activity = open(Audio499135.class).get();
        AlertDialog menu = longPress(activity, 1);
        assertEquals("Tone Two", shadowOf(menu).getTitle().toString());
        String[] titles = {"Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"};
        ListView items = menu.getListView();
        // Five entries in this exact order; trackInfo relies on Track info being entry 0.
        assertEquals(titles.length, items.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        // The chosen entry reaches onContextItemSelected: track info opens for that row.
        Dialog info = trackInfo(activity, 1);
        assertTrue(info.isShowing());
        assertEquals("Tone Two", text(info.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void upLeadsFromAudio499136ToAudio499135() throws Exception {
        Audio499135 home = open(Audio499135.class).get();
        assertNull(((Toolbar) home.findViewById(R.id.toolbar)).getNavigationIcon());
        Audio499136 second = open(Audio499136.class).get();
        Toolbar toolbar = (Toolbar) second.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation (Up) button is the toolbar's only direct ImageButton here.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Up is expected to start Audio499135 explicitly and finish the second screen.
        Intent up = shadowOf(second).getNextStartedActivity();
        assertEquals(Audio499135.class.getName(), up.getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    @Test
    public void recreationKeepsStatusTextRefreshStateAndTrackInfo() throws Exception {
        playAnything();
        ActivityController<Audio499135> controller = open(Audio499135.class);
        // Plays row 1 but opens track info for row 0, so after recreation the status text and the
        // dialog must show different tracks, which tells them apart.
        row(controller.get(), 1).performClick();
        host.pump();
        trackInfo(controller.get(), 0);
        controller.recreate();
        host.pump();
        Audio499135 activity = controller.get();
        assertEquals("Tone Two", text(activity.getWindow().getDecorView(), R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone One", text(info.getWindow().getDecorView(), R.id.title_text));

        // A refresh still running in the manager when the screen turns keeps its spinner.
        assertTrue(activity.onOptionsItemSelected(menuItem(activity, R.id.refresh)));
        assertTrue(menuItem(activity, R.id.refresh).isActionViewExpanded());
        // The manager's worker has begun the expansion (SystemHost would run it only on pump).
        host.app.getSharedPreferences("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.Audio499135.PlaylistManager",
                0).edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        controller.recreate();
        // The main looper is idled instead of pumping the host, so the expansion stays unfinished
        // and the spinner state can come only from the stored status.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menuItem(controller.get(), R.id.refresh).isActionViewExpanded());
    }
}
