package com.studio.myappberkah;

import android.widget.Toast;

final class Audio378083$19 implements Runnable {
    final Audio378083 this$0;

    Audio378083$19(Audio378083 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        // On failure only a long toast appears, and dialog 2 is not shown.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
