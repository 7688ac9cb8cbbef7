package com.studio.myappberkah;

final class Audio378097$16 implements PageFetcher.Callback {

    Audio378097$16(Audio378097 audio378097, AudioItem item) {
        owner = audio378097;
        this.item = item;
    }

    @Override
    public final void onPageResult(PageResult result) {
        Audio378097.access$3300(owner, item, result);
    }

    @Override
    public final void onPageError(String html, int responseCode) {
        // Only response codes -1 and -3 keep the page html in lastBadHtml. Any other error is
        // ignored.
        if ((responseCode == -1) || (responseCode == -3 )) {
            owner.lastBadHtml = html;
        }
    }

    final AudioItem item;
    final Audio378097 owner;
}
