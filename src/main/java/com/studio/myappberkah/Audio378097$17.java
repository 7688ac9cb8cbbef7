package com.studio.myappberkah;

final class Audio378097$17 implements TrackInfoCallback {

    Audio378097$17(Audio378097 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio378097.access$5300(owner);

        owner.trackInfoTitle = item.title;

        // A null result gives empty strings, never null, for artist, album and year. Title and
        // description always come from item.
        if ( result != null ) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear= result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear= "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio378097.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio378097.access$5500(owner);
        owner.showDialog(2);
    }

    final Audio378097 owner;
    final AudioItem item;
}
