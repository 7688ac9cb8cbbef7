package com.studio.myappberkah;

final class Audio378083$16 implements StreamInfoLoader.Callback {
    final Audio378083 this$0;
    final AudioItem val$item;

    Audio378083$16(Audio378083 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        Audio378083.access$3300(this.this$0, this.val$item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. Every other code is dropped
        // silently.
        switch(errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
        }

    }
}
