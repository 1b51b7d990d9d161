package com.mivorio.dev531164.app555919;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	// Allows Glide to use more memory.
	@Override
	public final void a(GlideBuilder builder) {
		// Chooses 32-bit ARGB decoding for better image quality at the cost of memory.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
