/*
 * Shows a dialog whose vertical list holds a rewarded-video row followed by eight board skins. The
 * constructor picks a skin row height from the screen density. onCreate inflates the layout,
 * attaches the adapter and, when one was passed, paints the given bitmap as the background.
 * Tapping a skin stores its number in preferences and redraws the list to mark it; half a second
 * later it gives the host board a matching BoardSkin and closes the dialog. Tapping the video row
 * shows an ad if one is ready, otherwise a toast. Closing recycles the background bitmap, so the
 * caller must not draw it afterwards.
 */
package com.elrovio.customComponents;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CmsAds;
import com.elrovio.skins.BoardSkin;
import com.elrovio.manager.AppPreferences;
import com.elrovio.manager.SoundPlayer;
import com.elrovio.manager.StringCache;
import com.lines98.line98.classicgames.chibble.chuzzle.R;

import me.grantland.widget.AutofitTextView;

public class ShopDialog extends BaseDialog implements View.OnClickListener{
    Activity activity;
    ImageView closeButton;
    RecyclerView contentList;
    /**
     * Owned by the dialog once passed in: dismiss recycles it and clears the field.
     */
    Bitmap background;
    GameBoard boardHost;
    double density = 0;
    /**
     * Pixel height that every SkinHolder forces on its root layout.
     */
    int itemHeight = 0;

    public ShopDialog(Activity activity, GameBoard host, Bitmap background){
        super(activity);
        this.activity = activity;
        // A null argument leaves the field null, so onCreate sets no background and dismiss has
        // nothing to recycle.
        if (background != null)
            this.background = background;
        this.boardHost = host;
        // Example: density 4 on a 1080-wide screen gives 35dp, or 40dp at width 1280 or more;
        // density 7 gives 60dp; density 9 or more gives 80dp.
        density = AppPreferences.getInstance(getContext()).getDensity();

        // Skin item height depends on the screen size class
        if (density < 6.0)
            itemHeight = AppPreferences.getInstance(getContext()).dpToPx(AppPreferences.getInstance(getContext()).getScreenWidth() >= 1280 ? 40 : 35, getContext());
        else if (density >= 6.0 && density < 9)
            itemHeight = AppPreferences.getInstance(getContext()).dpToPx(60, getContext());
        else
            itemHeight = AppPreferences.getInstance(getContext()).dpToPx(80, getContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_dialog_layout);

        closeButton = (ImageView)findViewById(R.id.btnClose);
        contentList = (RecyclerView)findViewById(R.id.rvContent);
        // Leaves a 5dp gap below each row.
        contentList.addItemDecoration(new SpacingDecoration(AppPreferences.getInstance(getContext()).dpToPx(5, getContext())));
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        contentList.setLayoutManager(layoutManager);
        // The adapter's item count is fixed at 9, so the list never needs to remeasure for content
        // changes.
        contentList.setHasFixedSize(true);
        // The adapter reads the stored skin when it is built, so reopening the shop marks the last
        // choice.
        final SkinAdapter adapter = new SkinAdapter(activity);
        contentList.setAdapter(adapter);

        // A recycled bitmap cannot be drawn, so the background is applied only while it is still
        // usable.
        if (background != null && !background.isRecycled())
            findViewById(R.id.rlShopRoot).setBackgroundDrawable(new BitmapDrawable(background));

        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        if (v.getId() == R.id.btnClose)
            dismiss();
    }

    @Override
    public void dismiss(){
        // The window goes away first, so the background drawable is no longer shown when its
        // bitmap is recycled.
        super.dismiss();
        if (background != null){
            if (!background.isRecycled())
                background.recycle();
            // Clearing the field makes a second dismiss, such as the skin timer firing after a
            // video tap closed the dialog, skip the recycle.
            background = null;
        }
    }

    /**
     * Position 0 is the video row; positions 1 to 8 are skins whose number equals their position.
     */
    class SkinAdapter extends RecyclerView.Adapter{
        Activity activity;
        LayoutInflater inflater;
        /**
         * Skin number shown as selected; defaults to 1 when nothing has been stored.
         */
        int selectedSkin;
        int cellHeight;
        int nameColor;
        int placeColor;
        int scoreColor;
        int currentNameColor;
        int currentPlaceColor;
        int currentScoreColor;

        public SkinAdapter(Activity activity){
            this.activity = activity;
            inflater = LayoutInflater.from(activity);
            // Each colour is a hex string from StringCache with '#' prepended; Color.parseColor
            // throws IllegalArgumentException on a malformed value, which makes this constructor
            // fail.
            nameColor = Color.parseColor("#" + StringCache.getInstance().get("leaderboardCellNameColor"));
            placeColor = Color.parseColor("#" + StringCache.getInstance().get("leaderboardCellPlaceColor"));
            scoreColor = Color.parseColor("#" + StringCache.getInstance().get("leaderboardCellScoreColor"));
            currentNameColor = Color.parseColor("#" + StringCache.getInstance().get("leaderboardCurrentUserNameColor"));
            currentPlaceColor = Color.parseColor("#" + StringCache.getInstance().get("leaderboardCurrentUserPlaceColor"));
            currentScoreColor  = Color.parseColor("#" + StringCache.getInstance().get("leaderboardCurrentUserScoreColor"));
            // Example: a 1080-pixel screen gives 1080 * 0.72 / 10 = 77.76, rounded to 78; the
            // video row then becomes 101 pixels tall.
            cellHeight = Math.round(AppPreferences.getInstance(activity).getScreenWidth() * 0.72f / 10.0f);
            selectedSkin = AppPreferences.getInstance(getContext()).getPreferences().getInt("currentselectedskin", 1);
        }

