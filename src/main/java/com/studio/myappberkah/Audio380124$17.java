package com.studio.myappberkah;

final class Audio380124$17 implements TrackTagsListener {
	final Audio380124 audio;
	final AudioItem item;

	Audio380124$17(Audio380124 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackTags(TrackTags tags) {
		// Dialog 3 is closed before dialog 2 is shown, so the two never appear together.
		this.audio.removeDialog(3);
		Audio380124.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		if(tags != null) {
			this.audio.trackInfoArtist = tags.artist;
			this.audio.trackInfoAlbum = tags.album;
			this.audio.trackInfoYear = tags.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio380124.access$5100(this.audio);
		// Set before showDialog(2), so the dialog sees the track info as loaded.
		this.audio.trackInfoLoaded = true;
		Audio380124.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
