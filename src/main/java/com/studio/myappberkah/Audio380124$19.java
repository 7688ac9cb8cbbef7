package com.studio.myappberkah;

import android.widget.Toast;

final class Audio380124$19 implements Runnable {
	final Audio380124 audio;

	Audio380124$19(Audio380124 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so the toast does not sit behind it.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
