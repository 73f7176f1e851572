/*
 * Runs the end-of-game screen. It shows the score passed in the "gamescore" extra and stores it as
 * the new best when it beats the saved one. It then orders the finish ad, the high-score badge
 * animation and the rater dialog around each other. For the leaderboard, connectivity broadcasts
 * create the IdentityManager and start registration, and its callbacks (onRegistered,
 * onUsernameChanged, onRanked) lead to submitScore and fill in the name and place texts, with
 * pendingUserName carrying a typed name across registration. Ad callbacks fill the banner and
 * native holders, and onStop and onDestroy cancel the pending submission, release the shared
 * background bitmap and detach the receiver and name listener.
 */
package com.elrovio;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RotateDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alrario.IdentityManager;
import com.alrario.IdentityManager.IdentityListener;
import com.alrario.model.ScoreEntry;
import com.kovacnicaCmsLibrary.CmsActivity;
import com.kovacnicaCmsLibrary.CmsAds;
import com.kovacnicaCmsLibrary.network.NetworkChecker;
import com.kovacnicaCmsLibrary.data.ads.NativeAd;
import com.elrovio.manager.AppPreferences;
import com.elrovio.manager.LoadingManager;
import com.elrovio.manager.SoundPlayer;
import com.elrovio.manager.StringCache;
import com.elrovio.customComponents.AdListener;
import com.elrovio.customComponents.NameDialog;
import com.elrovio.customComponents.RaterDialog;
import com.lines98.line98.classicgames.chibble.chuzzle.R;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

/**
 * The activity is its own click, identity and ad listener, so every callback below reads and
 * writes the fields of this one instance.
 */
