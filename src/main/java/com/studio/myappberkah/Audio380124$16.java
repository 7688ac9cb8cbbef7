package com.studio.myappberkah;

final class Audio380124$16 implements StreamInfoFetcher.Listener {
	final Audio380124 audio;
	final AudioItem item;

	Audio380124$16(Audio380124 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		Audio380124.access$3300(this.audio, this.item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the response body. Any other code leaves lastBadHtml
		// unchanged.
		if((code == -3 || code == -1)) {
			this.audio.lastBadHtml = html;
		}
	}
}