        @Override
        public int getItemViewType(int position){
            // Type 0 marks the video row and type 1 the skins; createHolder picks the holder class
            // from this value.
            return position == 0 ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position){
            bindHolder((ItemHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type){
            return createHolder(parent, type);
        }

        public ItemHolder createHolder(ViewGroup parent, int type){
            return type == 1 ? new SkinHolder(inflater.inflate(R.layout.shop_skin_item, parent, false)) : new VideoHolder(inflater.inflate(R.layout.shop_video_item, parent, false));
        }

        public void bindHolder(ItemHolder holder, final int position){
            if (position > 0){
                SkinHolder skinHolder = (SkinHolder)holder;
                // Drawable resolved by name, e.g. position 3 looks up skin_inapp_3; if the name is
                // missing getIdentifier returns 0 and the row is left without a background.
                String imageName = "skin_inapp_" + position;
                int resId = getContext().getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());
                skinHolder.contentLayout.setBackgroundResource(resId);

                // Only the row matching selectedSkin shows the selected icon.
                skinHolder.selectButton.setImageResource(selectedSkin == position ? R.drawable.selected_skin : R.drawable.select_skin);
                skinHolder.rootLayout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        CmsAds.onAction(activity, getContext().getString(R.string.cms_change_skin));
                        SoundPlayer.getInstance(getContext()).play(new int[]{R.raw.tap});

                        // Every row is rebound after this, so the previously selected row drops
                        // back to the plain icon.
                        selectedSkin = position;
                        AppPreferences.getInstance(getContext()).getPreferences().edit().putInt("currentselectedskin", selectedSkin).apply();
                        notifyDataSetChanged();
                        // Apply the skin shortly after the new selection is shown
                        new CountDownTimer(500, 100){
                            @Override
                            public void onFinish(){
                                // Without a host the choice is only saved and the dialog stays
                                // open.
                                if (boardHost != null) {
                                    BoardSkin skin = new BoardSkin(position);
                                    boardHost.setBoardSkin(skin);
                                    // Closing here also recycles the background bitmap.
                                    ShopDialog.this.dismiss();
                                }
                            }

                            @Override
                            public void onTick(long millisUntilFinished){

                            }
                        }.start();
                    }
                });
            }
            else{
                VideoHolder videoHolder = (VideoHolder)holder;
                videoHolder.rootLayout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        SoundPlayer.getInstance(getContext()).play(new int[]{R.raw.tap});

                        // The dialog closes only when an ad is actually shown; otherwise it stays
                        // open with the error toast.
                        if (CmsAds.isAdReady(activity, getContext().getString(R.string.cms_video))) {
                            CmsAds.showAd(activity, getContext().getString(R.string.cms_video));
                            dismiss();
                        }
                        else {
                            Toast.makeText(activity, getContext().getString(R.string.shopDialogWatchVideoError), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount(){
            // One video row plus skins 1 to 8.
            return 9;
        }

        /**
         * Common base so createHolder can return either row kind and bindHolder can cast by
         * position.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            public ItemHolder(View itemView){
                super(itemView);
            }
        };

        class VideoHolder extends ItemHolder{
            RelativeLayout rootLayout;
            LinearLayout contentLayout;
            AutofitTextView watchVideoText;

            public VideoHolder(View v){
                super(v);
                rootLayout = (RelativeLayout)v.findViewById(R.id.rlShopVideoHolder);
                contentLayout = (LinearLayout)v.findViewById(R.id.llShopVideoHolder);
                watchVideoText = (AutofitTextView)v.findViewById(R.id.txtWatchVideo);
                // Text is the first message, " 1 ", a line break, then the second message.
                watchVideoText.setText(getContext().getString(R.string.shopDialogWatchVideoMsg1) + " 1 " + System.getProperty("line.separator") + getContext().getString(R.string.shopDialogWatchVideoMsg2));
                watchVideoText.setTextColor(Color.parseColor("#" + StringCache.getInstance().get("leaderboardCellNameColor")));
                // Video row is 1.3 times the cell height, set on the layout params before the row
                // is attached.
                rootLayout.getLayoutParams().height = Math.round(cellHeight * 1.3f);
            }
        };

        class SkinHolder extends ItemHolder{
            RelativeLayout rootLayout;
            LinearLayout contentLayout;
            ImageView selectButton;

            public SkinHolder(View v){
                super(v);
                rootLayout = (RelativeLayout)v.findViewById(R.id.rlShopSkinHolder);
                contentLayout = (LinearLayout)v.findViewById(R.id.llShopSkinHolder);
                selectButton = (ImageView)v.findViewById(R.id.btnSelect);
                // Uses the dialog's density-based height rather than the adapter's cellHeight.
                rootLayout.getLayoutParams().height = itemHeight;
            }
        };
    }
}
