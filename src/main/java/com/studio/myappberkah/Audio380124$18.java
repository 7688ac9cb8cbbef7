package com.studio.myappberkah;

final class Audio380124$18 implements Runnable {
	final Audio380124 audio;
	final AudioItem item;

	Audio380124$18(Audio380124 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio380124.access$5300(this.audio);
		Audio380124.access$5500(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio380124.access$5100(this.audio);
		this.audio.trackInfoLoaded = true;
		this.audio.showDialog(2);
	}
}
