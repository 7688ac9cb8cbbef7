/*
 * Checks Playlist without services: building tracks from four parallel resource arrays, saving to
 * and loading from a JSON file, and the order that next() and previous() give under each play and
 * repeat mode. build() is shared with AudioServiceTest. It uses each file name as its own title
 * and leaves descriptions and types empty, so every track's type comes from its address.
 */
package com.studio.myappberkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

/**
 * The playlist rules: building from the resource arrays, the JSON file, the play order.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    static Playlist build(Context context, Playlist.PlaylistMode mode, String... files) {
        // Empty description and type arrays give empty descriptions and types inferred from each
        // file's address.
        String[] none = new String[0];
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Test/playlist_1";
        builder.playlistMode = mode;
        builder.ownerClassName = "com.studio.myappberkah.Audio378097";
        return builder.addTracks(TestArrays.context(context, files, files, none, none),
                TestArrays.FILES, TestArrays.TITLES, TestArrays.DESCRIPTIONS, TestArrays.TYPES).build();
    }

    @Test
    public void builderTurnsTheFourArraysIntoTracks() {
        // The title array is one entry short, so the feed gets an empty title, and the empty type
        // for the second file is inferred from its address.
        Context arrays = TestArrays.context(app,
                new String[] {"one.mp3", "http://localhost/two.mp3", "http://localhost:8000/stream", "http://localhost/feed.xml"},
                new String[] {"One", "Two", "Radio"},
                new String[] {"First", "", "Live"},
                new String[] {"asset", "", "SHOUTCAST", "podcast"});
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(arrays);
        builder.path = "Audio378097/playlist_844704_495624_378097";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist p = builder.addTracks(arrays, TestArrays.FILES, TestArrays.TITLES, TestArrays.DESCRIPTIONS,
                TestArrays.TYPES).build();

        assertEquals(4, p.size());
        assertEquals("Audio378097/playlist_844704_495624_378097", p.folder);
        // name is the last segment of path, while folder keeps the whole path.
        assertEquals("playlist_844704_495624_378097", p.name);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        // A new list starts with no current track.
        assertEquals(-1, p.getCurrentIndex());

        AudioItem asset = p.getItem(0);
        assertEquals("One", asset.title);
        assertEquals("First", asset.description);
        assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.hasShareableUri());
        // an untyped web address is a remote file, the one kind the cache takes
        assertEquals(TrackType.REMOTE, p.getItem(1).trackType);
        assertTrue(p.getItem(1).isCacheable() && p.getItem(1).hasShareableUri());
        assertTrue(p.getItem(2).trackType.isLiveStream() && !p.getItem(2).isCacheable());
        assertEquals("", p.getItem(3).title);
        assertEquals(TrackType.PODCAST, p.getItem(3).trackType);

        // Expandable because one track is a podcast; a list holding only an asset is not.
        assertTrue(Playlist.isExpandable(arrays, TestArrays.TYPES, TestArrays.FILES));
        // Null title and description arrays are accepted.
        Context noFeed = TestArrays.context(app, new String[] {"a.mp3"}, null, null, new String[] {"asset"});
        assertFalse(Playlist.isExpandable(noFeed, TestArrays.TYPES, TestArrays.FILES));
    }

    @Test
    public void savedFileLoadsBackTheSameList() throws Exception {
        // Untyped names without a scheme load back as assets, as the check on item 4 shows.
        Playlist p = build(app, Playlist.PlaylistMode.SHUFFLE, "a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3");
        p.setCurrentIndex(3);
        p.getItem(1).artist = "Artist";
        // The saved timestamp must fall between this moment and the read, which places it at the
        // save.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(app, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "test_playlist.json");
        Playlist copy = loader.read(app);

        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // A distinct object equal by isEqualTo, which also keeps the owner, the mode and the
        // edited artist.
        assertTrue(copy != p && copy.isEqualTo(p));
        assertEquals(p.ownerClassName, copy.ownerClassName);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, copy.playlistMode);
        assertEquals("Artist", copy.getItem(1).artist);
        assertEquals(TrackType.ASSET, copy.getItem(4).trackType);

        try {
            new Playlist.PlaylistLoader().load(app, "no_such_playlist.json");
            // A missing file surfaces as FileNotFoundException.
            fail("a missing file loads");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        Playlist p = build(app, Playlist.PlaylistMode.SHUFFLE, "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        Playlist unshuffled = build(app, Playlist.PlaylistMode.SEQUENTIAL, "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        Set<Integer> played = new HashSet<>();
        // MANUAL starts from no current track, and COMPLETION advances until -1 ends the order,
        // since repeat is off.
        for (int i = p.next(Playlist.AdvanceSource.MANUAL); i >= 0; i = p.next(Playlist.AdvanceSource.COMPLETION)) {
            assertTrue("played twice: " + i, played.add(i));
        }
        assertEquals(10, played.size());
        // Shuffling reorders the tracks but keeps the same set: isSame holds and hasSameOrder does
        // not.
        assertTrue(p.isSame(unshuffled));
        assertFalse(p.hasSameOrder(unshuffled));
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist p = build(app, Playlist.PlaylistMode.SEQUENTIAL, "a", "b", "c");
        p.setCurrentIndex(2);
        // With repeat OFF at the last track, next gives -1 and the index stays at 2.
        assertEquals(-1, p.next(Playlist.AdvanceSource.COMPLETION));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats on completion, but a manual next still goes past the end to -1.
        assertEquals(2, p.next(Playlist.AdvanceSource.COMPLETION));
        assertEquals(-1, p.next(Playlist.AdvanceSource.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0, and previous wraps from 0 back to 2.
        assertEquals(0, p.next(Playlist.AdvanceSource.COMPLETION));
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With repeat OFF at index 0, previous gives -1 and keeps the index at 0.
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());
    }
}
