/*
 * Holds the resource ids a native ad layout uses for its title, text, call-to-action, main image,
 * media, icon, rating and ad-info views. A Builder sets these ids, starting from either a layout
 * resource id or an existing root view. Every id left unset stays -1. getBaseAssets turns each
 * positive id into a NativeAsset name in a fixed order, and getBaseAssetSerializedString joins
 * those names with commas. adInfoId is stored and exposed but never listed as an asset.
 */
package kr.evmeza.santa.ads.view;

import android.view.View;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;

import kr.evmeza.santa.utils.MotivInterface;

@MotivInterface
public class NativeViewBinder implements Serializable {
    /**
     * The layout resource to inflate. It is -1 when the binder was built from an existing root
     * view.
     */
    final int layoutId;

    final int titleId;
    final int textId;
    final int ctaId;
    final int mainId;
    final int mediaId;
    final int iconId;
    final int ratingId;
    final int adInfoId;
    /**
     * The view supplied to the root-view Builder, or null when a layout resource id was given.
     */
    final View rootLayout;

    public static final class Builder implements Serializable {
        private final int layoutId;
        private final View rootLayout;

        /**
         * -1 means not set. getBaseAssets treats any id of 0 or below as absent.
         */
        private int titleId = -1;
        private int textId = -1;
        private int ctaId = -1;
        private int mainId = -1;
        private int mediaId = -1;
        private int iconId = -1;
        private int ratingId = -1;
        private int adInfoId = -1;

        /**
         * Binds to an already created view, so layoutId is -1.
         */
        public Builder(View rootView) {
            layoutId = -1;
            rootLayout = rootView;
        }

        /**
         * Binds to a layout resource, so rootLayout is null.
         */
        public Builder(int layoutResourceId) {
            layoutId = layoutResourceId;
            rootLayout = null;
        }

        @NonNull
        public final Builder titleTextViewId(int resourceId) {
            titleId = resourceId;
            return this;
        }

        @NonNull
        public final Builder textTextViewId(int resourceId) {
            textId = resourceId;
            return this;
        }

        @NonNull
        public final Builder callToActionButtonId(int resourceId) {
            ctaId = resourceId;
            return this;
        }

        @NonNull
        public final Builder mainImageId(int resourceId) {
            mainId = resourceId;
            return this;
        }

        @NonNull
        public final Builder mediaViewId(int resourceId) {
            mediaId = resourceId;
            return this;
        }

        @NonNull
        public final Builder iconImageId(final int resourceId) {
            iconId = resourceId;
            return this;
        }

        @NonNull
        public final Builder ratingBarId(final int resourceId) {
            ratingId = resourceId;
            return this;
        }

        @NonNull
        public final Builder adInfoImageId(final int resourceId) {
            adInfoId = resourceId;
            return this;
        }

        @NonNull
        public final NativeViewBinder build() {
            return new NativeViewBinder(this);
        }
    }

    /**
     * Copies every field from the builder, so later builder calls do not change a binder already
     * built.
     */
    private NativeViewBinder(@NonNull final Builder builder) {
        layoutId = builder.layoutId;

        rootLayout = builder.rootLayout;
        titleId = builder.titleId;
        textId = builder.textId;
        ctaId = builder.ctaId;
        mainId = builder.mainId;
        mediaId = builder.mediaId;
        iconId = builder.iconId;
        ratingId = builder.ratingId;
        adInfoId = builder.adInfoId;
    }

    /**
     * Adds the NativeAsset string of each id above 0 in a fixed order. Example: only titleId and
     * ctaId set gives the strings of TITLE and CTATEXT, in that order. With nothing set the list
     * is empty.
     */
    public ArrayList<String> getBaseAssets() {
        ArrayList<String> assets = new ArrayList<>();

        if (titleId > 0) assets.add(NativeAsset.TITLE.toString());
        if (textId > 0) assets.add(NativeAsset.DESC.toString());
        if (ctaId > 0) assets.add(NativeAsset.CTATEXT.toString());
        if (mainId > 0) assets.add(NativeAsset.MAINIMAGE.toString());
        if (mediaId > 0) assets.add(NativeAsset.VIDEO.toString());
        if (iconId > 0) assets.add(NativeAsset.ICON.toString());
        if (ratingId > 0) assets.add(NativeAsset.RATING.toString());

        return assets;
    }

    /**
     * Joins the base asset names with a comma and no spaces; three assets give "a,b,c". No assets
     * give an empty string.
     */
    public String getBaseAssetSerializedString() {

        ArrayList<String> assets = getBaseAssets();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < assets.size(); i++) {

            if( i != 0 )
                sb.append(",");

            sb.append(assets.get(i));
        }

        return sb.toString();
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getTextId() {
        return textId;
    }

    public int getCtaId() {
        return ctaId;
    }

    public int getMainId() {
        return mainId;
    }

    public int getMediaId() {
        return mediaId;
    }

    public int getIconId() {
        return iconId;
    }

    public View getRootLayout() {
        return rootLayout;
    }

    public int getRatingBarId() {
        return ratingId;
    }

    public int getAdInfoId() {
        return adInfoId;
    }
}
