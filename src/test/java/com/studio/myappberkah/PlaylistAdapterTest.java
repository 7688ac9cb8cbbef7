/*
 * Shows a three-track list (two remote files and an asset) through PlaylistAdapter in a
 * RecyclerView laid out at a fixed size, then reads each row's texts, state icon, click and
 * context menu. Setup builds the list with track 0 current and playing. Tests change the playlist
 * state or the registered cache map, then relayout or build a fresh menu to see the rows follow.
 * The click listener records positions, and the context-menu listener adds the screen's own item
 * under group 6, so every menu's group list starts with 6. The static cache map is cleared after
 * each test.
 */
package com.studio.myappberkah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows of a list of two remote files and an asset, in a plain activity's RecyclerView, with
 * the cache records the screens' cache service keeps in the shared map.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private final List<Integer> clicked = new ArrayList<>();
    private Playlist playlist;
    private RecyclerView recycler;

    @Before
    public void showList() {
        playlist = new Playlist.PlaylistExpander("list", "List").addTracks(
                new String[] {"http://localhost/a.mp3", "http://localhost/b.mp3", "intro.mp3"},
                new String[] {"A", "B", "Intro"}, new String[] {"First", "Second", "Third"},
                new String[] {"remote", "remote", "asset"}).build();
        // Track 0 is current and playing, so only row 0 shows a state icon.
        playlist.setCurrentIndex(0);
        playlist.state = AudioService.PlayerState.Playing;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A RecyclerView creates rows only when measured and laid out, so layOut() runs after
        // every data change.
        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(recycler);
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            public void onItemClicked(int position) {
                clicked.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            public void onCreateRowContextMenu(ContextMenu menu, int position) {
                menu.add(6, position, 0, "Track info");
            }
        }, playlist, R.layout.audio_list_row_audio378097));
        layOut();
    }

    @After
    public void forgetCache() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private void layOut() {
        // An exact 480x800 measure leaves room for all three rows, so each position has a view
        // holder.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        // Gives null for a position that has not been laid out; callers relayout after changing
        // data.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private int stateIcon(int position) {
        ImageView state = (ImageView) row(position).findViewById(R.id.row_state);
        // Returns the shown drawable's resource id, or 0 when the icon is hidden.
        return state.getVisibility() == View.VISIBLE ? shadowOf(state.getDrawable()).getCreatedFromResId() : 0;
    }

    /** The group ids of the row's context menu; every item id is the row's position. */
    private List<Integer> menuGroups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(recycler.getContext());
        // Builds the menu the row would show on a long press, running both the adapter's items and
        // the listener's.
        row(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowsShowTheTracksAndTheCurrentOnesStateAndTapsGiveThePosition() {
        assertEquals("B", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Second", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        assertEquals(R.drawable.ic_row_playing, stateIcon(0));
        // Row 1 is not current, so its icon is hidden.
        assertEquals(0, stateIcon(1));

        playlist.state = AudioService.PlayerState.Paused;
        // The adapter reads playlist.state at bind time, so it must be notified and relaid out
        // before it shows Paused.
        recycler.getAdapter().notifyDataSetChanged();
        layOut();
        assertEquals(R.drawable.ic_row_paused, stateIcon(0));

        row(2).performClick();
        // The listener receives the adapter position.
        assertEquals(Arrays.asList(2), clicked);
    }

    @Test
    public void cacheActionsFollowTheCacheRecordAndThePlayState() {
        AudioCacheMap map = new AudioCacheMap(null);
        // Only b.mp3 gets a record; a.mp3 has none, so it counts as not downloaded.
        map.setDownloaded("http://localhost/b.mp3", true);
        map.setPosition("http://localhost/b.mp3", 5000);
        AudioCacheService.registerCacheMap("audio_cache.dat", map);

        // Playing, not downloaded: download and play, download, pause, stop, reset progress.
        assertEquals(Arrays.asList(6, 11, 12, 16, 17, 18), menuGroups(0));
        // Downloaded with a saved position, not playing: play, reset progress, delete.
        assertEquals(Arrays.asList(6, 14, 18, 19), menuGroups(1));
        // An asset is not cacheable: only the screen's own items.
        assertEquals(Arrays.asList(6), menuGroups(2));

        // No relayout is needed here, because menuGroups builds a fresh menu on each call.
        map.setStatus("http://localhost/a.mp3", CacheItem.CacheStatus.DOWNLOADING);
        playlist.state = AudioService.PlayerState.Paused;
        // Downloading, paused: cancel, resume, stop, reset progress.
        assertEquals(Arrays.asList(6, 13, 15, 17, 18), menuGroups(0));
    }
}
