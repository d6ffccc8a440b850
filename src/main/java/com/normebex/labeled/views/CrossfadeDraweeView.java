package com.normebex.labeled.views;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.p;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.e.o;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.drawee.view.MultiDraweesHolder;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.normebex.labeled.R;

/**
 * Holds two drawee layers and crossfades to whichever one finishes loading the latest URI.
 */
public class CrossfadeDraweeView extends p {
    private MultiDraweesHolder<GenericDraweeHierarchy> holder;
    private int currentIndex;
    private CrossfadeDrawable crossfadeDrawable;
    private Uri currentUri;
    private c.a.a.a.a imageCache;

    public CrossfadeDraweeView(Context context) {
        super(context);
        init();
    }

    public CrossfadeDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CrossfadeDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        holder = new MultiDraweesHolder<>();
        imageCache = new c.a.a.a.a(getContext());

        // Exactly two layers. setImage alternates between them, so the outgoing image stays
        // visible until the incoming one is ready.
        Drawable[] layers = new Drawable[2];

        for (int i = 0; i < layers.length; i++) {
            GenericDraweeHierarchy hierarchy = createHierarchy();
            holder.add(DraweeHolder.create(hierarchy, getContext()));
            layers[i] = hierarchy.a();
        }

        crossfadeDrawable = new CrossfadeDrawable(layers);
        crossfadeDrawable.setTransitionDuration(250);
        // super is called because the view's own drawable is always the crossfade drawable.
        super.setImageDrawable(crossfadeDrawable);

        currentIndex = 0;
    }

    private GenericDraweeHierarchy createHierarchy() {
        return new GenericDraweeHierarchyBuilder(getResources())
                .a(0)
                .a(R.color.colorAccentDark, o.b.g)
                .b(R.color.colorAccentDark)
                .t();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Drawee holders must follow attach and detach, both full and temporary, or images are not
        // loaded and released correctly.
        holder.a();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        holder.b();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        holder.a();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        holder.b();
    }

    public void setImage(final Uri uri) {
        currentUri = uri;
        // Toggles between 0 and 1, so each load goes into the layer that is not currently shown.
        currentIndex = (currentIndex + 1) % 2;

        DraweeHolder<GenericDraweeHierarchy> drawee = holder.a(currentIndex);
        // The index is captured now, since currentIndex may change before the load finishes.
        final int index = currentIndex;

        BaseControllerListener<com.facebook.imagepipeline.h.e> imageListener = new BaseControllerListener<com.facebook.imagepipeline.h.e>() {
            @Override
            public void onFinalImageSet(String id, com.facebook.imagepipeline.h.e imageInfo, Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);

                // A load that finishes after a newer setImage call is ignored, so a stale image
                // never fades in.
                if (currentUri.equals(uri)) {
                    crossfadeDrawable.fadeToLayer(index);
                }
            }

            @Override
            public void b(String id, Throwable throwable) {
                super.b(id, throwable);

                // A failed load still fades to its layer, which then shows the failure image.
                if (currentUri.equals(uri)) {
                    crossfadeDrawable.fadeToLayer(index);
                }
            }
        };

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).a(true).a(imageCache).n();

        drawee.a(Fresco.a()
                .b(request)
                .a(drawee.d())
                .a(imageListener)
                .k());
    }
}
