package com.studio.myappberkah;

final class Audio378083$18 implements Runnable {
    final Audio378083 this$0;
    final AudioItem val$item;

    Audio378083$18(Audio378083 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Fallback without tags: artist, album, year and shoutcast are cleared. Unlike the tag
        // callback, access$5500 runs before the fields are set.
        this.this$0.removeDialog(3);
        Audio378083.access$5300(this.this$0);
        Audio378083.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio378083.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
