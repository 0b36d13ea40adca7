// Stand-in for the InMobi SDK's strand renderer: makes a NativeStrandView of the data model's pages (a
// text view per text asset, a video wrapper per video asset); a bound view reports clicks on its
// clickable assets and each page once it is drawn on screen.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NativeStrandRenderer {
    public interface AssetClickListener {
        void onAssetClicked(NativeV2Asset asset);
    }

    public interface AssetShownListener {
        void onAssetShown(int index, NativeV2Asset asset);
    }

    private final Context context;
    private final NativeV2DataModel dataModel;
    private final AssetClickListener clickListener;
    private final AssetShownListener shownListener;
    NativeStrandVideoWrapper videoWrapper;
    private NativeStrandView boundView;
    private ViewTreeObserver.OnPreDrawListener pageWatch;

    public NativeStrandRenderer(Context context, NativeV2DataModel dataModel, AssetClickListener clickListener,
                                AssetShownListener shownListener) {
        this.context = context;
        this.dataModel = dataModel;
        this.clickListener = clickListener;
        this.shownListener = shownListener;
    }

    public NativeStrandView createView(NativeStrandView view, ViewGroup parent) {
        if (view == null) {
            view = new NativeStrandView(context);
        }
        view.removeAllViews();
        view.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        for (int i = 0; i < dataModel.getPageCount(); i++) {
            LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setPadding(16, 16, 16, 16);
            for (NativeV2Asset asset : dataModel.getPage(i).assets) {
                page.addView(assetView(asset));
            }
            view.addView(page);
        }
        return view;
    }

    private View assetView(NativeV2Asset asset) {
        if (asset.getAssetType() == NativeV2Asset.AssetType.ASSET_TYPE_VIDEO) {
            videoWrapper = new NativeStrandVideoWrapper(context, (String) asset.getValue());
            return videoWrapper;
        }
        TextView text = new TextView(context);
        text.setText(String.valueOf(asset.getValue()));
        text.setTextColor(Color.BLACK);
        text.setPadding(8, 8, 8, 8);
        if (asset.isClickable()) {
            text.setBackgroundColor(Color.rgb(0x1E, 0x6F, 0xD9));
            text.setTextColor(Color.WHITE);
        }
        return text;
    }

    public NativeStrandView createBoundView(NativeStrandView view, ViewGroup parent) {
        stopWatching();
        final NativeStrandView strand = createView(view, parent);
        for (int i = 0; i < dataModel.getPageCount(); i++) {
            ViewGroup page = (ViewGroup) strand.getChildAt(i);
            for (int j = 0; j < page.getChildCount(); j++) {
                final NativeV2Asset asset = dataModel.getPage(i).assets.get(j);
                if (asset.isClickable()) {
                    page.getChildAt(j).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickListener.onAssetClicked(asset);
                        }
                    });
                }
            }
        }
        final boolean[] shown = new boolean[dataModel.getPageCount()];
        pageWatch = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                for (int i = 0; i < shown.length; i++) {
                    View page = strand.getChildAt(i);
                    if (!shown[i] && page.isShown() && page.getGlobalVisibleRect(new Rect())) {
                        shown[i] = true;
                        shownListener.onAssetShown(i, dataModel.getPage(i));
                    }
                }
                return true;
            }
        };
        strand.getViewTreeObserver().addOnPreDrawListener(pageWatch);
        boundView = strand;
        return strand;
    }

    private void stopWatching() {
        if (boundView != null) {
            boundView.getViewTreeObserver().removeOnPreDrawListener(pageWatch);
            for (int i = 0; i < boundView.getChildCount(); i++) {
                ViewGroup page = (ViewGroup) boundView.getChildAt(i);
                for (int j = 0; j < page.getChildCount(); j++) {
                    page.getChildAt(j).setOnClickListener(null);
                }
            }
            boundView = null;
        }
    }

    public void destroy() {
        stopWatching();
    }
}