public class GameCompletedActivity extends CmsActivity implements View.OnClickListener,
		IdentityListener, AdListener {

	/**
	 * Its visibility also acts as a state flag: VISIBLE means a rank is still awaited, and the
	 * connectivity receiver registers again while it is shown.
	 */
	ProgressBar leaderboardProgress;
	NameDialog nameDialog;
	RelativeLayout scoreHolder;
	RelativeLayout adHolder;
	RelativeLayout nativeAdsHolder;
	RelativeLayout scoreRankHolder;
	RelativeLayout titleHolder;
	View firstEmpty;
	View secondEmpty;
	ImageView newGameButton;
	ImageView highScoreImage;
	ImageView userNameBackground;
	AutofitTextView userNameText;
	AutofitTextView placeText;
	AutofitTextView scoreText;
	IdentityManager identityManager;
	/**
	 * Holds the delayed submission created in submitScore; onStop cancels it when the screen
	 * finishes.
	 */
	CountDownTimer submitTimer;
	/**
	 * Read from the intent with a default of 0; a score of 0 or less skips the high-score path
	 * entirely.
	 */
	int score;
	int scoreColor;
	int userNameColor;
	int placeColor;
	int loaderColor;

	/**
	 * Set in onStop once the screen is finishing; the delayed submission checks it so it does
	 * nothing after the screen has gone.
	 */
	boolean finishing = false;
	/**
	 * True only when onCreate found this score above the stored best; it picks an immediate or
	 * delayed submission and decides whether onAdClosed plays the badge animation.
	 */
	boolean newHighScore = false;

	/**
	 * An empty string means no typed name is waiting for registration to finish.
	 */
	String pendingUserName = "";

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isNetworkConnected()) {
				if (UIApplication.debugMode) {
					Toast.makeText(context, "Connected", Toast.LENGTH_SHORT)
							.show();
				}
				// The manager is created lazily on the first connected broadcast, so until then it
				// is null: onNameEntered shows an error toast and onRanked ignores results.
				if (identityManager == null) {
					identityManager = new IdentityManager(
							GameCompletedActivity.this);
					identityManager.setListener(GameCompletedActivity.this);
				}
				// Registration runs only when no user name is known yet or a rank is still awaited
				// (spinner visible), so a reconnect in any other state does nothing.
				if (identityManager.getUserName().equalsIgnoreCase("")
						|| (leaderboardProgress != null && leaderboardProgress
								.getVisibility() == View.VISIBLE)) {
					identityManager.register(getString(R.string.identityId),
							new String[0]);

				}
			} else {
				if (UIApplication.debugMode) {
					Toast.makeText(context, "Disconected", Toast.LENGTH_SHORT)
							.show();
				}
			}

		}
	};

	/**
	 * Scans every network rather than just the default one and returns true on the first that
	 * reports CONNECTED.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// API 21 and later use getAllNetworks; older releases fall back to getAllNetworkInfo,
		// whose manager and array are null-checked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			for (Network activeNetworkInfo : connMgr.getAllNetworks()) {
				// A network that has just gone away has no info any more.
				NetworkInfo networkInfo = connMgr.getNetworkInfo(activeNetworkInfo);
				if (networkInfo != null && networkInfo.getState()
						.equals(NetworkInfo.State.CONNECTED)) {
					return true;
				}
			}
		} else {
			if (connMgr != null) {
				NetworkInfo[] netInfoArray = connMgr.getAllNetworkInfo();
				if (netInfoArray != null) {
					for (NetworkInfo netInfo : netInfoArray) {
						if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
							Log.d("Network", "NETWORKNAME: "
									+ netInfo.getTypeName());
							return true;
						}
					}
				}
			}
		}
		// Reached when no network is connected, including when the list is empty.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_completed);

		// Registered before the rest of setup and unregistered in onDestroy, so broadcasts can
		// arrive at any time while the screen exists.
		IntentFilter intentFilters = new IntentFilter();
		intentFilters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, intentFilters);

		SoundPlayer.getInstance(this).play(new int[] { R.raw.the_end });

		// Registers this screen as the name listener, so a name typed in the leaderboard's dialog
		// also reaches onNameEntered here, until this screen is destroyed.
		LeaderBoardActivity.nameListener = GameCompletedActivity.this;
		score = getIntent().getIntExtra("gamescore", 0);
		adHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);
		scoreHolder = (RelativeLayout) findViewById(R.id.rlScoreHolder);
		firstEmpty = findViewById(R.id.firstEmpty);
		secondEmpty = findViewById(R.id.secondEmpty);
		titleHolder = (RelativeLayout) findViewById(R.id.rlTitleHolder);
		scoreRankHolder = (RelativeLayout) findViewById(R.id.rlScoreRankHolder);
		nativeAdsHolder = (RelativeLayout) findViewById(R.id.rlNativeAdsHolder);
		leaderboardProgress = (ProgressBar) findViewById(R.id.pbLodingLeaderboard);
		newGameButton = (ImageView) findViewById(R.id.btnNewGame);
		newGameButton.setOnClickListener(this);
		userNameText = (AutofitTextView) findViewById(R.id.txtUserName);
		placeText = (AutofitTextView) findViewById(R.id.txtPlace);
		scoreText = (AutofitTextView) findViewById(R.id.txtScore);
		userNameBackground = (ImageView) findViewById(R.id.imgUserNameRankBgd);
		highScoreImage = (ImageView) findViewById(R.id.imgHighScore);
		// The badge starts fully transparent and only animateHighScore fades it in, so without a
		// new best it stays invisible.
		highScoreImage.setAlpha(0f);

		// onStop recycles this shared bitmap when a screen of this class finishes, so the recycled
		// check keeps a stale bitmap from being drawn.
		if (UIApplication.backgroundBitmap != null
				&& !UIApplication.backgroundBitmap.isRecycled()) {
			findViewById(R.id.rlGameCompletedRoot)
					.setBackgroundDrawable(
							new BitmapDrawable(UIApplication.backgroundBitmap));
		}

		scoreText.setText(score + "");

		// Each colour is "#" plus a hex string from StringCache; a missing or malformed value
		// makes Color.parseColor throw IllegalArgumentException and onCreate stops there.
		scoreColor = Color.parseColor("#"
				+ StringCache.getInstance().get("finishScoreColor"));
		userNameColor = Color.parseColor("#"
				+ StringCache.getInstance().get("finishUserNameColor"));
		placeColor = Color.parseColor("#"
				+ StringCache.getInstance().get("finishPlaceColor"));
		loaderColor = Color.parseColor("#"
				+ StringCache.getInstance().get("finishLoaderColor"));

		// The cast relies on the layout giving the spinner a RotateDrawable; SRC_IN tints its
		// opaque pixels with loaderColor.
		RotateDrawable drawable = (RotateDrawable) leaderboardProgress
				.getIndeterminateDrawable();
		drawable.setColorFilter(loaderColor, PorterDuff.Mode.SRC_IN);

		scoreText.setTextColor(scoreColor);
		placeText.setTextColor(placeColor);
		userNameText.setTextColor(userNameColor);

		// Tapping the name and rank background goes through onClick to openLeaderboard.
		userNameBackground.setOnClickListener(this);

		// with a finish ad, the rater dialog waits until the ad is closed
		if (!CmsAds.hasAd(this, getString(R.string.cms_finish))) {
			showRaterDialog();
		}

		// Example: with a stored best of 120, a score of 150 sets newHighScore and stores 150, and
		// a score of 100 only shows the finish ad. With a finish ad, the new-best animation waits
		// for onAdClosed.
		if (score > 0) {
			// The "userhoghscore" key must match the one read in submitScore, or the two disagree
			// about the best score.
			if (score > AppPreferences.getInstance(this).getPreferences()
					.getInt("userhoghscore", 0)) {
				newHighScore = true;
				AppPreferences.getInstance(this).getPreferences().edit()
						.putInt("userhoghscore", score).apply();
				if (!CmsAds.hasAd(this, getString(R.string.cms_finish))) {
					// Posting defers the animation until after the first layout pass, when the
					// holder and badge have real sizes and positions.
					scoreHolder.post(new Runnable() {
						@Override
						public void run() {
							animateHighScore();
						}
					});
				} else {
					CmsAds.showAd(this, getString(R.string.cms_finish));
				}
			} else {
				CmsAds.showAd(this, getString(R.string.cms_finish));
			}
		} else {
			CmsAds.showAd(this, getString(R.string.cms_finish));
		}

		// A stored "registeruser" means a leaderboard name exists, so the spinner waits for
		// onRanked. Otherwise the screen shows a guest name and "????" as the place.
		if (AppPreferences.getInstance(this).getPreferences()
				.getString("registeruser", null) != null) {
			leaderboardProgress.setVisibility(View.VISIBLE);
		} else {
			leaderboardProgress.setVisibility(View.GONE);
			userNameText.setVisibility(View.VISIBLE);
			placeText.setVisibility(View.VISIBLE);
			userNameText.setText(getString(R.string.guest));
			placeText.setText("????");
		}

		// On every layout pass with a new best, the badge is re-centred on the holder's top edge:
		// a top of 400 and a badge height of 80 give Y = 360.
		if (scoreHolder != null) {
			scoreHolder.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@SuppressLint("NewApi")
						@Override
						public void onGlobalLayout() {
							if (newHighScore) {
								int[] location = new int[2];
								scoreHolder.getLocationOnScreen(location);
								highScoreImage.setY(location[1]
										- highScoreImage.getHeight() / 2);
							}
						}
					});
		}

		// The native ad root starts hidden here and appears only when onNativeAdLoaded or
		// onNativeAdChanged calls showNativeAd.
		initNativeAd();

	}

	private ImageView nativeAdImage;
	private TextView nativeAdTitle;
	private TextView nativeAdButtonTitle;
	private LinearLayout mustViewAdTextHolder;
	private RelativeLayout nativeItemRoot;
	private RelativeLayout nativeItemHolder;
	private RelativeLayout mustViewHolder;
	private ProgressBar nativeLoading;

	/**
	 * Looks up the native ad views, styles them from StringCache keys and hides the root until an
	 * ad is available.
	 */
	private void initNativeAd() {
		nativeAdImage = (ImageView) findViewById(R.id.imgNativeAd);
		nativeAdButtonTitle = (TextView) findViewById(R.id.txtNativeAdButtonTitle);
		nativeAdTitle = (TextView) findViewById(R.id.txtNativeAdTitle);
		mustViewAdTextHolder = (LinearLayout) findViewById(R.id.llMustViewAdTextHolder);
		nativeItemRoot = (RelativeLayout) findViewById(R.id.rlNativeItemRoot);
		nativeItemHolder = (RelativeLayout) findViewById(R.id.rlNativeItemHolder);
		mustViewHolder = (RelativeLayout) findViewById(R.id.rlMustViewHolder);
		nativeLoading = (ProgressBar) findViewById(R.id.pgLoading);

		AppPreferences.styleButton(nativeAdButtonTitle, "nativesFinishCtaTextColor",
				"nativesFinishCtaBgdColor", "nativesFinishCtaStroke",
				"nativesFinishCtaStrokeColor", "nativesFinishCtaRadius", 5, 3);
		nativeAdTitle
				.setTextColor(Color.parseColor("#"
						+ StringCache.getInstance().get(
								"nativesFinishTitleColor")));
		nativeItemRoot.setBackgroundColor(Color.parseColor("#"
				+ StringCache.getInstance().get("nativesFinishBgdColor")));

		nativeItemRoot.setVisibility(View.GONE);

	}

	/**
	 * Shows the native ad only when one exists, it has an image URL and "nativesFinish" is YES
	 * (any case); otherwise the ad is hidden.
	 */
	private void showNativeAd() {

		NativeAd nativeAd = CmsAds.getNativeAd(this, getString(R.string.cms_native));

		// The two spacers shrink to zero weight so the title (0.25), the score and rank block
		// (0.28) and the ad block (0.30) share the parent LinearLayout.
		if (nativeAd != null && nativeAd.getImageUrl() != null
				&& StringCache.getInstance().get("nativesFinish")
						.equalsIgnoreCase("YES")) {
			((LinearLayout.LayoutParams) firstEmpty.getLayoutParams()).weight = 0.0f;
			((LinearLayout.LayoutParams) titleHolder.getLayoutParams()).weight = 0.25f;
			((LinearLayout.LayoutParams) secondEmpty.getLayoutParams()).weight = 0.0f;
			((LinearLayout.LayoutParams) scoreRankHolder.getLayoutParams()).weight = 0.28f;
			((LinearLayout.LayoutParams) nativeAdsHolder.getLayoutParams()).weight = 0.30f;
			nativeItemRoot.setVisibility(View.VISIBLE);
			nativeAdTitle.setText(AppPreferences.formatTitle(nativeAd.getTitle()));
			nativeAdButtonTitle.setText(nativeAd.getCallToAction());
			// The item holder stays invisible behind the spinner until its image finishes loading.
			// If loading fails, the ad is hidden; if it is cancelled, the spinner is left showing.
			nativeItemHolder.setVisibility(View.INVISIBLE);
			nativeLoading.setVisibility(View.VISIBLE);
			nativeItemRoot.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(nativeAd.getImageUrl(), nativeAdImage,
					new ImageLoadingListener() {

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// Only the spinner and the item holder change here; the root was
							// already made visible before loading started.
							if (nativeLoading != null
									&& nativeItemRoot != null) {
								nativeLoading
										.setVisibility(RelativeLayout.INVISIBLE);
								nativeItemHolder
										.setVisibility(RelativeLayout.VISIBLE);
							}
						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							nativeLoading.setVisibility(RelativeLayout.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							hideNativeAd();
						}
					});

			// The image, title and button are registered as the ad's click targets inside
			// nativeItemRoot.
			ArrayList<View> clickables = new ArrayList<View>();
			clickables.add(nativeAdImage);
			clickables.add(nativeAdTitle);
			clickables.add(nativeAdButtonTitle);
			nativeAd.registerViews(this, nativeItemRoot, clickables);

			// Any old AdChoices view is removed first, so repeated calls from onNativeAdChanged do
			// not stack views; its caption shows only when the ad supplies one.
			mustViewAdTextHolder.setVisibility(View.GONE);
			View mustViewAd = nativeAd.getAdChoicesView(this);
			if (mustViewHolder != null && mustViewHolder.getChildCount() > 0) {
				mustViewHolder.removeAllViews();
			}
			if (mustViewAd != null) {
				mustViewHolder.addView(mustViewAd);
				mustViewAdTextHolder.setVisibility(View.VISIBLE);
			}
			// The flag stops onNativeAdLoaded from drawing the ad again, but onNativeAdChanged
			// calls showNativeAd whatever its value.
			CmsAds.reportNativeShown(this, nativeAd.getAdId());
			nativeAdShown = true;
		} else {
			hideNativeAd();
		}
	}

	private boolean nativeAdShown = false;

	/**
	 * Clearing the flag lets the next onNativeAdLoaded show an ad again.
	 */
	private void hideNativeAd() {
		nativeAdShown = false;
		nativeItemRoot.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * When an interstitial covers a screen that is not finishing, the native ad is hidden and its
	 * flag cleared. The name dialog is dismissed on every stop.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (!isFinishing() && CmsAds.isAdShowing()) {
			hideNativeAd();
		}
		if (nameDialog != null && nameDialog.isShowing()) {
			nameDialog.dismiss();
		}
		// On finishing, the pending submission is cancelled and finishing is set for any timer
		// already firing. The shared background bitmap is recycled and cleared.
		if (isFinishing()) {
			if (submitTimer != null) {
				submitTimer.cancel();
			}
			submitTimer = null;
			finishing = true;
			if (UIApplication.backgroundBitmap != null) {
				if (!UIApplication.backgroundBitmap.isRecycled()) {
					UIApplication.backgroundBitmap.recycle();
				}
				UIApplication.backgroundBitmap = null;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The result codes 125421 (back) and 12121 (new game) tell the caller how this screen was
		// left. Changing them means changing the caller too. The code is set before the screen
		// finishes, which is when the caller receives it.
		setResult(125421);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// connectivityReceiver is final and set at declaration, so this check always passes and
		// the receiver from onCreate is unregistered.
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
		}
		// The listener is cleared only if it still points here, so a newer screen that has
		// registered itself keeps its listener.
		if (LeaderBoardActivity.nameListener == this) {
			LeaderBoardActivity.nameListener = null;
		}
	}

	@Override
	public void onAdLoaded(String placement) {
		// Only the banner placement fills adHolder; removing old children first keeps one banner
		// at a time.
		if (placement.equalsIgnoreCase(getString(R.string.cms_banner))) {
			ViewGroup banner = CmsAds.getBannerView(this, placement);
			if (banner != null && adHolder != null) {
				adHolder.setVisibility(View.VISIBLE);
				adHolder.removeAllViews();
				adHolder.addView(banner);
			}
		}
	}

	@Override
	public void onAdFailed(String placement) {
		super.onAdFailed(placement);
		// Any failed placement hides the banner holder, including placements that are not the
		// banner.
		if (adHolder != null) {
			adHolder.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNativeAdLoaded(String placement) {
		// Requires the native placement, the "nativesFinish" switch and no ad already on screen.
		if (placement.equalsIgnoreCase(getString(R.string.cms_native))) {
			if (StringCache.getInstance().get("nativesFinish")
					.equalsIgnoreCase("YES")) {
				if (!nativeAdShown) {
					showNativeAd();
				}
			}
		}
	}

	@Override
	public void onNativeAdChanged(String placement) {
		// Renders again with no placement check, replacing whatever native ad is shown.
		super.onNativeAdChanged(placement);
		showNativeAd();
	}

	@Override
	public void onAdClosed(String placement) {
		super.onAdClosed(placement);
		// After the finish ad with a new best: wait 500 ms, animate, then wait 600 ms (the scale
		// duration) before the rater dialog, about 1.1 s in all. Without a new best the dialog
		// comes at once.
		if (placement.equalsIgnoreCase(getString(R.string.cms_finish))) {
			if (newHighScore) {
				new CountDownTimer(500L, 100L) {

					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						animateHighScore();
						new CountDownTimer(600L, 100L) {

							@Override
							public void onTick(long millisUntilFinished) {
							}

							@Override
							public void onFinish() {
								showRaterDialog();
							}
						}.start();
					}
				}.start();
			} else {
				showRaterDialog();
			}
		}
	}

	@Override
	public void onAdShown(String placement) {
		super.onAdShown(placement);
		// A shown ad hides the loading overlay, while a failed show in onAdShowFailed dismisses
		// it.
		LoadingManager.getInstance().hide();
	}

	@Override
	public void onAdShowFailed(String placement) {
		super.onAdShowFailed(placement);
		LoadingManager.getInstance().dismiss();
	}

	@Override
	public void onCmsRestarted() {
		super.onCmsRestarted();
		// After a CMS restart the loading overlay is tied to the app-start placement only when
		// "showLoadingAfterCMSRestart" is YES.
		LoadingManager.getInstance().showWhen(
				GameCompletedActivity.this,
				getString(R.string.cms_app_start),
				StringCache.getInstance().get("showLoadingAfterCMSRestart")
						.equalsIgnoreCase("YES"));
	}

	/**
	 * A new RaterDialog is built on each call, from onCreate when there is no finish ad or from
	 * onAdClosed after it.
	 */
	private void showRaterDialog() {
		new RaterDialog(GameCompletedActivity.this, AppPreferences.getInstance(
				GameCompletedActivity.this).getPreferences(), 0f, 20, 4,
				getString(R.string.feedbackMail)).show();
	}

	/**
	 * Places the badge three quarters of its width over the holder's right edge and centred on its
	 * top edge, then scales it from 1.6 to 1 over 600 ms while fading it in over 400 ms.
	 */
	void animateHighScore() {
		SoundPlayer.getInstance(this).play(new int[] { R.raw.the_end_highscore });
		int[] location = new int[2];
		scoreHolder.getLocationInWindow(location);
		int[] location2 = new int[2];
		scoreHolder.getLocationOnScreen(location2);
		location2[0] += scoreHolder.getWidth();
		// Example: holder left 40 and width 600 give 640; a badge width of 110 gives 110*3/4 = 82
		// by integer division before Math.round, so X = 558.
		highScoreImage.setX(location2[0]
				- Math.round(highScoreImage.getWidth() * 3 / 4));
		highScoreImage.setY(location2[1] - highScoreImage.getHeight() / 2);
		AnimatorSet scoreSet = new AnimatorSet();
		scoreSet.playTogether(ObjectAnimator
				.ofFloat(highScoreImage, "scaleX", 1.6f, 1f).setDuration(600),
				ObjectAnimator.ofFloat(highScoreImage, "scaleY", 1.6f, 1f)
						.setDuration(600),
				ObjectAnimator.ofFloat(highScoreImage, "alpha", 0f, 1f)
						.setDuration(400));
		scoreSet.start();
	}

	@Override
	public void onClick(View v) {
		// Only the name background and the new-game button are registered with this listener.
		switch (v.getId()) {
		case R.id.imgUserNameRankBgd:
			SoundPlayer.getInstance(this).play(new int[] { R.raw.tap });
			openLeaderboard();
			break;
		case R.id.btnNewGame:
			SoundPlayer.getInstance(this).play(new int[] { R.raw.tap });
			setResult(12121);
			finish();
			// Called right after finish so the slide replaces the default exit transition.
			overridePendingTransition(R.anim.enter_from_right,
					R.anim.exit_out_left);
			break;
		}
	}

	/**
	 * Success with a stored name submits the score unless a different pending name exists.
	 * Example: stored "Ana" with pending "ana" counts as equal and submits. Success without a
	 * stored name applies the pending name. On failure with a stored name, the spinner is shown
	 * again (if the name is hidden) so the next connectivity broadcast retries.
	 */
	@Override
	public void onRegistered(boolean success) {
		if (success) {
			if (AppPreferences.getInstance(this).getPreferences()
					.getString("registeruser", null) != null) {
				if (pendingUserName != null
						&& !pendingUserName.equalsIgnoreCase("")
						&& !AppPreferences
								.getInstance(this)
								.getPreferences()
								.getString("registeruser", null)
								.equalsIgnoreCase(pendingUserName)) {
					// A rename needs the manager to know a user name already; otherwise nothing is
					// sent.
					if (identityManager != null
							&& !identityManager.getUserName().equalsIgnoreCase("")) {
						identityManager.changeUsername(pendingUserName);
					}
				} else {
					submitScore();
				}
			} else if (identityManager != null
					&& !identityManager.getUserName().equalsIgnoreCase("")
					&& pendingUserName != null
					&& !pendingUserName.equalsIgnoreCase("")) {
				identityManager.changeUsername(pendingUserName);
			}
		} else {
			if (AppPreferences.getInstance(this).getPreferences()
					.getString("registeruser", null) != null) {
				if (userNameText != null
						&& userNameText.getVisibility() != View.VISIBLE)
					leaderboardProgress.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Needs a connection. A stored name opens the leaderboard screen; otherwise one NameDialog is
	 * reused and shown only if it is not already showing.
	 */
	private void openLeaderboard() {
		if (NetworkChecker.isConnected(this)) {
			if (AppPreferences.getInstance(this).getPreferences()
					.getString("registeruser", null) != null) {
				Intent leaderboardIntent = new Intent(GameCompletedActivity.this,
						LeaderBoardActivity.class);
				startActivity(leaderboardIntent);
			} else {
				if (nameDialog == null) {
					nameDialog = new NameDialog(GameCompletedActivity.this);
				}
				if (nameDialog != null && !nameDialog.isShowing()) {
					nameDialog.show();
				}
			}
		} else {
			Toast.makeText(GameCompletedActivity.this,
					getString(R.string.loadingLeaderboardNoInternet),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Does nothing while the stored best is 0. A new best sends this game's score at once;
	 * otherwise the stored best is sent after 2.5 s unless the screen has started finishing.
	 */
	private void submitScore() {
		if (AppPreferences.getInstance(this).getPreferences().getInt("userhoghscore", 0) != 0) {
			if (newHighScore) {
				identityManager
						.submitScore(getString(R.string.disciplineID),
								String.valueOf(score), false,
								getString(R.string.identityId));
			} else {
				submitTimer = new CountDownTimer(2500L, 100L) {
					@Override
					public void onTick(long millisUntilFinished) {

					}

					@Override
					public void onFinish() {
						if (!finishing) {
							identityManager
									.submitScore(getString(R.string.disciplineID),
											String.valueOf(AppPreferences
													.getInstance(GameCompletedActivity.this)
													.getPreferences()
													.getInt("userhoghscore", 0)),
											false,
											getString(R.string.identityId));
						}

					}
				}.start();
			}
		}
	}

	/**
	 * The leaderboard list is not used on this screen.
	 */
	@Override
	public void onScoresFetched(boolean status, ArrayList<ScoreEntry> leaderboardList) {

	}

	/**
	 * Only a successful rank with a manager replaces the spinner with the stored name and the rank
	 * text. A failure leaves the spinner visible, which keeps the connectivity receiver retrying.
	 */
	@Override
	public void onRanked(boolean status, String rank) {
		if (status && identityManager != null) {
			if (leaderboardProgress != null) {
				leaderboardProgress.setVisibility(View.GONE);
			}
			userNameText.setVisibility(View.VISIBLE);
			placeText.setVisibility(View.VISIBLE);
			userNameText.setText(AppPreferences.getInstance(GameCompletedActivity.this)
					.getPreferences().getString("registeruser", null));
			placeText.setText(rank);
		}
	}

	/**
	 * Cancelling leaves the guest or spinner state as it was.
	 */
	@Override
	public void onNameCancelled() {

	}

	/**
	 * On success the stored name is taken from the manager rather than the typed text, then the
	 * score is submitted. On failure the spinner returns if online, so the receiver retries;
	 * offline shows a toast.
	 */
	@Override
	public void onUsernameChanged(boolean status) {
		if (status) {
			AppPreferences
					.getInstance(this)
					.getPreferences()
					.edit()
					.putString("registeruser",
							identityManager.getUserName()).apply();
			submitScore();
		} else {
			if (NetworkChecker.isConnected(this)) {
				leaderboardProgress.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(GameCompletedActivity.this,
						getString(R.string.loadingLeaderboardNoInternet),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The name text is hidden behind the spinner until onRanked. A user who has not been
	 * authenticated yet keeps the name in pendingUserName for onRegistered to apply.
	 */
	@Override
	public void onNameEntered(String userName) {
		// The connection is checked before touching the manager, so offline input only shows the
		// no-internet toast.
		if (NetworkChecker.isConnected(this)) {
			if (identityManager != null) {
				// The texts are not swapped for the spinner once the screen is finishing.
				if (!isFinishing() && leaderboardProgress != null) {
					userNameText.setVisibility(View.INVISIBLE);
					placeText.setVisibility(View.INVISIBLE);
					leaderboardProgress.setVisibility(View.VISIBLE);
				}
				// A manager that already has a user name is authenticated, so the name is changed
				// directly.
				if (!identityManager.getUserName().equalsIgnoreCase("")) {
					identityManager.changeUsername(userName);
				} else {
					// the new name is applied once authentication succeeds
					pendingUserName = userName;
					identityManager.register(getString(R.string.identityId),
							new String[0]);
				}
			} else {
				// No manager means no connected broadcast has arrived since the screen opened.
				Toast.makeText(GameCompletedActivity.this,
						getString(R.string.changeUserNameError),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(GameCompletedActivity.this,
					getString(R.string.loadingLeaderboardNoInternet),
					Toast.LENGTH_SHORT).show();
		}

	}
}
