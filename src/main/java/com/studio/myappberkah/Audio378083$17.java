package com.studio.myappberkah;

final class Audio378083$17 implements TrackTagsCallback {
    final Audio378083 this$0;
    final AudioItem val$item;

    Audio378083$17(Audio378083 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTagsLoaded(TrackTags tags) {
        // Dialog 3 is removed first. Dialog 2 is shown only after every trackInfo field and
        // showingTrackInfo are set.
        this.this$0.removeDialog(3);
        Audio378083.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (tags != null) {
            this.this$0.trackInfoArtist = tags.artist;
            this.this$0.trackInfoAlbum = tags.album;
            this.this$0.trackInfoYear = tags.year;
        } else {
            // Missing tags become empty strings, never null. Title and description always come
            // from the item.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio378083.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio378083.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
