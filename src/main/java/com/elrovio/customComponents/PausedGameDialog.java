/*
 * Pause overlay that fills the window with the bitmap handed in, offers resume, restart and sound
 * buttons, and may show one native ad card. The hosting Activity is cast to PauseListener and gets
 * the resume or restart call just before the dialog closes. onCreate binds the buttons, then
 * initNativeViews finds and styles the ad views. Only after that does the "nativesPause" value
 * from StringCache choose showNativeAd or hideNativeAd, since both use those views. dismiss
 * recycles the bitmap, so the dialog owns it from construction on.
 */
package com.elrovio.customComponents;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.kovacnicaCmsLibrary.CmsAds;
import com.kovacnicaCmsLibrary.data.ads.NativeAd;
import com.elrovio.manager.AppPreferences;
import com.elrovio.manager.StringCache;
import com.lines98.line98.classicgames.chibble.chuzzle.R;

import java.util.ArrayList;

public class PausedGameDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Null when no bitmap was given; recycled and nulled on dismiss, so the caller must not draw
     * it afterwards.
     */
    Bitmap background;
    ImageView restartButton;
    ImageView resumeButton;
    ImageView soundButton;
    RelativeLayout nativeAdsHolder;
    ImageView nativeAdImage;
    TextView nativeAdTitle;
    TextView nativeAdButtonTitle;
    LinearLayout mustViewTextHolder;
    RelativeLayout nativeItemRoot;
    RelativeLayout mustViewHolder;
    RelativeLayout nativeItemHolder;
    ProgressBar loadingProgress;
    Activity activity;
    /**
     * Calls the host receives from the resume and restart buttons; each is followed by dismiss.
     */
    public interface PauseListener{
        public void onResumeGame();
        public void onRestartGame();
    }
    PauseListener listener;
    /**
     * Set true once showNativeAd has bound and reported an ad, and false again whenever
     * hideNativeAd runs.
     */
    boolean nativeAdShown = false;
    ArrayList<NativeAd> nativeAds;
    public PausedGameDialog(Activity activity, Bitmap bmp, ArrayList<NativeAd> nativeAds){
        super(activity);
        this.activity = activity;
        if(bmp!=null)
        this.background = bmp;
        // The Activity must implement PauseListener, or this cast throws ClassCastException and
        // the dialog is never built.
        listener = (PauseListener) activity;
        this.nativeAds = nativeAds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paused_game_dialog_layout);
        // The pause overlay fills the whole window.
        getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // A null or recycled bitmap can't be drawn, so the layout's own background stays in that
        // case.
        if (background != null && !background.isRecycled())
            findViewById(R.id.rlDialogRoot).setBackgroundDrawable(new BitmapDrawable(background));
        nativeAdsHolder = (RelativeLayout)findViewById(R.id.rlNativeAdsHolder);

        restartButton = (ImageView)findViewById(R.id.btnRestart);
        restartButton.setOnClickListener(this);

        resumeButton = (ImageView)findViewById(R.id.btnResume);
        resumeButton.setOnClickListener(this);

        soundButton = (ImageView)findViewById(R.id.btnSound);
        soundButton.setOnClickListener(this);
        // Sound counts as on when the "sound" preference was never written.
        soundButton.setImageResource(AppPreferences.getInstance(getContext()).getPreferences()
                .getBoolean("sound", true) ? R.drawable.sound_on : R.drawable.sound_off);
        initNativeViews();

        // Any value other than YES, in any letter case, hides the ad card.
        if(StringCache.getInstance().get("nativesPause").equalsIgnoreCase("YES"))
            showNativeAd();
        else
            hideNativeAd();
    }

    private void initNativeViews(){
        nativeAdImage = (ImageView)findViewById(R.id.imgNativeAd);
        nativeAdButtonTitle = (TextView)findViewById(R.id.txtNativeAdButtonTitle);
        nativeAdTitle = (TextView)findViewById(R.id.txtNativeAdTitle);
        mustViewTextHolder = (LinearLayout)findViewById(R.id.llMustViewAdTextHolder);
        nativeItemRoot = (RelativeLayout)findViewById(R.id.rlNativeItemRoot);
        mustViewHolder = (RelativeLayout)findViewById(R.id.rlMustViewHolder);
        loadingProgress = (ProgressBar)findViewById(R.id.pgLoading);
        nativeItemHolder = (RelativeLayout)findViewById(R.id.rlNativeItemHolder);
        // StringCache holds these colours as hex digits without the '#'. A value parseColor can't
        // read makes it throw IllegalArgumentException.
        nativeAdTitle.setTextColor(Color.parseColor("#" + StringCache.getInstance().get("nativesPauseTitleColor")));
        nativeItemRoot.setBackgroundColor(Color.parseColor("#" + StringCache.getInstance().get("nativesPauseBgdColor")));
        AppPreferences.styleButton(nativeAdButtonTitle, "nativesPauseCtaTextColor", "nativesPauseCtaBgdColor",
                "nativesPauseCtaStroke", "nativesPauseCtaStrokeColor", "nativesPauseCtaRadius", 5, 3);

        // Native ad width is derived from the screen size
        int width = (Math.round(AppPreferences.getInstance(getContext()).getScreenWidth() * 0.2975f));
        // Overall this is about 0.317 of the screen width: a 1080 px screen gives round(321.3) =
        // 321, then round(342.4) = 342 px.
        width = Math.round(width * 3.2f / 3.0f);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centres the ad card in its holder.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        nativeItemRoot.setLayoutParams(lp);


    }

    public boolean isNativeShown(){
        return  nativeAdShown;
    }
    /**
     * Asks CmsAds for one ad for the placement named in R.string.cms_native. When no ad comes
     * back, or it has no image URL, the card is hidden instead. Otherwise the card shows a spinner
     * until the image arrives, and then the image holder takes the spinner's place.
     */
    public void showNativeAd(){
        NativeAd ad = CmsAds.getNativeAd(activity, activity.getString(R.string.cms_native));
        if(ad!=null && ad.getImageUrl()!=null) {
            nativeItemRoot.setVisibility(View.VISIBLE);
            nativeAdTitle.setText(AppPreferences.formatTitle(ad.getTitle()));
            nativeAdButtonTitle.setText(ad.getCallToAction());
            nativeItemHolder.setVisibility(View.INVISIBLE);
            loadingProgress.setVisibility(View.VISIBLE);
            Log.d("Tagic","Link: " + ad.getImageUrl());
            ImageLoader.getInstance().displayImage(ad.getImageUrl(), nativeAdImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    loadingProgress.setVisibility(View.VISIBLE);
                    nativeItemHolder.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // A failed image load hides the whole card rather than leaving the spinner
                    // showing.
                    hideNativeAd();
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if(loadingProgress!=null && nativeItemRoot!=null) {
                        loadingProgress.setVisibility(View.INVISIBLE);
                        nativeItemHolder.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });

            // Only the image, title and call-to-action respond to taps; the root is passed as the
            // container the ad is registered on.
            ArrayList<View> clickables = new ArrayList<>();
            clickables.add(nativeAdImage);
            clickables.add(nativeAdTitle);
            clickables.add(nativeAdButtonTitle);
            ad.registerViews(activity, nativeItemRoot, clickables);

            mustViewTextHolder.setVisibility(View.GONE);
            View v = ad.getAdChoicesView(activity);
            // Clears any earlier ad-choices view so repeated calls don't stack them. The text
            // beside it is shown only when the ad supplies such a view.
            if(mustViewHolder!=null && mustViewHolder.getChildCount() > 0) mustViewHolder.removeAllViews();
            if(v!=null) {
                mustViewHolder.addView(v);
                mustViewTextHolder.setVisibility(View.VISIBLE);
            }
            // The impression is reported as soon as the card is bound, without waiting for the
            // image callback.
            CmsAds.reportNativeShown(activity, ad.getAdId());
            nativeAdShown = true;
        }else{
            hideNativeAd();
        }
    }

    public void hideNativeAd(){
        // GONE removes the card from the layout, so it takes no space.
        nativeItemRoot.setVisibility(View.GONE);
        nativeAdShown = false;
    }

    /**
     * The bitmap is recycled after super.dismiss, once the window no longer draws it. Nulling it
     * makes a second dismiss skip the recycle.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if(background!=null) {
            if(!background.isRecycled())background.recycle();
            background = null;
        }
    }

    /**
     * Resume and restart notify the host and close the dialog. The sound button flips the setting
     * through AppPreferences and leaves the dialog open.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnResume:
                if(listener!=null) listener.onResumeGame();
                dismiss();
                break;
            case R.id.btnRestart:
                if(listener!=null) listener.onRestartGame();
                dismiss();
                break;
            case R.id.btnSound:
                AppPreferences.toggleSound(getContext(), soundButton );
                break;



        }
    }
}
