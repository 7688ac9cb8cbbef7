package com.studio.myappberkah;

final class Audio378097$18 implements Runnable {

    Audio378097$18(Audio378097 audio378097, AudioItem item) {
        owner = audio378097;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as a null result in Audio378097$17. Here, though, access$5500 runs before
        // the fields are filled in and before showingTrackInfo is set.
        owner.removeDialog(3);
        Audio378097.access$5300(owner);
        Audio378097.access$5500(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast ="";
        owner.trackInfoDescription = item.description;

        Audio378097.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio378097 owner;
}
