/*
 * Runs the ball-matching game screen. It builds the views and a GameBoard, which is either loaded
 * from saved state or filled with a fixed first-run tutorial layout, and it answers the board's
 * callbacks for matches, score, bomb count, hints and game over. A bomb is dragged from its holder
 * onto the board: BombTouchListener turns a move of more than 20 pixels into a platform drag, and
 * BombDragListener on the root view handles the drop by spending a stored bomb, playing particles
 * and asking the board to clear a square around the drop point. The bomb count lives in shared
 * preferences under "bombscount" and the score in the static UIApplication.gameScore, which onStop
 * saves. Ad callbacks inherited from CmsActivity drive the loading overlay, the banner, native ads
 * in the pause dialog, and a rewarded video that grants one bomb.
 */
package com.elrovio;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CmsActivity;
import com.kovacnicaCmsLibrary.CmsAds;
import com.kovacnicaCmsLibrary.data.ads.NativeAd;
import com.kovacnicaCmsLibrary.network.NetworkChecker;
import com.elrovio.customComponents.BoardBackground;
import com.elrovio.customComponents.BombShadowBuilder;
import com.elrovio.customComponents.BubbleView;
import com.elrovio.customComponents.GameBoard;
import com.elrovio.customComponents.PausedGameDialog;
import com.elrovio.customComponents.ShopDialog;
import com.elrovio.manager.AppPreferences;
import com.elrovio.manager.BitmapUtils;
import com.elrovio.manager.LoadingManager;
import com.elrovio.manager.SoundPlayer;
import com.elrovio.manager.StringCache;
import com.elrovio.startup.StartupTask;
import com.lines98.line98.classicgames.chibble.chuzzle.R;
import com.zendetor.system.ParticleSystem;
import com.zendetor.system.modifiers.FloatTween;

import java.util.ArrayList;

/**
 * The activity is its own click listener for the three top buttons, its own board listener and its
 * own pause listener. The buttons get this in setupViews, while the board and the pause dialog
 * receive it through their constructors.
 */
public class MainActivity extends CmsActivity implements View.OnClickListener, GameBoard.BoardListener, PausedGameDialog.PauseListener {

    TextView scoreText;
    TextView bombCountText;

    RelativeLayout freeBombHolder;
    RelativeLayout freeBombCircle;
    RelativeLayout boardHolder;
    RelativeLayout contentHolder;
    RelativeLayout bombHolder;
    RelativeLayout adHolder;

    LinearLayout watchVideoHolder;

    ImageView pauseButton;
    ImageView leaderBoardButton;
    ImageView shopButton;
    ImageView handPointer;

    AnimationDrawable handAnimation;
    ObjectAnimator handMoveX;
    ObjectAnimator handMoveY;

    ImageView particlesHolder;

    /**
     * Coordinates of the last ACTION_DOWN and ACTION_MOVE on the bomb, taken relative to the bomb
     * view. Their difference decides when a drag starts.
     */
    float downX;
    float moveX;
    float downY;
    float moveY;

    TextView pointsText;
    TextView pointsBonusText;

    /**
     * Set when a double tap on the bomb starts the hand demonstration and cleared when that
     * animation ends or a drag begins. While it is set, taps are not counted toward tapCount.
     */
    boolean animatingHand = false;

    final int maxTaps = 20;
    /**
     * Counts ACTION_DOWN events on the bomb since the last reset. On the release of the second
     * counted tap it goes back to zero, and starting a drag also resets it.
     */
    int tapCount = 0;

    /**
     * flag koji nam govori kako je pokupljena bomba koja je vezana za videoReklamu.
     */
    boolean bombVideoPending = false;

    /**
     * Referenca na board sa fiksnom pozadinom.
     */
    GameBoard board;

    /**
     * Size and screen position of bombMask, measured once after the first layout. hideBomb uses
     * its margins to park the bomb back at its resting spot after a drop.
     */
    RelativeLayout.LayoutParams bombLayoutParams;

    ImageView bombMask;
    ImageView bombImage;
    /**
     * A single instance that is attached to and detached from bombImage to turn dragging on and
     * off as bombs run out, the tutorial advances or a video reward arrives.
     */
    BombTouchListener bombTouchListener;

    PausedGameDialog pauseDialog;
    ShopDialog shopDialog;

    /**
     * Snimak ekrana koji se zamucuje i koristi kao pozadina pause dijaloga.
     */
    Bitmap blurredBackground;

    /**
     * Reklame koje se prosledjuju pause dijalogu.
     */
    ArrayList<NativeAd> cmsItems;

    /**
     * <p/>
     * Flag-ovi koji onemogucavaju apsolutno vise otvaranje istih dijaloga, ukoliko je vec jedan od njih otvoren.
     */
    boolean shopOpen = false;
    /**
     * Like shopOpen, these flags are cleared by a CountDownTimer 800 ms after the click rather
     * than by the screen closing. They only block rapid repeated taps.
     */
    boolean leaderBoardOpen = false;
    boolean pauseOpen = false;

    /**
     * Referenca na listener koji nas obavestava o pauzi.
     */
    PausedGameDialog.PauseListener dialogCallback;

    /**
     * Poslednja poznata visina sadrzaja, za pracenje promene layout-a.
     */
    int lastBoardHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before setupViews, because setupViews looks up every view by
        // id.
        setContentView(R.layout.activity_main);

