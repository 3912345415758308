/*
 * Glide module whose applyOptions makes Glide prefer full ARGB_8888 bitmap decoding.
 * registerComponents is empty, so Glide's default components are kept.
 */
package com.mivorio.dev459376.app967193;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode bitmaps in full ARGB_8888 quality
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
