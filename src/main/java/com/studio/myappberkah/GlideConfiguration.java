package com.studio.myappberkah;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void a(GlideBuilder builder) {
		// Decoding prefers ARGB_8888, four bytes per pixel, for full colour and alpha.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
