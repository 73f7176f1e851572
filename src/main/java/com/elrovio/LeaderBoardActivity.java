/*
 * Shows the game's all-time leaderboard in a scrolling list, moving from identity registration
 * through an optional name prompt to the score fetch. onCreate registers with IdentityManager and
 * shows a progress dialog. onRegistered either loads scores at once or opens NameDialog. An
 * entered name goes to changeUsername, and onUsernameChanged saves it and loads. onScoresFetched
 * pads the list, hands it to the inner adapter, and half a second later dismisses the dialog and
 * scrolls toward the player's row. Every failing callback shows a toast and closes the screen, and
 * the shared cancelled flag makes the callbacks do nothing once the progress dialog has been
 * cancelled.
 */
package com.elrovio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alrario.IdentityManager;
import com.alrario.model.ScoreEntry;
import com.kovacnicaCmsLibrary.CmsActivity;
import com.kovacnicaCmsLibrary.network.NetworkChecker;
import com.elrovio.customComponents.AdListener;
import com.elrovio.customComponents.NameDialog;
import com.elrovio.customComponents.SmoothScrollLinearLayoutManager;
import com.lines98.line98.classicgames.chibble.chuzzle.R;
import com.elrovio.manager.AppPreferences;
import com.elrovio.manager.LoadingManager;
import com.elrovio.manager.SoundPlayer;
import com.elrovio.manager.StringCache;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class LeaderBoardActivity extends CmsActivity implements View.OnClickListener, IdentityManager.IdentityListener, AdListener {

    /**
     * Static receiver that gets onNameEntered and onNameCancelled forwarded before this screen
     * handles them; it is shared by every instance, and when it is null nothing is forwarded.
     */
    public static AdListener nameListener;
    ProgressDialog progressDialog;
    IdentityManager identityManager;
    ImageView changeNameButton;
    NameDialog nameDialog;
    RecyclerView recyclerView;
    RelativeLayout leaderBoardHolder;
    RelativeLayout itemsHolder;
    ImageView closeButton;
    /**
     * Set only when the progress dialog is cancelled; onScoresFetched, onRanked and
     * onUsernameChanged check it first and skip all work once it is true.
     */
    boolean cancelled = false;
    ArrayList<ScoreEntry> entries;
    /**
     * Holds the entry taken off the top of the fetched list when that first entry belongs to the
     * current user; it is written in onScoresFetched and not read anywhere in this class.
     */
    ScoreEntry currentUserEntry;
    /**
     * Last target passed to a smooth scroll; it starts at 0, so a first computed target of 0 takes
     * the direct-jump branch instead.
     */
    int lastScrollPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);
        progressDialog = new ProgressDialog(LeaderBoardActivity.this);
        progressDialog.setMessage(getString(R.string.txtLoading));
        changeNameButton = (ImageView) findViewById(R.id.btnChangeName);
        recyclerView = (RecyclerView) findViewById(R.id.rvContent);
        leaderBoardHolder = (RelativeLayout) findViewById(R.id.rlLeaderBoardHolder);
        itemsHolder = (RelativeLayout) findViewById(R.id.rlItemsHolder);
        closeButton = (ImageView) findViewById(R.id.btnClose);
        identityManager = new IdentityManager(this);
        identityManager.setListener(LeaderBoardActivity.this);
        // Registration runs asynchronously with an empty extra-argument array, and its result
        // comes back through onRegistered, which decides between loading scores and asking for a
        // name.
        identityManager.register(getString(R.string.identityId), new String[0]);
        // The dialog is shown only while the activity is alive, and the board stays invisible
        // until onScoresFetched has real rows to show.
        if (!isFinishing()) {
            progressDialog.show();
            leaderBoardHolder.setVisibility(View.INVISIBLE);
        }
        // The shared blurred backdrop is used only when it exists and has not been recycled;
        // otherwise the layout's own background stays.
        if (UIApplication.backgroundBitmap != null && !UIApplication.backgroundBitmap.isRecycled()) {
            findViewById(R.id.rlLeaderBordRoot).setBackgroundDrawable(new BitmapDrawable(UIApplication.backgroundBitmap));
        }
        changeNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameDialog();
            }
        });
        // Touches outside cannot close the dialog, so only a back press cancels it, and cancelling
        // marks the screen as cancelled before closing it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface pDialog) {
                cancelled = true;
                finish();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.getInstance(getApplicationContext()).play(new int[]{R.raw.popup});
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The popup sound plays on start only for a player who already has a stored "registeruser"
        // name.
        if (AppPreferences.getInstance(this).getPreferences().getString("registeruser", null) != null) {
            SoundPlayer.getInstance(this).play(new int[]{R.raw.popup});
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The sound plays after super has already started finishing the activity, and again only
        // for a registered player.
        if (AppPreferences.getInstance(this).getPreferences().getString("registeruser", null) != null) {
            SoundPlayer.getInstance(this).play(new int[]{R.raw.popup});
        }
    }

    @Override
    public void onActionStarted(String string) {
        super.onActionStarted(string);
        // A CMS action hides the shared loading overlay while it runs, and onActionFinished
        // dismisses it completely.
        LoadingManager.getInstance().hide();
    }

    @Override
    public void onActionFinished(String string) {
        super.onActionFinished(string);
        LoadingManager.getInstance().dismiss();
    }

    @Override
    public void onCmsRestarted() {
        super.onCmsRestarted();
        // After a CMS restart the loading overlay is shown only when the cached
        // "showLoadingAfterCMSRestart" value equals "YES", ignoring case.
        LoadingManager.getInstance().showWhen(
                this,
                getString(R.string.cms_app_start),
                StringCache.getInstance().get("showLoadingAfterCMSRestart").equalsIgnoreCase("YES")
        );
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen while the name prompt is open dismisses it and also closes the
        // activity, so returning later starts again from registration.
        if (nameDialog != null && nameDialog.isShowing()) {
            nameDialog.dismiss();
            finish();
        }
    }

    /**
     * The progress dialog is dismissed first so the prompt is not left behind it. The prompt is
     * created once and reused, and it is shown only when it is not already visible, so repeated
     * taps do not stack dialogs.
     */
    private void showNameDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        if (nameDialog == null) {
            nameDialog = new NameDialog(this);
        }
        if (nameDialog != null && !nameDialog.isShowing()) {
            nameDialog.show();
        }
    }

    private void loadLeaderboard() {
        if (identityManager != null) {
            // Requests the "alltime" scores for the configured discipline and identity; the list
            // arrives asynchronously through onScoresFetched.
            identityManager.fetchScores(getString(R.string.disciplineID), "alltime", getString(R.string.identityId), new boolean[]{true});
        }
    }

    @Override
    public void onRegistered(boolean success) {
        // A stored "registeruser" id means the user is already registered, so the leaderboard
        // loads straight away; otherwise the name dialog asks for a name first, unless the
        // screen is already closing.
        if (success) {
            if (AppPreferences.getInstance(this).getPreferences().getString("registeruser", null) != null) {
                if (!isFinishing()) {
                    if (progressDialog != null) {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                }
                loadLeaderboard();
            } else if (!isFinishing()) {
                showNameDialog();
            }
        } else {
            // A failed registration dismisses the dialog, shows the registration error and closes
            // the screen, with no retry.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            Toast.makeText(this, getString(R.string.registerUserError), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onScoresFetched(boolean success, ArrayList<ScoreEntry> pEntries) {
        // An empty or failed result takes the error branch below, so the screen never shows an
        // empty board.
        if (!cancelled) {
            if (success && pEntries != null && pEntries.size() > 0) {
                // The list object is reused between fetches and its contents are replaced, so a
                // reload after a rename never keeps rows from the earlier fetch.
                if (entries == null) {
                    entries = new ArrayList<>();
                } else {
                    entries.clear();
                }
                entries.addAll(pEntries);
                if (entries != null) {
                    if (entries.size() > 0) {
                        // Only index 0 is checked. A current-user entry deeper in the list stays
                        // in place, and getCurrentUserPosition finds it there.
                        if (entries.get(0).isCurrentUser()) {
                            currentUserEntry = entries.remove(0);
                        }
                    }
                    // null entries pad the top and bottom of the list
                    entries.add(0, null);
                    entries.add(null);
                }
                // A new layout manager and adapter are built on every successful fetch instead of
                // notifying an existing adapter.
                LinearLayoutManager layoutManager = new SmoothScrollLinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(new LeaderBoardAdapter(LeaderBoardActivity.this, entries));
                leaderBoardHolder.setVisibility(View.VISIBLE);
                // Waits 500 ms, with empty ticks, before dismissing the dialog and scrolling. The
                // visible-position lookups below need a list that has already been laid out,
                // because before layout they report no position.
                new CountDownTimer(500, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                        // Because index 0 is always a null spacer, a real match is at least 1, and
                        // -1 (no current user) skips scrolling.
                        if (getCurrentUserPosition() > 0) {
                            if (layoutManager != null) {
                                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                                int lastVisible = layoutManager.findLastVisibleItemPosition();
                                int elementsVisible = Math.abs(lastVisible - firstVisible);
                                // The target is offset by the middle of the visible window. For
                                // example, with rows 1 to 9 visible, 8 / 2 = 4 gives a middle of
                                // 5, so a player at position 20 gives a target of 15.
                                int middleElementIndex = firstVisible + elementsVisible / 2;
                                int userPosition = getCurrentUserPosition();
                                int realScrollPosition = userPosition - middleElementIndex;
                                // A new target scrolls smoothly and is remembered; a repeat of the
                                // last target jumps straight to it instead. Both bring the target
                                // to the top.
                                if (lastScrollPosition != realScrollPosition) {
                                    recyclerView.smoothScrollToPosition(realScrollPosition);
                                    lastScrollPosition = realScrollPosition;
                                } else {
                                    layoutManager.scrollToPositionWithOffset(realScrollPosition, 0);
                                }
                            }
                        }
                    }
                }.start();
            } else {
                // Both the no-internet and server-error cases toast and close; NetworkChecker only
                // chooses which message is shown.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                Toast.makeText(
                        this,
                        NetworkChecker.isConnected(this) ? getString(R.string.loadingLeaderboardError) : getString(R.string.loadingLeaderboardNoInternet),
                        Toast.LENGTH_SHORT
                ).show();
                finish();
            }
        }
    }

    /**
     * Returns the index of the first non-null entry flagged as the current user in the padded
     * list, skipping spacers, or -1 when the list is missing or has no such entry.
     */
    private int getCurrentUserPosition() {
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i) != null && entries.get(i).isCurrentUser()) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void onRanked(boolean success, String rank) {
        if (!cancelled) {
            if (success && identityManager != null) {
                loadLeaderboard();
            } else {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                Toast.makeText(
                        this,
                        NetworkChecker.isConnected(this) ? getString(R.string.loadingLeaderboardError) : getString(R.string.loadingLeaderboardNoInternet),
                        Toast.LENGTH_SHORT
                ).show();
                finish();
            }
        }
    }

    @Override
    public void onUsernameChanged(boolean success) {
        if (!cancelled) {
            if (success && identityManager != null) {
                // The player's name is saved before loading, so the next identity callback skips
                // the name dialog.
                AppPreferences.getInstance(this).getPreferences().edit().putString("registeruser", identityManager.getUserName()).apply();
                // The progress dialog is shown again because showNameDialog dismissed it before
                // the prompt opened.
                if (!isFinishing()) {
                    if (progressDialog != null) {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                }
                loadLeaderboard();
            } else {
                // A rejected or failed rename closes the screen without storing a name, so the
                // next visit asks for one again.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                Toast.makeText(
                        this,
                        NetworkChecker.isConnected(this) ? getString(R.string.loadingLeaderboardError) : getString(R.string.loadingLeaderboardNoInternet),
                        Toast.LENGTH_SHORT
                ).show();
                finish();
            }
        }
    }

    /**
     * This activity-level click handler does nothing; the close and change-name buttons use their
     * own listeners set in onCreate.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onNameEntered(String userName) {
        if (nameListener != null) {
            nameListener.onNameEntered(userName);
        }
        if (identityManager != null) {
            if (!isFinishing()) {
                if (progressDialog != null) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            }
            identityManager.changeUsername(userName);
        }
    }

    @Override
    public void onNameCancelled() {
        if (nameListener != null) {
            nameListener.onNameCancelled();
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        finish();
    }

    /**
     * The adapter binds ScoreEntry rows; a null entry is an invisible spacer and place "-2" is a
     * gap row.
     */
    class LeaderBoardAdapter extends RecyclerView.Adapter<LeaderBoardAdapter.LeaderBoardViewHolder> {

        Activity activity;
        LayoutInflater inflater;
        ArrayList<ScoreEntry> entries;
        int nameColor;
        int placeColor;
        int scoreColor;
        int currentUserNameColor;
        int currentUserPlaceColor;
        int currentUserScoreColor;
        int cellHeight;

        public LeaderBoardAdapter(Activity pActivity, ArrayList<ScoreEntry> pEntries) {
            activity = pActivity;
            inflater = LayoutInflater.from(activity);
            entries = pEntries;
            // Each color comes from the string cache as hex digits without a leading "#". A value
            // that Color.parseColor cannot read throws, and the adapter is then never built.
            nameColor = Color.parseColor("#" + StringCache.getInstance().get("leaderboardCellNameColor"));
            placeColor = Color.parseColor("#" + StringCache.getInstance().get("leaderboardCellPlaceColor"));
            scoreColor = Color.parseColor("#" + StringCache.getInstance().get("leaderboardCellScoreColor"));
            currentUserNameColor = Color.parseColor("#" + StringCache.getInstance().get("leaderboardCurrentUserNameColor"));
            currentUserPlaceColor = Color.parseColor("#" + StringCache.getInstance().get("leaderboardCurrentUserPlaceColor"));
            currentUserScoreColor = Color.parseColor("#" + StringCache.getInstance().get("leaderboardCurrentUserScoreColor"));
            // Row height is 7.2% of the screen width, rounded. For example, a width of 1080 gives
            // 1080 × 0.72 / 10 = 77.76, which rounds to 78 px; a gap row is then 156 px and the
            // top spacer 39 px.
            cellHeight = Math.round(AppPreferences.getInstance(pActivity).getScreenWidth() * 0.72f / 10f);
        }

        @Override
        public void onBindViewHolder(LeaderBoardViewHolder leaderBoardViewHolder, int position) {
            bindItem(leaderBoardViewHolder, position);
        }

        @Override
        public LeaderBoardViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            return inflateViewHolder(viewGroup, position);
        }

        public LeaderBoardViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            LeaderBoardViewHolder holder = new LeaderBoardViewHolder(inflater.inflate(R.layout.leaderboard_item_layout, parent, false));
            return holder;
        }

        public void bindItem(LeaderBoardAdapter.LeaderBoardViewHolder holder, int position) {
            // Every visibility, background and height is set again on each bind because holders
            // are recycled, and a holder last used as a gap or spacer would otherwise keep that
            // look on a normal row.
            ScoreEntry item = entries.get(position);
            if (item != null) {
                holder.rootLayout.setVisibility(View.VISIBLE);
                holder.rootLayout.setBackgroundResource(0);
                holder.rootLayout.getLayoutParams().height = cellHeight;
                holder.dotsImage.setVisibility(View.INVISIBLE);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.placeText.setVisibility(View.VISIBLE);
                holder.scoreText.setVisibility(View.VISIBLE);
                // place "-2" marks a gap row that shows dots instead of a score
                if (!item.getRank().equalsIgnoreCase("-2")) {
                    // Ordinary rows use the plain tab and colors, and the current user's row
                    // switches to the green tab and its own colors.
                    holder.rootLayout.setBackgroundResource(R.drawable.leaderboard_tab);
                    holder.nameText.setText(item.getName());
                    holder.placeText.setText(item.getRank());
                    holder.scoreText.setText(item.getScore());
                    holder.placeText.setTextColor(this.placeColor);
                    holder.nameText.setTextColor(this.nameColor);
                    holder.scoreText.setTextColor(this.scoreColor);
                    if (item.isCurrentUser()) {
                        holder.rootLayout.setBackgroundResource(R.drawable.leaderboard_tab_green);
                        holder.placeText.setTextColor(this.currentUserPlaceColor);
                        holder.nameText.setTextColor(this.currentUserNameColor);
                        holder.scoreText.setTextColor(this.currentUserScoreColor);
                    }
                } else {
                    holder.rootLayout.setBackgroundResource(0);
                    holder.rootLayout.getLayoutParams().height = cellHeight * 2;
                    holder.dotsImage.setVisibility(View.VISIBLE);
                    holder.nameText.setVisibility(View.INVISIBLE);
                    holder.placeText.setVisibility(View.INVISIBLE);
                    holder.scoreText.setVisibility(View.INVISIBLE);
                }
            } else {
                // Spacers are invisible but still take up space. The first one is half a row high
                // and the last one a full row, so the real rows sit off both list edges.
                holder.rootLayout.setVisibility(View.INVISIBLE);
                if (position == 0) {
                    holder.rootLayout.getLayoutParams().height = cellHeight / 2;
                } else {
                    holder.rootLayout.getLayoutParams().height = cellHeight;
                }
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the two null spacers, so a fetch of n rows (after any top
            // current-user row is removed) gives n + 2 items.
            return entries.size();
        }

        class LeaderBoardViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout rootLayout;
            AutofitTextView placeText;
            AutofitTextView nameText;
            AutofitTextView scoreText;
            ImageView dotsImage;

            public LeaderBoardViewHolder(View itemView) {
                super(itemView);
                placeText = (AutofitTextView) itemView.findViewById(R.id.txtUserPosition);
                nameText = (AutofitTextView) itemView.findViewById(R.id.txtUserName);
                scoreText = (AutofitTextView) itemView.findViewById(R.id.txtScore);
                rootLayout = (RelativeLayout) itemView.findViewById(R.id.rlLeaderBordItemRoot);
                dotsImage = (ImageView) itemView.findViewById(R.id.imgLeaderBoardDots);
                // The height is set when the holder is created and is then set again by bindItem
                // for each kind of row.
                rootLayout.getLayoutParams().height = cellHeight;
            }
        }
    }
}