        // Inicijalno postavljanje svih komponenti.
        setupViews();

    }

    /**
     * Wires the whole screen in one pass inside a try block. Any exception is logged through
     * AppPreferences and printed, so the screen may be left partly set up instead of crashing.
     * Board and background are created before the tutorial check, and both are added to
     * boardHolder only after board.setup has run.
     */
    private void setupViews() {

        try {

            // Ucitavamo zvukove u posebnom thread-u.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // Caps simultaneous streams at five. The enabled flag comes from the "sound"
                    // preference, which counts as true when unset, and it is applied before all
                    // twelve raw sounds are loaded on the pool executor, off the main thread.
                    SoundPlayer.getInstance(getApplicationContext()).setMaxStreams(5);
                    SoundPlayer.getInstance(getApplicationContext()).setSoundEnabled(AppPreferences.getInstance(getApplicationContext()).getPreferences().getBoolean("sound", true));
                    SoundPlayer.getInstance(getApplicationContext()).loadSounds(R.raw.boom, R.raw.bubble, R.raw.clear, R.raw.fail, R.raw.jump, R.raw.move, R.raw.poof, R.raw.popup, R.raw.tap, R.raw.the_end, R.raw.the_end_highscore, R.raw.wrong);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Each flag is on only when its string resource reads YES, in any letter case.
            CmsAds.configure(getString(R.string.CMSfromServer).equalsIgnoreCase("YES"), getString(R.string.crossPromotion).equalsIgnoreCase("YES"));

            // Shows the loading overlay for the app-start placement. onAdShown hides it and
            // onAdFailed dismisses it.
            LoadingManager.getInstance().show(this, getString(R.string.cms_app_start));

            // Registers these device ids in the ad SDK's test-device list before any ad is
            // requested.
            AdSettings.addTestDevice("eca12d540a2116eb962fcc28091cbef5");
            AdSettings.addTestDevice("2bef9a477e82cb8c8c4efe4d92743eaf");
            AdSettings.addTestDevice("6e5116d1655ba1f918050cd8ee1fb056");
            AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");
            AdSettings.addTestDevice("80608fe8c3da50845a0e08546055d102");

            new StartupTask(this).run();

            dialogCallback = this;

            /**
             * Ucitavamo sacuvani skor.
             */
            UIApplication.gameScore = AppPreferences.getInstance(this).getPreferences().getInt("gamescore", 0);

            scoreText = (TextView) findViewById(R.id.txtScore);

            bombCountText = (TextView) findViewById(R.id.txtNumOfBombs);

            if (AppPreferences.getInstance(this).getPreferences().getInt("bombscount", 10) == 10) {
                AppPreferences.getInstance(this).getPreferences().edit().putInt("bombscount", 10);
            }

            // Shows the stored bomb count, which defaults to 10 when the key is missing. The color
            // is a hex string from StringCache, and the leading '#' is added here so
            // Color.parseColor accepts it.
            bombCountText.setText("" + AppPreferences.getInstance(this).getPreferences().getInt("bombscount", 10));
            bombCountText.setTextColor(Color.parseColor("#" + StringCache.getInstance().get("gameBombCountColor")));


            scoreText.setText(UIApplication.gameScore + "");
            scoreText.setTextColor(Color.parseColor("#" + StringCache.getInstance().get("gameScoreColor")));

            pointsText = (TextView) findViewById(R.id.txtAnimatedPoints);
            // Both floating point labels start fully transparent. showPoints makes one visible
            // only for the length of its animation.
            pointsText.setAlpha(0f);

            pointsBonusText = (TextView) findViewById(R.id.txtAnimatedPointsBonus);
            pointsBonusText.setAlpha(0f);

            adHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);
            boardHolder = (RelativeLayout) findViewById(R.id.rlBoardHolder);
            contentHolder = (RelativeLayout) findViewById(R.id.rlContent);

            freeBombCircle = (RelativeLayout) findViewById(R.id.rlFreeBombCircle);

            bombHolder = (RelativeLayout) findViewById(R.id.rlBombHolder);
            watchVideoHolder = (LinearLayout) findViewById(R.id.llWatchVideo);

            particlesHolder = (ImageView) findViewById(R.id.particlesHolder);

            handPointer = (ImageView) findViewById(R.id.handPointer);
            // A zero-length alpha animation hides the hand at once while keeping it laid out.
            // onAdFailed, or the close of the app-start ad, fades it back in after one second.
            handPointer.animate()
                    .alpha(0)
                    .setDuration(0)
                    .start();

            freeBombHolder = (RelativeLayout) findViewById(R.id.rlFreeBombHolder);
            // Stays hidden until animateBombFromFreeBomb shows it for a video reward.
            freeBombHolder.setVisibility(View.INVISIBLE);

            pauseButton = (ImageView) findViewById(R.id.btnPause);
            pauseButton.setOnClickListener(this);
            shopButton = (ImageView) findViewById(R.id.btnShop);
            shopButton.setOnClickListener(this);
            leaderBoardButton = (ImageView) findViewById(R.id.btnLeaderBoard);
            leaderBoardButton.setOnClickListener(this);

            bombMask = (ImageView) findViewById(R.id.imgBombMask);
            // bombMask is the fixed placeholder in the bomb holder, and bombImage is the movable
            // copy that gets dragged. Both stay invisible until the mask has been measured.
            bombImage = (ImageView) findViewById(R.id.imgBomb);
            bombImage.setVisibility(View.INVISIBLE);
            bombMask.setVisibility(View.INVISIBLE);

            // The tag becomes the ClipData text and label in startDragBomb, so bombImage needs a
            // CharSequence tag before any drag starts.
            bombImage.setTag("Neki tag");
            // Drag events are handled on the root view, so drop coordinates arrive relative to the
            // whole layout and not to the board.
            findViewById(R.id.rlRoot).setOnDragListener(new BombDragListener());
            // Posted so it runs after layout, when bombMask has a real size and screen position.
            // bombImage is then sized to the mask and placed with margins so it sits exactly over
            // it.
            bombMask.post(new Runnable() {
                @Override
                public void run() {
                    int[] bombImageXY = {0, 0};
                    bombMask.getLocationOnScreen(bombImageXY);

                    bombLayoutParams = new RelativeLayout.LayoutParams(bombMask.getWidth(), bombMask.getHeight());
                    bombLayoutParams.setMargins(bombImageXY[0], bombImageXY[1], 0, 0);
                    bombImage.setLayoutParams(bombLayoutParams);
                    bombImage.setVisibility(View.VISIBLE);


                    // The particle view gets the same size and place as the bomb, so playParticles
                    // bursts from the bomb's spot. Every successful drop moves it again.
                    particlesHolder.setLayoutParams(bombImage.getLayoutParams());
                    particlesHolder.setX(bombImage.getX());
                    particlesHolder.setY(bombImage.getY());
                }
            });
            bombTouchListener = new BombTouchListener();

            // Dugme za besplatnu bombu uz gledanje videa je inicijalno nevidljivo.
            watchVideoHolder.setAlpha(0.0f);

            // Background and board are separate views stacked in boardHolder. The board receives
            // its background before setup runs.
            BoardBackground bg = new BoardBackground(this);
            board = new GameBoard(this);

            board.setBoardBackground(bg);


            /**
             * Proveravamo da li je prvi put pokrenuta igrica, ukoliko jeste, kreiramo tutorijal. Generisemo tutorijal.
             */
            boolean past = AppPreferences.getInstance(this).getPreferences().getBoolean("tutorialpast", false);
            // On the first run the board is flagged as having shown the bomb hint, and the fixed
            // tutorial grid is loaded in place of any saved board.
            if (!past) {
                board.setBombHintShowed(true);
                startTutorial();

                // Pomeramo rucicu kada se promeni visina sadrzaja.
                contentHolder.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The first height change only records the new height. The second one
                        // moves the hand and removes the listener, so this fires at most once.
                        // Example: a change from 0 to 1200 records 1200, and a later change from
                        // 1200 to 1100 moves the hand.
                        if (v.getHeight() != lastBoardHeight && board != null) {
                            if (lastBoardHeight == 0) {
                                lastBoardHeight = v.getHeight();
                            } else {
                                lastBoardHeight = v.getHeight();
                                /*
                                 * Pomeramo rucicu na novu, promenjenu poziciju lopte na tabli.
                                 */
                                moveHandToPiece(board.getTutorialCurrentState() == 0 || board.getTutorialCurrentState() == 158 ? 12 : board.getTutorialCurrentState());
                                contentHolder.removeOnLayoutChangeListener(this);
                            }
                        }
                    }
                });

            } else { // Nije tutorial.
                board.setIsTutorial(false);
                // loadBoard is called twice, once to test and once to pass the result. When there
                // is no saved board, setup receives null.
                if (board.loadBoard() != null) {
                    board.setup(board.loadBoard());
                } else {
                    board.setup((int[][]) null);
                }

                // With no bombs left, dragging stays off and the watch-video button takes the
                // place of the count. Otherwise the bomb becomes draggable and the count label is
                // refreshed.
                if (AppPreferences.getInstance(this).getPreferences().getInt("bombscount", 10) == 0) {
                    showWatchVideoButton();
                } else {
                    bombImage.setOnTouchListener(bombTouchListener);
                    updateBombCount();
                }

                // Outside the tutorial the hand gets a 3 by 3 cell size at the top-left corner.
                // Because its width is then positive, later moveHand calls only reposition it.
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(3 * SharedCounter.cellSize, 3 * SharedCounter.cellSize);
                rl.leftMargin = 0;
                rl.topMargin = 0;
                handPointer.setLayoutParams(rl);
            }
            // The background is added first so the board draws over it. Both views share one
            // LayoutParams object that is centered in boardHolder.
            boardHolder.addView(bg);
            boardHolder.addView(board);
            RelativeLayout.LayoutParams rll = (RelativeLayout.LayoutParams) bg.getLayoutParams();
            rll.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            bg.setLayoutParams(rll);
            board.setLayoutParams(rll);

        } catch (Exception e) {
            // The error message may be null, in which case an empty string is logged. The numeric
            // arguments are passed as they stand.
            AppPreferences.getInstance(this).logError(e.getMessage() != null ? e.getMessage() : "", 30, 2, true);
            e.printStackTrace();
        }
    }

    /**
     * Acts only while handAnimation exists and is running, which is the case while the tutorial
     * hand is showing. Otherwise the call does nothing.
     */
    private void moveHandToPiece(int index) {
        if (handAnimation != null && handAnimation.isRunning()) {
            int[] handXY = {0, 0};
            // The piece's screen position is handed to moveHand, which places the hand one cell
            // above it.
            board.getPieces().get(index).getLocationOnScreen(handXY);

            moveHand(handXY);
        }
    }

    /**
     * Builds an 8 by 7 grid in which every cell is -1 except thirteen fixed entries. It loads the
     * grid into the board in tutorial mode, turns bomb dragging off, and once the board has laid
     * out, points the hand at piece 12 and passes that piece to updateClickable.
     */
    private void startTutorial() {
        /**
         * Ucitavanje testne mape sa unapred predefinisanim stanjima svake od lopti. Ova operacija se vrsi
         * samo ako je prvi put pokrenuta igrica, kada se generise tutorijal.
         */
        int array[][] = new int[8][7];

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 7; j++) {
                array[i][j] = -1;
            }
        }

        array[0][1] = 4;
        array[1][5] = 2;
        array[3][4] = 2;
        array[3][6] = 1;
        array[4][0] = 0;
        array[4][1] = 1;
        array[4][2] = 3;
        array[4][4] = 2;
        array[5][1] = 4;
        array[6][0] = 5;
        array[6][1] = 6;
        array[6][5] = 7;
        array[7][2] = 2;

        // Debug mode adds the value 4 to the last three cells of row 0.
        if (UIApplication.debugMode) {
            array[0][4] = 4;
            array[0][5] = 4;
            array[0][6] = 4;
        }

        board.setIsTutorial(true);

        board.setup(array);
        // Dragging stays off until showBombHint attaches the touch listener again at the bomb step
        // of the tutorial.
        bombImage.setOnTouchListener(null);

        // Posted so the pieces exist and have screen positions when the hand is placed over piece
        // 12.
        board.post(new Runnable() {
            @Override
            public void run() {
                handPointer.setVisibility(View.VISIBLE);

                int[] handXY = {0, 0};
                BubbleView tempBubble = board.getPieces().get(12);
                tempBubble.getLocationOnScreen(handXY);

                board.updateClickable(tempBubble);

                moveHand(handXY);
            }
        });
    }

    /**
     * Places the hand one cell above a screen point and starts its frame animation. A hand whose
     * layout width is already positive is moved with setX and setY; otherwise it first gets a 3 by
     * 3 cell size with margins at that point. Example with cellSize 60 and point (300, 500): the
     * hand goes to x 300, y 440, at 180 by 180.
     */
    void moveHand(int[] handXY) {
        if (handPointer != null && handPointer.getLayoutParams().width > 0) {
            handPointer.setX(handXY[0]);
            handPointer.setY(handXY[1] - SharedCounter.cellSize);
        } else {
            /**
             * Prvi put pozicioniranje ruke.
             */

            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(3 * SharedCounter.cellSize, 3 * SharedCounter.cellSize);
            rl.leftMargin = handXY[0];
            rl.topMargin = handXY[1] - SharedCounter.cellSize;

            handPointer.setLayoutParams(rl);
        }

        // Ako animacija ne postoji, kreiramo je, a ako nije pokrenuta, pokrecemo je.
        if (handAnimation == null) {
            // Clearing the image and undoing the mirror remove the static, flipped hand that
            // animateHandToBoard or showBombHint may have left. The animated drawable is then
            // taken from the background.
            handPointer.setImageResource(0);
            handPointer.setScaleX(1);
            handPointer.setBackgroundResource(R.drawable.hand_pointer);
            handAnimation = (AnimationDrawable) handPointer.getBackground();
        }

        if (handAnimation != null && !handAnimation.isRunning()) {
            // The animation is set back as the background because animateHandToBoard and
            // showBombHint's tutorial branch clear the background to 0.
            handPointer.setBackgroundDrawable(handAnimation);

            handAnimation.start();
        }
    }

    /**
     * Turns dragging off and hides the count, then fades the watch-video button in over 200 ms.
     * Its click handler is attached only when the fade ends.
     */
    private void showWatchVideoButton() {
        bombImage.setOnTouchListener(null);
        bombCountText.setVisibility(View.GONE);

        ObjectAnimator oa1 = ObjectAnimator.ofFloat(watchVideoHolder, View.ALPHA, 0.0f, 1.0f).setDuration(200);
        oa1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                watchVideoHolder.setVisibility(View.VISIBLE);
                watchVideoHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SoundPlayer.getInstance(getApplicationContext()).play(new int[]{R.raw.tap});

                        // When the video placement is ready the ad is shown, and the bomb is
                        // granted later in onRewardEarned. Otherwise a toast reports that no video
                        // is available.
                        if (CmsAds.isAdReady(MainActivity.this, getString(R.string.cms_video))) {
                            CmsAds.showAd(MainActivity.this, getString(R.string.cms_video));
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.shopDialogWatchVideoError), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        oa1.start();
    }

    private void updateBombCount() {
        // Reads the count fresh from preferences each time, so it shows 10 while the key has never
        // been written.
        bombCountText.setText(AppPreferences.getInstance(this).getPreferences().getInt("bombscount", 10) + "");
    }

    /**
     * Postavlja skalu bombe na skalu koju ima senka bombe tokom drag-a.
     */
    private void resetBombScale() {
        // Each scale is the layout size times the shadow scale divided by the view's current size,
        // rounded to a whole number before it is applied.
        float startScaleX = Math.round((bombImage.getLayoutParams().width * BombShadowBuilder.scale) / bombImage.getWidth());
        float startScaleY = Math.round((bombImage.getLayoutParams().height * BombShadowBuilder.scale) / bombImage.getHeight());

        bombImage.requestLayout();

        // Zero-duration animators apply the scale at once through the view's scale properties.
        ObjectAnimator oaSX1 = ObjectAnimator.ofFloat(bombImage, View.SCALE_X, startScaleX).setDuration(0);
        oaSX1.start();

        ObjectAnimator oaSY1 = ObjectAnimator.ofFloat(bombImage, View.SCALE_Y, startScaleY).setDuration(0);
        oaSY1.start();
    }

    /**
     * Shows a static, mirrored hand at the bomb and slides it toward piece 31 over 1.5 s. A repeat
     * count of 1 plays it twice, after which the hand is hidden, reset and animatingHand is
     * cleared. The frame animation is stopped first so it does not draw behind the static image.
     */
    private void animateHandToBoard() {
        int[] bombPosition = new int[2];
        bombImage.getLocationOnScreen(bombPosition);

        int[] boardPosition = new int[2];
        board.getPieces().get(31).getLocationOnScreen(boardPosition);

        if (handAnimation != null) {
            handAnimation.stop();
        }

        handPointer.setX(bombPosition[0]);
        handPointer.setY(bombPosition[1]);
        handPointer.setImageResource(R.drawable.hand_1);
        handPointer.setBackgroundResource(0);
        handPointer.setScaleX(-1);
        handPointer.setVisibility(View.VISIBLE);

        // The X path is shifted left by 1.5 cells and the Y path up by half a cell, using integer
        // division. With cellSize 61, (3 * 61) / 2 is 91 and 61 / 2 is 30.
        handMoveX = ObjectAnimator.ofFloat(handPointer, View.X, bombPosition[0] - Math.round((3 * SharedCounter.cellSize) / 2), boardPosition[0] - Math.round((3 * SharedCounter.cellSize) / 2)).setDuration(1500);
        handMoveY = ObjectAnimator.ofFloat(handPointer, View.Y, bombPosition[1] - SharedCounter.cellSize / 2, boardPosition[1] - SharedCounter.cellSize / 2).setDuration(1500);

        handMoveX.setRepeatCount(1);
        handMoveY.setRepeatCount(1);

        handMoveX.start();
        handMoveY.start();

        // Only handMoveX carries the end listener. The two animators share duration and repeat
        // count, so they finish together.
        handMoveX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animatingHand = false;
                handPointer.setVisibility(View.GONE);
                handPointer.setImageResource(0);
                handPointer.setScaleX(1);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Metoda koja implementira celo ponasanje po pokretanju drag-a nad bombom.
     */
    void startDragBomb(View v) {
        // Create a new ClipData.
        ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());
        // The drag carries the bomb's tag as plain text and the view itself as local state.
        // BombShadowBuilder draws the shadow, and flags 0 keep the drag inside this window.
        String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
        ClipData dragData = new ClipData(v.getTag().toString(), clipDescription, item);

        View.DragShadowBuilder myShadow = new BombShadowBuilder(v);
        v.startDrag(dragData, myShadow, v, 0);

        Log.d("Lines: ", "pozove start drag");

        // The real view is hidden while its shadow follows the finger. returnBombToMask, hideBomb
        // or the touch-up handler make it visible again.
        v.setVisibility(View.INVISIBLE);
        // Matches the hidden view's scale to the shadow's, so animations that start from
        // BombShadowBuilder.scale begin at the size the user saw.
        resetBombScale();
    }

    /**
     * Metoda koja vraca staru, mask bombu, umanjuje je i postavlja na inicijalan polozaj u bombHolder okviru.
     */
    private void returnBombToMask() {

        bombImage.setVisibility(View.VISIBLE);
        // Over 500 ms the scale shrinks from the shadow scale to the mask's while translation
        // returns to the mask's X and Y. The four animators run separately but share one duration,
        // so they end together.
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(bombImage, View.SCALE_X, BombShadowBuilder.scale, bombMask.getScaleX()).setDuration(500);
        oa1.start();

        ObjectAnimator oa2 = ObjectAnimator.ofFloat(bombImage, View.SCALE_Y, BombShadowBuilder.scale, bombMask.getScaleY()).setDuration(500);
        oa2.start();

        ObjectAnimator oa3 = ObjectAnimator.ofFloat(bombImage, View.TRANSLATION_X, bombMask.getX()).setDuration(500);
        oa3.start();

        ObjectAnimator oa4 = ObjectAnimator.ofFloat(bombImage, View.TRANSLATION_Y, bombMask.getY()).setDuration(500);
        oa4.start();
    }

    /**
     * After a drop, shrinks the bomb from the shadow scale to 1% over 200 ms, then snaps it back
     * to the mask's scale and to the resting spot stored in bombLayoutParams, ready for the next
     * drag. Only the Y animator carries the listener, and both last 200 ms.
     */
    private void hideBomb() {
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(bombImage, View.SCALE_X, BombShadowBuilder.scale, 0.01f).setDuration(200);
        oa1.start();


        ObjectAnimator oa2 = ObjectAnimator.ofFloat(bombImage, View.SCALE_Y, BombShadowBuilder.scale, 0.01f).setDuration(200);
        oa2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The view was made invisible when the drag began, so it has to be shown again for
                // the shrink to be seen.
                bombImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bombImage.setScaleX(bombMask.getScaleX());
                bombImage.setScaleY(bombMask.getScaleY());

                bombImage.setX(bombLayoutParams.leftMargin);
                bombImage.setY(bombLayoutParams.topMargin);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        oa2.start();
    }

    /**
     * Metoda koju pozivamo po "drop-u" bombe na neku od pozicija unutar table. Ona prosledjuje tabli polje
     * oko pozicije na koju smo pustili bombu.
     *
     * @param position - Pozicija u tabli na koju smo pustili bombu.
     */
    private void explodeBombAt(int[] position) {
        // The rectangle reaches 1.5 cells from the point on each side, three cells square in board
        // coordinates. Example: cellSize 60 and point (200, 300) give left 110, top 210, right 290
        // and bottom 390.
        board.explodeInRect(new Rect(
                position[0] - Math.round(1.5f * SharedCounter.cellSize),
                position[1] - Math.round(1.5f * SharedCounter.cellSize),
                position[0] + Math.round(1.5f * SharedCounter.cellSize),
                position[1] + Math.round(1.5f * SharedCounter.cellSize)));
    }

    /**
     * One burst of 20 particles from the particle view's spot. Each lives 1000 ms, moves at a
     * random speed within the given ranges, starts at a random rotation and fades out with
     * deceleration, while the tween takes a float from 0.8 to 0 over its whole life.
     */
    void playParticles() {
        new ParticleSystem(this, 20, R.drawable.oblacic, 1000L)
                .setSpeedRange(-0.07f, 0.07f, -0.08f, 0.08f)
                .setRotationRange(0, 360)
                .setFadeOut(1000L, new DecelerateInterpolator())
                .addModifier(new FloatTween(0.8f, 0f, 0L, 1000L))
                .oneShot(particlesHolder, 20);
    }

    /**
     * Metoda koja prikazuje dialog sa dugmadima Nastavi igru, Restart igre i izlaz.
     */
    private void showPauseDialog() {
        // Opens only while the activity is not finishing and no pause dialog is already on screen.
        // A dismissed dialog is replaced by a new one.
        if ((!isFinishing() && pauseDialog == null) || (!isFinishing() && pauseDialog != null && !pauseDialog.isShowing())) {
            // Captures the first child of the content view. If the capture returns null, no dialog
            // is shown.
            blurredBackground = BitmapUtils.captureView((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));

            if (blurredBackground != null) {
                if (board != null) {
                    // The selection highlight is turned off while paused, and the dismiss listener
                    // below turns it back on.
                    board.unhighlightSelected();
                }
                pauseDialog = new PausedGameDialog(this, BitmapUtils.blurBitmap(this, blurredBackground), cmsItems);
                pauseDialog.show();
                pauseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (board != null) {
                            board.highlightSelected();
                        }
                    }
                });
            }
        }
    }

    /**
     * Metoda pomocu koje restartujemo igricu: resetuje tablu (ili ponovo pokrece tutorijal), stanje tutorijala i skor.
     */
    void restartGame() {

        if (board != null) {

            // Once the tutorial has been passed, the board is simply reset. During the tutorial
            // the selection and every hand animation are stopped, and handAnimation is dropped so
            // startTutorial and moveHand build a new one.
            boolean past = AppPreferences.getInstance(this).getPreferences().getBoolean("tutorialpast", false);
            if (past) {
                board.resetBoard();
            } else {
                board.unhighlightSelected();
                board.setSelectedPiece(null);

                if (handAnimation != null && handAnimation.isRunning()) {
                    handAnimation.stop();
                }
                handAnimation = null;

                if (handMoveX != null && handMoveX.isRunning()) {
                    handMoveX.cancel();
                }

                if (handMoveY != null && handMoveY.isRunning()) {
                    handMoveY.cancel();
                }
                startTutorial();
            }

            // Common to both paths: tutorial step, score and label go back to zero and the hand is
            // hidden. startTutorial's posted runnable shows it again after layout.
            board.resetTutorialStep();
            UIApplication.gameScore = 0;
            scoreText.setText("0");
            handPointer.setVisibility(View.GONE);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the selection highlight unless the pause dialog is on screen, because that
        // dialog's dismiss listener does it instead.
        if ((board != null && pauseDialog == null) || (board != null && pauseDialog != null && !pauseDialog.isShowing())) {
            board.highlightSelected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When stopping without finishing, the pause dialog's native ad is hidden first. Both
        // dialogs are then dismissed.
        if (!isFinishing() && CmsAds.isNativeAdEnabled()) {
            if (pauseDialog != null && pauseDialog.isShowing()) {
                pauseDialog.hideNativeAd();
            }
        }
        if (pauseDialog != null && pauseDialog.isShowing()) {
            pauseDialog.dismiss();
        }
        if (shopDialog != null && shopDialog.isShowing()) {
            shopDialog.dismiss();
        }

        // A tutorial board is never saved, so only a real game is restored by loadBoard in
        // setupViews.
        if (board != null) {
            board.unhighlightSelected();
            if (!board.isTutorial()) {
                board.saveBoard();
            }
        }
        // The score is written on every stop so setupViews can read it back from "gamescore".
        AppPreferences.getInstance(this).getPreferences().edit().putInt("gamescore", UIApplication.gameScore).apply();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onAdLoaded(String placement) {
        // Only the banner placement is handled here. Its view replaces whatever adHolder held, and
        // the holder is shown.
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
    public void onAdHidden(String placement) {
        super.onAdHidden(placement);

        // Any hidden placement hides the banner holder, whichever placement it was.
        if (adHolder != null) {
            adHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdShown(String placement) {
        super.onAdShown(placement);
        // The loading overlay opened in setupViews is hidden as soon as any ad appears.
        LoadingManager.getInstance().hide();
    }

    @Override
    public void onAdFailed(String placement) {
        super.onAdFailed(placement);
        // A failed ad dismisses the overlay and, after one second, fades in the hand that
        // setupViews set to alpha 0.
        LoadingManager.getInstance().dismiss();

        handPointer.animate()
                .alpha(1)
                .setStartDelay(1000)
                .start();
    }

    @Override
    public void onCmsRestarted() {
        super.onCmsRestarted();
        // After the ad system restarts, the loading overlay is shown again only when the cached
        // "showLoadingAfterCMSRestart" string is YES.
        LoadingManager.getInstance().showWhen(this, getString(R.string.cms_app_start), StringCache.getInstance().get("showLoadingAfterCMSRestart").equalsIgnoreCase("YES"));
    }

    @Override
    public void onNativeAdLoaded(String placement) {
        // A native ad for the native placement goes into the pause dialog only when "nativesPause"
        // is YES, the dialog is showing and it has no native ad shown yet.
        if (placement.equalsIgnoreCase(getString(R.string.cms_native))) {
            if (StringCache.getInstance().get("nativesPause").equalsIgnoreCase("YES")) {
                if (pauseDialog != null && pauseDialog.isShowing()) {
                    if (!pauseDialog.isNativeShown()) {
                        pauseDialog.showNativeAd();
                    }
                }
            }
        }
    }

    @Override
    public void onNativeAdChanged(String placement) {
        super.onNativeAdChanged(placement);
        // On a change, an open pause dialog refreshes its native ad without the placement and
        // setting checks used in onNativeAdLoaded.
        if (pauseDialog != null && pauseDialog.isShowing()) {
            pauseDialog.showNativeAd();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 234323 is the request code used by onGameOver. The result code 12121 means restart.
        // Any other result, including a cancel, finishes this activity.
        if (requestCode == 234323) {
            if (resultCode == 12121) { // restart
                restartGame();
            } else {
                board.setVisibility(View.INVISIBLE);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first tries the exit ad. If one is shown, the activity finishes later, when
        // onAdClosed reports that placement.
        if (!CmsAds.showAdIfReady(this, getString(R.string.cms_app_exit))) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRewardEarned(String placement) {
        super.onRewardEarned(placement);

        // Marks the reward so that onAdClosed for the video plays the free-bomb animation.
        // Dragging comes back, the video button gives way to the count, and the stored count rises
        // by one, for example from 0 to 1.
        bombVideoPending = true;

        bombImage.setOnTouchListener(bombTouchListener);
        watchVideoHolder.setOnClickListener(null);
        watchVideoHolder.setVisibility(View.GONE);
        bombCountText.setVisibility(View.VISIBLE);

        int bombCount = AppPreferences.getInstance(this).getPreferences().getInt("bombscount", 10);
        AppPreferences.getInstance(this).getPreferences().edit().putInt("bombscount", bombCount + 1).apply();

        updateBombCount();
    }

    @Override
    public void onAdClicked(String placement) {
        super.onAdClicked(placement);
    }

    @Override
    public void onAdClosed(String placement) {
        super.onAdClosed(placement);
        // Three placements are handled: the exit ad closes the activity, the video ad animates a
        // free bomb only when a reward was earned, and the start ad fades the hand in.
        if (placement.equalsIgnoreCase(getString(R.string.cms_app_exit))) {
            finish();
        } else if (placement.equalsIgnoreCase(getString(R.string.cms_video))) {
            if (bombVideoPending) {
                bombVideoPending = false;

                // Dragging stays off until the free-bomb animation ends and attaches the listener
                // again.
                bombImage.setOnTouchListener(null);

                // During the animation the label shows one less than the stored count, so the
                // count visibly rises when updateBombCount runs at the end. Example: stored 1
                // shows 0, then 1. A stored 0 leaves the label as it is.
                int bombCount = AppPreferences.getInstance(this).getPreferences().getInt("bombscount", 10);

                if ((bombCount - 1) >= 0) {
                    bombCount--;
                    bombCountText.setText(String.valueOf(bombCount));
                }

                // Waits 300 ms before starting the animation, which then adds its own 500 ms start
                // delay.
                new CountDownTimer(300, 100) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        animateBombFromFreeBomb();
                    }
                }.start();
            }
        } else if (placement.equalsIgnoreCase(getString(R.string.cms_app_start))) {
            handPointer.animate()
                    .alpha(1)
                    .setStartDelay(1000)
                    .start();
        }
    }

    /**
     * Shows the free-bomb circle and puts bombImage centered over it in screen coordinates. After
     * 500 ms, over one second, it scales the bomb to the mask's scale, moves it to the mask's
     * position and fades the circle out. At the end dragging is back on, the count is refreshed
     * with a 1.2 to 1.0 pulse and the circle is hidden.
     */
    private void animateBombFromFreeBomb() {
        freeBombHolder.setVisibility(View.VISIBLE);
        freeBombHolder.setAlpha(1.0f);

        resetBombScale();

        int[] freeBombXY = {0, 0};
        freeBombCircle.getLocationOnScreen(freeBombXY);

        // The offsets center the bomb in the circle. A 200 by 200 circle and an 80 by 80 bomb give
        // 60 and 60.
        int offsetX = (freeBombCircle.getWidth() / 2) - (bombImage.getWidth() / 2);
        int offsetY = (freeBombCircle.getHeight() / 2) - (bombImage.getHeight() / 2);

        bombImage.setX(freeBombXY[0] + offsetX);
        bombImage.setY(freeBombXY[1] + offsetY);

        bombImage.setVisibility(View.VISIBLE);

        AnimatorSet animSetXY = new AnimatorSet();

        ObjectAnimator o1 = ObjectAnimator.ofFloat(bombImage, View.SCALE_X, BombShadowBuilder.scale, bombMask.getScaleX());
        ObjectAnimator o2 = ObjectAnimator.ofFloat(bombImage, View.SCALE_Y, BombShadowBuilder.scale, bombMask.getScaleY());
        ObjectAnimator o3 = ObjectAnimator.ofFloat(bombImage, View.TRANSLATION_X, bombMask.getX());
        ObjectAnimator o4 = ObjectAnimator.ofFloat(freeBombHolder, View.ALPHA, 1.0f, 0.0f);
        ObjectAnimator o5 = ObjectAnimator.ofFloat(bombImage, View.TRANSLATION_Y, bombMask.getY());

        animSetXY.playTogether(o1, o2, o3, o4, o5);
        animSetXY.setStartDelay(500);
        animSetXY.setDuration(1000);
        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bombImage.setOnTouchListener(bombTouchListener);
                updateBombCount();

                ObjectAnimator oa1 = ObjectAnimator.ofFloat(bombCountText, "scaleX", 1.2f, 1.0f);
                oa1.start();

                ObjectAnimator oa2 = ObjectAnimator.ofFloat(bombCountText, "scaleY", 1.2f, 1.0f);
                oa2.start();

                freeBombHolder.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animSetXY.start();
    }

    @Override
    public void onResumeGame() {
    }

    @Override
    public void onRestartGame() {
        // Restart from the pause dialog takes the same path as a restart after game over.
        restartGame();
    }

    @Override
    public void onClick(View view) {
        // Each button opens only when none of the three flags is set. The flag is cleared by a
        // timer (1000 ms for the shop, 800 ms for the others), not by the screen closing.
        switch (view.getId()) {

            case R.id.btnShop: {

                if (!shopOpen && !pauseOpen && !leaderBoardOpen) {
                    shopOpen = true;

                    // The shop receives the board and a blurred screenshot of the content view's
                    // first child.
                    shopDialog = new ShopDialog(this, board, BitmapUtils.blurBitmap(this, BitmapUtils.captureView((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0))));

                    new CountDownTimer(1000, 100) {
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                            shopOpen = false;
                        }
                    }.start();

                    shopDialog.show();
                }
                break;
            }

            case R.id.btnLeaderBoard: {

                // The leaderboard needs a connection. Without one a toast is shown and no flag is
                // set.
                if (NetworkChecker.isConnected(this)) {

                    if (!leaderBoardOpen && !shopOpen && !pauseOpen) {
                        leaderBoardOpen = true;

                        // The blurred screenshot is stored in the static
                        // UIApplication.backgroundBitmap before the leaderboard activity starts.
                        UIApplication.backgroundBitmap = BitmapUtils.blurBitmap(this, BitmapUtils.captureView((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0)));

                        Intent i = new Intent(this.getApplicationContext(), LeaderBoardActivity.class);

                        startActivity(i);

                        new CountDownTimer(800, 100) {
                            @Override
                            public void onTick(long l) {
                            }

                            @Override
                            public void onFinish() {
                                leaderBoardOpen = false;
                            }
                        }.start();

                    }
                } else { // Nemamo internet konekciju.
                    Toast.makeText(this, getString(R.string.loadingLeaderboardNoInternet), Toast.LENGTH_SHORT).show();
                }

                break;
            }

            case R.id.btnPause: {

                if (!pauseOpen && !shopOpen && !leaderBoardOpen) {
                    pauseOpen = true;

                    // The flag stays set for 800 ms even if showPauseDialog shows nothing because
                    // the capture failed.
                    showPauseDialog();

                    new CountDownTimer(800, 100) {
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                            pauseOpen = false;
                        }
                    }.start();

                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Metoda cime dobija signal iz board-a, da je doslo do match-a lopti i da treba animirati "+points" na polju matcha.
     *
     * @param match  - pozicija match-a.
     * @param points - broj poena.
     */
    @Override
    public void onMatchEffect(float[] match, int points) {
        if (pointsText != null) {
            // Scores under 2000 use the normal label and 2000 or more use the bonus label, each
            // placed at the match point first. Example: 1500 uses pointsText and 2400 uses
            // pointsBonusText.
            if (points < 2000) {
                pointsText.setX(match[0]);
                pointsText.setY(match[1]);

                showPoints(pointsText, match, points);
            } else {
                pointsBonusText.setX(match[0]);
                pointsBonusText.setY(match[1]);

                showPoints(pointsBonusText, match, points);
            }
        }
    }

    @Override
    public void onScoreChanged() {
        // Shows whatever UIApplication.gameScore currently holds.
        updateScore();
    }

    @Override
    public void onBombCountChanged() {
        // Shows the stored bomb count read fresh from preferences.
        updateBombCount();
    }

    private void updateScore() {
        scoreText.setText("" + UIApplication.gameScore);
    }

    @Override
    public void onGameOver(final int score) {

        // Zeroes the score at once, then captures and blurs the whole content view. After 500 ms
        // it plays the wrong sound and opens GameCompletedActivity for a result with the final
        // score, and onActivityResult then restarts or finishes.
        UIApplication.gameScore = 0;
        UIApplication.backgroundBitmap = BitmapUtils.blurBitmap(this, BitmapUtils.captureView((ViewGroup) findViewById(android.R.id.content)));
        new CountDownTimer(500, 100) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                SoundPlayer.getInstance(getApplicationContext()).play(new int[]{R.raw.wrong});
                Intent i = new Intent(MainActivity.this, GameCompletedActivity.class);
                i.putExtra("gamescore", score);
                startActivityForResult(i, 234323);
                MainActivity.this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
            }
        }.start();
    }

    @Override
    public void showBombHint(int[] hintXY, boolean tutorialActive) {

        // There are three cases. A null hint turns dragging on and hides the hand. A hint outside
        // the active tutorial moves the pointing hand to it. In the active tutorial, dragging is
        // turned on and the hand appears at the bomb.
        if (hintXY != null) {
            if (tutorialActive) {
                bombImage.setOnTouchListener(bombTouchListener);
                int[] bombXY = {0, 0};
                bombImage.getLocationOnScreen(bombXY);

                int[] bombPosition = new int[2];
                board.getPieces().get(36).getLocationOnScreen(bombPosition);

                // Ako animacija ne postoji, kreiramo je.
                if (handAnimation == null) {
                    handPointer.setBackgroundResource(R.drawable.hand_pointer);
                    handAnimation = (AnimationDrawable) handPointer.getBackground();
                }

                // On a tutorial board the hand slides toward piece 36 forever, until a correct
                // tutorial drop or restartGame cancels it. Otherwise it points at the bomb with
                // the frame animation.
                if (board.isTutorial()) {
                    if (handAnimation != null) {
                        handAnimation.stop();
                    }

                    handPointer.setX(bombXY[0]);
                    handPointer.setY(bombXY[1]);
                    handPointer.setImageResource(R.drawable.hand_1);
                    handPointer.setBackgroundResource(0);
                    handPointer.setScaleX(-1);
                    handPointer.setVisibility(View.VISIBLE);

                    // X runs from one cell left of the bomb to one cell left of piece 36, and Y
                    // from half a cell above each. With cellSize 60 the offsets are 60 and 30.
                    handMoveX = ObjectAnimator.ofFloat(handPointer, View.X, bombXY[0] - SharedCounter.cellSize, bombPosition[0] - SharedCounter.cellSize).setDuration(1500);
                    handMoveY = ObjectAnimator.ofFloat(handPointer, View.Y, bombXY[1] - (SharedCounter.cellSize / 2), bombPosition[1] - (SharedCounter.cellSize / 2)).setDuration(1500);

                    handMoveX.setRepeatCount(ValueAnimator.INFINITE);
                    handMoveY.setRepeatCount(ValueAnimator.INFINITE);

                    handMoveX.start();
                    handMoveY.start();
                } else {
                    handPointer.setVisibility(View.VISIBLE);
                    handPointer.setBackgroundDrawable(handAnimation);

                    // Places the hand 1.5 cells left of and one cell above the bomb. With cellSize
                    // 60 that is 90 and 60 pixels.
                    int tempX = bombXY[0] - 3 * SharedCounter.cellSize / 2;
                    int tempY = bombXY[1] - SharedCounter.cellSize;

                    handPointer.setX(tempX);
                    handPointer.setY(tempY);
                    handPointer.setScaleX(-1);

                    if (handAnimation != null && !handAnimation.isRunning()) {
                        handAnimation.start();
                    }
                }
            } else {
                moveHand(hintXY);
            }
        } else {
            bombImage.setOnTouchListener(bombTouchListener);
            handPointer.setVisibility(View.GONE);
        }
    }

    /**
     * Metoda koja pokazuje animirane poene na kvadratu gde je uradjen match.
     *
     * @param v      - TextView u kome se prikazuju poeni.
     * @param match  - pozicija match-a.
     * @param points - broj poena.
     */
    void showPoints(final TextView v, float[] match, final int points) {
        // The label shows "+points". After 300 ms it rises one cell while fading out and growing
        // to 1.3 times over 700 ms.
        v.setText("+" + points);
        v.setAlpha(1f);

        AnimatorSet animSetXY = new AnimatorSet();

        // Horizontal translation stays at match[0] for the whole set, while vertical translation
        // moves from match[1] up by one cell.
        ObjectAnimator o1 = ObjectAnimator.ofFloat(v, "translationX", match[0], match[0]).setDuration(700);
        ObjectAnimator o2 = ObjectAnimator.ofFloat(v, "translationY", match[1], match[1] - SharedCounter.cellSize).setDuration(700);
        ObjectAnimator oAlpha = ObjectAnimator.ofFloat(v, "alpha", 1f, 0f).setDuration(700);
        ObjectAnimator oScaleX = ObjectAnimator.ofFloat(v, "scaleX", 1f, 1.3f).setDuration(700);
        ObjectAnimator oScaleY = ObjectAnimator.ofFloat(v, "scaleY", 1f, 1.3f).setDuration(700);

        animSetXY.playTogether(o1, o2, oAlpha, oScaleX, oScaleY);
        animSetXY.setStartDelay(300);
        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                v.setAlpha(0f);

                // Points reach the score only when the animation ends, about one second after the
                // match. Each animation adds its own points, even when one label is reused for
                // close matches.
                UIApplication.gameScore += points;
                scoreText.setText(UIApplication.gameScore + "");
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animSetXY.start();
    }

    /**
     * <p/>
     * Drag listener za bombu.
     */
    class BombDragListener implements View.OnDragListener {

        /**
         * Returning true, including for ACTION_DRAG_STARTED, keeps the root receiving the rest of
         * the drag, the drop included. ACTION_DRAG_EXITED returns false.
         */
        @Override
        public boolean onDrag(View v, DragEvent event) {
            Log.d("Lines: ", "" + event.getAction());
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    Log.d("Lines: ", "DRAG_STARTED");

                    // Sakrij rucicu odmah po startu draga.
                    if (!board.isTutorial()) {
                        // This applies only outside the tutorial, where the hand keeps guiding the
                        // bomb toward the board.
                        if (handPointer != null && handPointer.getVisibility() == View.VISIBLE) {
                            handPointer.setVisibility(View.GONE);
                            if (handAnimation != null) {
                                handAnimation.stop();
                            }
                        }
                    }
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    // Leaving the root view sends the bomb back to its holder.
                    returnBombToMask();

                    Log.d("Lines: ", "DRAG_EXITED");
                    return false;
                case DragEvent.ACTION_DRAG_ENDED:
                    Log.d("Lines: ", "DRAG_ENDED");
                    break;
                case DragEvent.ACTION_DROP:
                    int[] boardLocation = {0, 0};
                    board.getLocationOnScreen(boardLocation);

                    // The shown bomb is centered on the drop point and lifted by half of its
                    // layout height times the shadow scale.
                    bombImage.setX((int) event.getX() - bombImage.getWidth() / 2);
                    bombImage.setY((int) event.getY() - Math.round(BombShadowBuilder.scale * bombImage.getLayoutParams().height / 2f) - bombImage.getHeight() / 2);

                    // The same lift applies to the point used for the hit test and the blast.
                    // Example: a drop at (400, 900) with layout height 80 and shadow scale 1.5
                    // gives ry = 900 - 60 = 840.
                    int rx = (int) event.getX();
                    int ry = ((int) event.getY()) - Math.round(BombShadowBuilder.scale * bombImage.getLayoutParams().height / 2f);

                    // The drop event gives coordinates in the root view, which holds this
                    // listener. Subtracting the board's screen location turns them into
                    // board-local coordinates, which isPointInside, getViewRect and explodeInRect
                    // compare against.
                    int[] dragPoint = {rx - boardLocation[0], ry - boardLocation[1]};

                    if (board != null) {

                        // Da li je vrednost X,Y unutar bord-a.
                        if (board.isPointInside(dragPoint)) {

                            // Ako nije tutorial.
                            if (!board.isTutorial()) {

                                // Ako ima dovoljno bombi da baci na board.
                                if (AppPreferences.getInstance(MainActivity.this).getPreferences().getInt("bombscount", 10) > 0) {
                                    // The stored count drops by one and is saved with apply. When
                                    // it reaches zero, the watch-video button takes the place of
                                    // the count.
                                    int bombCount = AppPreferences.getInstance(MainActivity.this).getPreferences().getInt("bombscount", 10) - 1;
                                    AppPreferences.getInstance(MainActivity.this).getPreferences().edit().putInt("bombscount", bombCount).apply();

                                    if (bombCount == 0) {
                                        showWatchVideoButton();
                                    }

                                    bombCountText.setText(bombCount + "");

                                    // The bomb shrinks, the particle view moves to the bomb's drop
                                    // spot and bursts, and the board clears the three-cell square
                                    // around dragPoint.
                                    hideBomb();
                                    particlesHolder.setLayoutParams(bombImage.getLayoutParams());
                                    particlesHolder.setX(bombImage.getX());
                                    particlesHolder.setY(bombImage.getY());
                                    playParticles();
                                    explodeBombAt(dragPoint);


                                    // Tek sada osvezimo board.
                                    new CountDownTimer(400, 100) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {

                                        }

                                        @Override
                                        public void onFinish() {
                                            if (board != null) {
                                                // The board is resolved 400 ms after the blast, with
                                                // false passed as it stands.
                                                board.resolveBoard(false);
                                            }
                                        }
                                    }.start();
                                }
                            } else {
                                // Tutorijal je aktivan.
                                BubbleView bubblePlaced = board.getPieces().get(36);

                                Rect bubbleRect = new Rect();

                                // In the tutorial a drop counts only inside piece 36's rectangle
                                // from getViewRect. Anywhere else on the board, the bomb goes back
                                // to its holder.
                                AppPreferences.getViewRect(bubblePlaced, bubbleRect);

                                if (bubbleRect.contains(dragPoint[0], dragPoint[1])) { // Koordinate spustene bombe su iznad centralne lopte.

                                    // A correct tutorial drop stops the sliding hand and moves the
                                    // tutorial on to piece 47, which gets clickable and becomes
                                    // the state. The animated hand then points there, and the bomb
                                    // is spent without changing the stored count before dragging
                                    // is turned off.
                                    handPointer.setImageResource(0);
                                    handPointer.setScaleX(1);

                                    handMoveX.cancel();
                                    handMoveY.cancel();

                                    BubbleView currentPiece = board.getPieces().get(47);

                                    board.updateClickable(currentPiece);

                                    board.advanceTutorialStep();
                                    board.setTutorialState(47);


                                    int[] bubbleXY2 = {0, 0};

                                    currentPiece.getLocationOnScreen(bubbleXY2);

                                    moveHand(bubbleXY2);

                                    hideBomb();
                                    particlesHolder.setLayoutParams(bombImage.getLayoutParams());
                                    particlesHolder.setX(bombImage.getX());
                                    particlesHolder.setY(bombImage.getY());
                                    playParticles();

                                    explodeBombAt(dragPoint);

                                    bombImage.setOnTouchListener(null);
                                } else {
                                    returnBombToMask();
                                }
                            }
                        } else {
                            // A drop outside the board sends the bomb back to its holder.
                            returnBombToMask();
                        }
                    }

                    Log.d("Lines: ", "DRAG_DROP");
                    break;
                default:
                    break;
            }
            return true;
        }

    }

    /**
     * Touch listener za bombu.
     */
    private final class BombTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Touches are ignored while any of the three flags is set or the board is full.
            // Returning false lets the event pass on.
            if (pauseOpen || leaderBoardOpen || shopOpen || (board != null && board.isFull())) {
                return false;
            }

            Log.d("Lines: ", "" + event.getAction());

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    downY = event.getY();
                    // Taps made while the hand demonstration runs are not counted.
                    if (!animatingHand) {
                        tapCount++;
                    }
                    Log.d("Lines: ", "DOWN");
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    Log.d("Lines: ", "Cancel");
                    break;
                case MotionEvent.ACTION_UP:
                    // On the release of the second counted tap, tapCount resets. The hand
                    // demonstration then runs only outside the tutorial and only if it is not
                    // already running.
                    if (tapCount == 2) {
                        tapCount = 0;
                        if (board != null && !board.isTutorial() && !animatingHand) {
                            animatingHand = true;
                            animateHandToBoard();
                        }
                    }
                    Log.d("Lines: ", "UP event");

                    // A bomb left invisible is shown again at the mask's scale, set by zero-length
                    // animators.
                    if (bombImage != null && bombImage.getVisibility() == View.INVISIBLE) {
                        ObjectAnimator oa1 = ObjectAnimator.ofFloat(bombImage, View.SCALE_X, BombShadowBuilder.scale, bombMask.getScaleX()).setDuration(0);
                        oa1.start();

                        ObjectAnimator oa2 = ObjectAnimator.ofFloat(bombImage, View.SCALE_Y, BombShadowBuilder.scale, bombMask.getScaleY()).setDuration(0);
                        oa2.start();

                        bombImage.setVisibility(View.VISIBLE);
                        Log.d("Lines: ", "SREDJENOOO");
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    moveX = event.getX();
                    moveY = event.getY();

                    // A move of more than 20 pixels on either axis from the down point starts the
                    // drag, unless the board is animating. Example: down (10, 10) and move (35,
                    // 12) give dx 25, which starts it; move (25, 25) gives 15 and 15, which does
                    // not.
                    float x = moveX - downX;
                    float y = moveY - downY;

                    if (Math.abs(x) > 20 || Math.abs(y) > 20) {

                        // Drag pokrecemo samo ukoliko trenutno nema animacija na tabli.
                        if (board != null && !board.isAnimating()) {
                            Log.d("Lines: ", "udje u uslov");
                            animatingHand = false;
                            tapCount = 0;
                            startDragBomb(v);
                        }
                        // Returns false once the threshold is crossed, whether or not the drag
                        // actually started.
                        return false;
                    }
                    Log.d("Lines: ", "MOVE");
                    break;
                }
                default:
                    break;
            }
            // Returning true for the other events, ACTION_DOWN included, keeps this view receiving
            // the rest of the gesture.
            return true;
        }
    }

}
