package com.mivorio.dev459376.app967193;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Its only setting is the preferred decode format for loaded bitmaps.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decode bitmaps in full ARGB_8888 quality
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
