package com.mivorio.dev137436.app264701;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		// Prefers ARGB_8888, four bytes per pixel, over lower-memory formats.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
