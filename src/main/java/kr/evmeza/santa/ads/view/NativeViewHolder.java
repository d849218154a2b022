/*
 * Binds the views of a native ad layout, found by the IDs a NativeViewBinder supplies, and fills
 * them with ad content. The constructor looks up each ID that is not -1 and checks that the view
 * has the expected type. The setters then write text, rating and media into whichever views were
 * bound, and quietly skip any that are null. Images are loaded with Glide. When a
 * NativeImageControllor is set, each bitmap passes through it before display, so
 * setImageController must be called before setMain or setIconImg for it to apply.
 */
package kr.evmeza.santa.ads.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import kr.evmeza.santa.controller.NativeImageControllor;
import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.resource.Drawables;
import kr.evmeza.santa.utils.IntentUtils;
import kr.evmeza.santa.utils.VideoUtils;
import kr.evmeza.santa.vast.config.VastVideoConfig;

/**
 * Each view field stays null when its binder ID is -1, or when the constructor returned early
 * before reaching it.
 */
public class NativeViewHolder {
    View root;
    ImageView main;
    ImageView iconImg;
    public TextView cta;
    TextView title;
    TextView text;
    RatingBar ratingBar;
    NativeVideoView media;
    View adInfoView;

    private NativeImageControllor imageController;

    /**
     * Binding follows a fixed order: cta, icon, main, media, text, title, rating, ad info. On the
     * first view whose type does not match, the constructor logs the mismatch and returns, so
     * every view after it stays unbound. A null binder throws NullPointerException.
     */
    public NativeViewHolder(View view, NativeViewBinder binder){
        root = view;

        View temp;

        if(binder == null) throw new NullPointerException("NativeViewBinder is Null");

        if(binder.getCtaId() != -1){
            temp = view.findViewById(binder.getCtaId());
            if(!(temp instanceof TextView)){
                MLog.e("cta not button");
                return;
            }
            cta = (TextView) temp;
        }

        if(binder.getIconId() != -1){
            temp = view.findViewById(binder.getIconId());
            if(!(temp instanceof ImageView)){
                MLog.e("icon view is must imageView");
                return;
            }
            iconImg = (ImageView) temp;
        }

        if(binder.getMainId() != -1){
            temp = view.findViewById(binder.getMainId());
            if(!(temp instanceof ImageView)){
                MLog.e("main view is must imageView");
                return;
            }
            main = (ImageView) temp;
        }

        if(binder.getMediaId() != -1){
            temp = view.findViewById(binder.getMediaId());
            if(!(temp instanceof NativeVideoView)){
                MLog.e("main view is must NativeVideoView");
                return;
            }
            // A NativeVideoView is kept only while ExoPlayer is enabled. Otherwise media stays
            // null, and the media methods below do nothing.
            if (VideoUtils.isExoPlayerEnable()) {
                media = (NativeVideoView) temp;
            }
        }

        if (binder.getTextId() != -1){
            temp = view.findViewById(binder.getTextId());
            if(!(temp instanceof TextView)){
                MLog.e("text view is must TextView");
                return;
            }
            text = (TextView) temp;
        }

        if (binder.getTitleId() != -1){
            temp = view.findViewById(binder.getTitleId());
            if(!(temp instanceof TextView)){
                MLog.e("title is must TextView");
                return;
            }
            title = (TextView) temp;
        }

        if (binder.getRatingBarId() != -1){
            temp = view.findViewById(binder.getRatingBarId());
            if(!(temp instanceof RatingBar)){
                MLog.e("rating is must RatingBar");
                return;
            }
            ratingBar = (RatingBar) temp;
        }

        // The ad info view has no type check because setAdInfoUrl handles any View and only treats
        // an ImageView specially.
        if (binder.getAdInfoId() != -1){
            temp = view.findViewById(binder.getAdInfoId());

            adInfoView = temp;
        }
    }

    public View getRootLayout(){
        return root;
    }

    /**
     * An empty or null URL leaves the main image untouched.
     */
    public void setMain(String url){
        if(TextUtils.isEmpty(url)){
            return;
        }
        if(main != null) {
            if (imageController != null) {
                Glide.with(root.getContext()).asBitmap().load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // The controller gets the view's size at the moment the bitmap arrives. If
                        // the view has not been laid out yet, both values are 0.
                        resource = imageController.mainImageDisplay(resource, main.getWidth(), main.getHeight());
                        main.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
            } else {
                Glide.with(root.getContext()).load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(main);
            }
        }
    }

    public void setMedia(Object object){
        if(media != null){
            // The object must be a VastVideoConfig, or the cast throws ClassCastException.
            media.setVastConfig((VastVideoConfig) object);
        }
    }

    /**
     * Unlike setMain, this method does not check for an empty URL before handing it to Glide.
     */
    public void setIconImg(String url){
        if(iconImg != null){
            if (imageController != null) {
                Glide.with(root.getContext()).asBitmap().load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                resource = imageController.iconImageDisplay(resource, iconImg.getWidth(), iconImg.getHeight());
                                iconImg.setImageBitmap(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            } else {
                Glide.with(root.getContext()).load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(iconImg);
            }
        }
    }

    public void setTitle(String text){
        if(title != null){
            title.setText(text);
        }
    }

    public void setText(String text){
        if(this.text != null){
            this.text.setText(text);
        }
    }

    public void setCta(String cta){
        if(this.cta != null){
            this.cta.setVisibility(View.VISIBLE);
            this.cta.setText(cta);
            // Marking the CTA non-clickable means the view does not consume taps itself.
            this.cta.setClickable(false);
        }
    }

    public void setRating(float value){
        if(ratingBar != null){
            ratingBar.setRating(value);
        }
    }

    /**
     * An empty url hides the view. A non-empty url shows it and makes a tap open that url through
     * IntentUtils.clickLink.
     */
    public void setAdInfoUrl(final String url, String imgUrl){
        if (adInfoView == null){
            return;
        }

        if(TextUtils.isEmpty(url)) {
            adInfoView.setVisibility(View.GONE);
            return;
        }

        if(adInfoView instanceof ImageView) {
            ImageView img  = (ImageView) adInfoView;
            // An icon is loaded only when the ImageView has no drawable yet, so an image from the
            // layout or from an earlier call is kept. With no imgUrl, the built-in privacy icon is
            // used.
            if (img.getDrawable() == null){
                if(TextUtils.isEmpty(imgUrl)) {
                    img.setImageDrawable(Drawables.PRIVACY_INFORMATION_ICON.createDrawable(root.getContext()));
                } else {
                    Glide.with(root.getContext()).load(imgUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(img);
                }
            }
        }

        adInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.clickLink(v.getContext(), url);
            }
        });

        adInfoView.setVisibility(View.VISIBLE);
    }

    public void setImageController(NativeImageControllor imageController) {
        this.imageController = imageController;
    }

    public void onMediaResume(){
        if(media != null){
            media.onResume();
        }
    }

    public void onMediaPause(){
        if(media != null){
            media.onPause();
        }
    }

    public void onMediaDestroy(){
        if(media != null){
            media.onPause();
        }
    }

    public void setMediaGone(){
        if(media != null){
            media.setVisibility(View.GONE);
        }
    }

    public void setMainGone() {
        if(main != null) {
            main.setVisibility(View.GONE);
        }
    }
}
