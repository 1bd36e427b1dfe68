/*
 * Eagerly created singleton that caches one SurfaceViewRenderer per peer id. getRenderer creates a
 * renderer on first request, detaches it from any parent and can give it rounded clipping. The
 * clear methods drop map entries either by renderer or all at once.
 */
package com.zalnotra.tools;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import org.tkwebrtc.SurfaceViewRenderer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Keeps one video renderer per peer id so a tile moving between layouts reuses its surface. */
public class TkVideoViewCatchUtils {
    private static final TkVideoViewCatchUtils mInstance = new TkVideoViewCatchUtils();
    private final Map<String, SurfaceViewRenderer> renderers = new HashMap<>();

    public static TkVideoViewCatchUtils getmInstance() {
        return mInstance;
    }

    public SurfaceViewRenderer getRenderer(Context context, String peerId) {
        return getRenderer(context, peerId, 0);
    }

    public SurfaceViewRenderer getRenderer(Context context, String peerId, final int radiusPx) {
        SurfaceViewRenderer renderer = renderers.get(peerId);
        if (renderer == null) {
            renderer = new SurfaceViewRenderer(context);
            renderers.put(peerId, renderer);
        }
        // A view that already has a parent cannot be added to another, so the renderer is detached
        // before being handed out.
        removeSelfFromParent(renderer);
        // A radius of 0 or less leaves any outline and clipping set by an earlier call in place.
        if (radiusPx > 0) {
            renderer.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The rounded rect is computed from the view's size each time the outline is
                    // asked for, so it follows later resizes.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
                }
            });
            renderer.setClipToOutline(true);
        }
        return renderer;
    }

    public void onClearSurfaceViewPeerid(SurfaceViewRenderer renderer) {
        Iterator<Map.Entry<String, SurfaceViewRenderer>> it = renderers.entrySet().iterator();
        while (it.hasNext()) {
            // Matches by reference and removes every peer id mapped to this renderer.
            if (it.next().getValue() == renderer) {
                it.remove();
            }
        }
    }

    public void onClearAllSurfaceViewPeerid() {
        renderers.clear();
    }

    public void removeSelfFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
