/*
 * Shows blurred images through Fresco and crossfades between two drawee layers. Each setImage call
 * loads into the layer that isn't in front. When that load finishes or fails, and its URI is still
 * the latest one requested, the crossfade drawable brings that layer forward. The view's attach
 * and detach callbacks are forwarded to the holders so their controllers run only while the view
 * is attached.
 */
package com.normebex.labeled.views;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.drawee.view.MultiDraweeHolder;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.normebex.labeled.R;

public class CrossfadeDraweeView extends AppCompatImageView {
    private MultiDraweeHolder<GenericDraweeHierarchy> holder;
    private int currentIndex;
    private CrossfadeDrawable crossfadeDrawable;
    private Uri currentUri;
    private jp.wasabeef.fresco.processors.BlurPostprocessor blurPostprocessor;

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
        holder = new MultiDraweeHolder<>();
        blurPostprocessor = new jp.wasabeef.fresco.processors.BlurPostprocessor(getContext());

        // Two layers, each backed by its own drawee holder; they take turns as front and back.
        Drawable[] layers = new Drawable[2];

        for (int i = 0; i < layers.length; i++) {
            GenericDraweeHierarchy hierarchy = createHierarchy();
            holder.add(DraweeHolder.create(hierarchy, getContext()));
            layers[i] = hierarchy.getTopLevelDrawable();
        }

        crossfadeDrawable = new CrossfadeDrawable(layers);
        crossfadeDrawable.setDuration(250);
        super.setImageDrawable(crossfadeDrawable);

        currentIndex = 0;
    }

    private GenericDraweeHierarchy createHierarchy() {
        // Fresco's own fade is off, so the only transition is the crossfade between layers; the
        // placeholder and failure images both use the dark accent colour.
        return new GenericDraweeHierarchyBuilder(getResources())
                .setFadeDuration(0)
                .setPlaceholderImage(R.color.colorAccentDark, ScalingUtils.ScaleType.CENTER_CROP)
                .setFailureImage(R.color.colorAccentDark)
                .build();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The holders follow attach and detach, including temporary detaches, so their image loads
        // start and stop with the view.
        holder.onAttach();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        holder.onDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        holder.onAttach();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        holder.onDetach();
    }

    public void setImage(final Uri uri) {
        currentUri = uri;
        // Loads alternate between layers: 1, 0, 1 and so on.
        currentIndex = (currentIndex + 1) % 2;

        DraweeHolder<GenericDraweeHierarchy> drawee = holder.get(currentIndex);
        final int index = currentIndex;

        BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo> imageListener = new BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo, Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);

                // Only the latest request changes the visible layer. Example: setImage(A) loads
                // layer 1 and setImage(B) loads layer 0; if A finishes last, currentUri is B, so
                // layer 1 stays hidden.
                if (currentUri.equals(uri)) {
                    crossfadeDrawable.showLayer(index);
                }
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);

                // A failed load still brings its layer forward, which then shows the failure
                // colour.
                if (currentUri.equals(uri)) {
                    crossfadeDrawable.showLayer(index);
                }
            }
        };

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setAutoRotateEnabled(true).setPostprocessor(blurPostprocessor).build();

        drawee.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(drawee.getController())
                .setControllerListener(imageListener)
                .build());
    }
}
