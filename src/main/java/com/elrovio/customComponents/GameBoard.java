/*
 * Runs an 8-by-7 board of BubbleView cells. The player taps a piece, then an empty cell, and the
 * piece walks the shortest chain of empty cells found by a breadth-first search. After each move,
 * runs of four or more equal pieces are cleared and scored; a run counts when it passes through
 * the middle column horizontally, or anywhere vertically. Otherwise up to three pieces spawn, and
 * the game ends once isFull holds. grid, pieces and the child views must stay aligned in row-major
 * order. Events go out through BoardListener, which the host Context implements, and bombs, the
 * saved board and tutorial progress live in preferences.
 */
package com.elrovio.customComponents;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elrovio.SharedCounter;
import com.elrovio.UIApplication;
import com.elrovio.skins.BoardSkin;
import com.elrovio.manager.AppPreferences;
import com.elrovio.manager.SkinRegistry;
import com.elrovio.manager.SoundPlayer;
import com.lines98.line98.classicgames.chibble.chuzzle.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class GameBoard extends RelativeLayout implements View.OnClickListener{

    /**
     * Board state in row-major order, 8 rows by 7 columns. -1 marks an empty cell, and any other
     * value is a piece type. setup may replace this array with the caller's own.
     */
    int [][] grid = new int[8][7];
    BoardSkin skin;
    BoardListener listener;
    /**
     * Holds one BubbleView per cell at index row * 7 + column, so pieces.get(i) is the view drawn
     * in cell i. Moves keep this true by swapping list entries together with child views and grid
     * values.
     */
    ArrayList<BubbleView> pieces;
    /**
     * Half a cell of space above row 0. Every piece's y is shifted by it, and the minimum height
     * includes it.
     */
    int topOffset = 0;
    BubbleView selectedPiece;
    /**
     * Scratch list that findHorizontalMatches and findVerticalMatches refill on each resolveBoard;
     * each entry is one run of {row, column} pairs.
     */
    ArrayList<ArrayList<int[]>> matches = new ArrayList<ArrayList<int[]>>();
    BoardBackground background;

    boolean tutorialActive = false;
    /**
     * Cell index the tutorial currently points at (row * 7 + column), or -1 once the tutorial
     * ends. onPieceClicked sets it and getTutorialCurrentState reads it.
     */
    int tutorialState;

    boolean paused = false;
    boolean gameOver = false;
    /**
     * True while a piece walks a path or new pieces pop in; onClick ignores taps while it is set.
     */
    boolean animating = false;

    int boardWidth = 0;
    /**
     * Score sent with the match effect. processMatches overwrites it for each run, so it carries
     * the value of the last run handled.
     */
    int pendingScore = 0;
    /**
     * Screen position of the rightmost cleared piece, passed to onMatchEffect as the effect's
     * origin.
     */
    float[] effectPosition = new float[2];

    int tutorialStep = 0;
    /**
     * Last explosion rectangle, kept only so draw can outline it in debug mode.
     */
    Rect touchArea;
    Rect bounds;

    public GameBoard(Context context){

        super(context);

        // The hosting Context must implement BoardListener, otherwise this cast throws
        // ClassCastException.
        listener = (BoardListener) context;

        // The board takes 90% of the screen width. For a 1080-pixel screen that is 972, giving a
        // cell size of 972 / 7 = 138 by integer division, a top offset of 69 and a minimum height
        // of 8 * 138 + 69 = 1173.
        boardWidth = Math.round(AppPreferences.getInstance(context).getScreenWidth() * 0.9f);
        setMinimumWidth(boardWidth);

        // The cell size is static and set only once, so later boards reuse the first board's size.
        if(SharedCounter.cellSize == 0){
            SharedCounter.cellSize = Math.round(boardWidth / 7);
        }

        topOffset =SharedCounter.cellSize / 2;

        setMinimumHeight(SharedCounter.cellSize * 8 + topOffset);

        if(UIApplication.debugMode){
            // A ViewGroup skips onDraw by default; enabling drawing lets the debug outline in
            // onDraw appear.
            setWillNotDraw(false);
        }


        bombHintShowed = false;

    }

    public void setBoardBackground(BoardBackground background){
        this.background = background;
    }

    /**
     * Builds the board from a saved grid such as loadBoard returns, or, when setup is null, from
     * an empty grid plus three random pieces. Views are created here but get their drawables,
     * positions and click listener only in rebuildViews, so the final call is required.
     */
    public void setup(int[][] setup){
        gameOver = false;
        // The skin id comes from preferences and defaults to 1 when none was chosen.
        skin = new BoardSkin(AppPreferences.getInstance(getContext()).getPreferences().getInt("currentselectedskin", 1));
        if(pieces == null){
            pieces = new ArrayList<BubbleView>();
        }else{
            pieces.clear();
        }
        if(setup!=null){
            tutorialStep = 0;
            // The given array becomes the live grid, so later moves write into it; it must be 8 by
            // 7.
            grid = setup;
            for (int row = 0; row < 8; row++) {
                for (int column = 0; column < 7; column++) {
                    BubbleView bubbleView = new BubbleView(getContext());
                    bubbleView.skinId = skin.id;
                    bubbleView.index = new int[]{row, column};
                    bubbleView.pieceName = grid[row][column];
                    pieces.add(bubbleView);
                }
            }
        }else{
            for (int row = 0; row < 8; row++) {
                for (int column = 0; column < 7; column++) {
                    BubbleView bubbleView = new BubbleView(getContext());

                    bubbleView.skinId = skin.id;
                    bubbleView.index = new int[]{row, column};
                    // Every cell is cleared first so spawnRandomPiece sees 56 empty fields.
                    grid[row][column] = -1;
                    bubbleView.pieceName = grid[row][column];
                    pieces.add(bubbleView);

                }
            }
            // With 56 empty cells this spawns exactly three pieces, without animation because the
            // views are not laid out yet.
            addRandomPieces(false);
        }
        rebuildViews();
    }
    public BubbleView getSelectedPiece(){
        return selectedPiece;
    }

    public void setSelectedPiece(BubbleView bubbleView){
        this.selectedPiece = bubbleView;
    }

    public void advanceTutorialStep(){
        tutorialStep++;
    }

    public void resetTutorialStep(){
        tutorialStep = 0;
    }

    public boolean isTutorial(){
       return tutorialActive;
    }

    public void setIsTutorial(boolean isTutorial){
        this.tutorialActive = isTutorial;
    }
    public ArrayList<BubbleView> getPieces(){
        return pieces;
    }
    /**
     * Applies the skin to every existing view, so pieces must exist and setup has to run first.
     */
    public void setBoardSkin(BoardSkin skin){
        this.skin = skin;
        for (int i = 0; i < pieces.size(); i++) {
            pieces.get(i).setSkin(skin);
        }
        invalidate();
    }

    public void setBombHintShowed(boolean b){
        this.bombHintShowed = b;
    }

    /**
     * Puts a random piece type into a random empty cell and returns that cell's view. It needs at
     * least one empty cell; with none, Random.nextInt(0) throws IllegalArgumentException. The type
     * range is the ball list of skin 1 whatever skin is shown.
     */
    BubbleView spawnRandomPiece(){
        ArrayList<int[]> emptyFields = getListOfEmptyFields();
        int[] pieceToAddIndex = emptyFields.get(random.nextInt(emptyFields.size()));
        int pieceToAddName = random.nextInt(SkinRegistry.getInstance(getContext()).getBallNames(1).size());
        grid[pieceToAddIndex[0]][pieceToAddIndex[1]] = pieceToAddName;
        // The view is found through the row-major index; for example, cell {2, 3} is pieces.get(2
        // * 7 + 3) = pieces.get(17).
        BubbleView piece = pieces.get(pieceToAddIndex[0] * columnNumber + pieceToAddIndex[1]);
        piece.pieceName = pieceToAddName;

        return piece;
    }

    /**
     * Spawns three pieces, or one per empty cell when two or fewer remain; two empty cells get two
     * pieces and fill the board. With animate set, the new views start transparent, the board is
     * laid out again, and each popIn starts 150 ms after the previous one.
     */
    void addRandomPieces(boolean animate){

        ArrayList<BubbleView>pieceList = new ArrayList<BubbleView>();



        if(getListOfEmptyFields().size() > 2){
            for(int i = 0;(i < 3);i++ ){
                BubbleView piece = spawnRandomPiece();
                if(animate)piece.setAlpha(0f);
                pieceList.add(piece);
            }
        }else{

            ArrayList<int[]> emptyFields = getListOfEmptyFields();

            for(int k = 0; k < emptyFields.size(); k++){
                 BubbleView piece = spawnRandomPiece();
                 if(animate)piece.setAlpha(0f);
                pieceList.add(piece);
            }

        }
        // Taps stay blocked until the last pop-in has started. For three pieces the delays are 0,
        // 150 and 300 ms, and the timer below runs for 450 ms.
        if(animate){
            rebuildViews();
            animating = true;

            long startDelay = 0;

            for(BubbleView bubbleView: pieceList){
                bubbleView.popIn(startDelay);
                startDelay+=150;
            }

            // Only onFinish matters; the tick interval does nothing.
            new CountDownTimer(startDelay, 50){

                @Override
                public void onTick(long l) {


                }

                @Override
                public void onFinish() {
                    animating = false;
                }
            }.start();
        }
    }
    int rowNumber = 8;
    int columnNumber = 7;
    Random random = new Random();
    /**
     * Detaches all children and re-adds them from pieces, so child order matches list order again.
     */
    public void rebuildViews(){

        removeAllViews();
        layoutPieces();

    }
    /**
     * Clears the saved board first so a restart cannot resume the old game, then rebuilds from
     * scratch.
     */
    public void resetBoard(){

            bombHintShowed = false;

         AppPreferences.getInstance(getContext()).getPreferences().edit().putString("savedfields",null).apply();

        removeAllViews();

        setup(null);

    }

    public void setTutorialState(int tutorialState){
        this.tutorialState = tutorialState;
    }

    public int getTutorialCurrentState(){
        return tutorialState;
    }

    public boolean isAnimating(){
        return  animating;
    }
    /**
     * When UIApplication.debugMode is set, fewer than 20 empty cells already count as full.
     */
    public boolean isFull() {

        if(UIApplication.debugMode){
            return getListOfEmptyFields().size() < 20;
        }else{
            return  getListOfEmptyFields().size() == 0;
        }
    }

    boolean bombHintShowed  = false;
    /**
     * Below 20 empty cells, resolveBoard may offer the bomb hint.
     */
    boolean isLowOnSpace(){
        return getListOfEmptyFields() != null && getListOfEmptyFields().size() < 20;
    }

    /**
     * Acts only when all 56 cells are empty. A clear made by a match (withoutMatch false) grants
     * 10 bombs and notifies the listener. In both cases the board is refilled with fresh pieces.
     */
    void onBoardCleared(boolean withoutMatch){
        // 8 * 7 = 56, so this holds only when no piece is left.
        if(getListOfEmptyFields().size() == 8 * columnNumber){

            if(!withoutMatch){
                // A missing count reads as 10, so the first grant stores 20.
                int bombCount = AppPreferences.getInstance(getContext()).getPreferences().getInt("bombscount", 10);

                bombCount+=10;
               AppPreferences.getInstance(getContext()).getPreferences().edit().putInt("bombscount", bombCount).apply();
                if(listener!=null){
                    listener.onBombCountChanged();
                    listener.onScoreChanged();

                    // The centre effect, with a score of 2000, is delayed 300 ms so it follows the
                    // bomb-count and score updates.
                    new CountDownTimer(300, 100){

                        @Override
                        public void onTick(long l) {


                        }

                        @Override
                        public void onFinish() {
                            listener.onMatchEffect(new float[]{getWidth() / 2, getHeight() / 2}, 2000);
                        }
                    }.start();
                }
            }

                addRandomPieces(true);

        }
    }

    /**
     * Tests a point in this view's own coordinates, from (0, 0) to (width, height); in debug mode
     * a toast shows the result.
     */
    public boolean isPointInside(int[] point){

        bounds = new Rect(0, 0, getWidth(),getHeight());

        boolean b = bounds.contains(point[0],point[1]);

        if(b){
           if(UIApplication.debugMode) Toast.makeText(getContext(), "Unutra", Toast.LENGTH_SHORT).show();
        }else{
            if(UIApplication.debugMode)Toast.makeText(getContext(), "Vani", Toast.LENGTH_SHORT).show();
        }

        return b;

    }

    /**
     * Points per run length: 4 gives 10, 5 gives 20, 6 gives 50 and 7 gives 100. Shorter runs
     * never arrive here, and a run of 8, possible only down a full column, takes the default of 0.
     */
    private int scoreForMatch(int size){
        int score;
        switch(size){
            case 4:
                score = 10;
                break;

            case 5:
                score = 20;
                break;

            case 6:
                score = 50;
                break;

            case 7:
                score = 100;
                break;

            default:
                score = 0;
                break;
        }
        return score;
    }
    /**
     * Removes every piece whose centre lies inside rect, given in this board's coordinates. grid
     * is cleared at once, so path finding already sees the freed cells while the 200 ms
     * shrink-and-fade still runs.
     */
    public void explodeInRect(Rect rect){
        SoundPlayer.getInstance(getContext()).play(new int[]{R.raw.boom});
       touchArea = rect;
        for (int i = 0; i < pieces.size(); i++) {

            final BubbleView piece = pieces.get(i);



            // Centre in parent coordinates: with cell size 138, the piece at row 1, column 2 sits
            // at x 276 and y 138 + 69, so its centre is (345, 276).
            final int x = ((int) piece.getX()+ piece.getWidth() / 2);
            final int y = ((int) piece.getY()+ piece.getHeight() / 2);

            if(rect.contains(x, y) && piece.pieceName > -1) {
                if(piece == selectedPiece){
                    // A blown-up piece can no longer be moved; stopJump also stops its sound.
                    piece.stopJump();
                    selectedPiece = null;
                }
                piece.pieceName = -1;
                grid[piece.index[0]][piece.index[1]] = -1;
                AnimatorSet set = new AnimatorSet();
                set.playTogether(ObjectAnimator.ofFloat(piece, "scaleX", 1.0f, 0.2f).setDuration(200),ObjectAnimator.ofFloat(piece, "scaleY", 1.0f, 0.2f).setDuration(200),ObjectAnimator.ofFloat(piece, "alpha", 1f, 0f).setDuration(200));
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Scale returns to 1 instantly so the view is full size when it later
                        // holds a piece; rebuildViews then re-applies drawables for the whole
                        // board.
                        ObjectAnimator.ofFloat(piece, "scaleX", 0.2f, 1f).setDuration(0).start();
                        ObjectAnimator.ofFloat(piece, "scaleY", 0.2f, 1f).setDuration(0).start();
                        piece.clearDrawable();
                        rebuildViews();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                set.start();
            }
        }
    }

    /**
     * Empties every cell of every run in grid and in the views, starts staggered pop-outs and
     * reports one match effect. It returns true when at least one run was passed in, which is how
     * resolveBoard chooses between clearing and spawning.
     */
    private boolean processMatches(final ArrayList<ArrayList<int[]>> list){
        boolean greaterThanZero = false;
        if(list!=null && list.size() > 0) {
           pendingScore = 0;
            effectPosition = new float[]{0,0};
            final int[] location = new int[2];

            // Starting at -100 makes the first piece pop out at 0 ms. Each later piece, across all
            // runs, waits 100 ms more.
            long delayMS = -100;
            // Orders cells by column, highest first, so a horizontal run pops out right to left.
            Comparator<int[]> comparator = new Comparator<int []>(){

                @Override
                public int compare(int[] field1, int[] field2) {

                    return field2[1] - field1[1];
                }
            };
            for (ArrayList<int[]> match : list) {

                Collections.sort(match, comparator);

                final int matchSize = match.size();

                pendingScore = scoreForMatch(matchSize);

                for(int i = 0; i < match.size(); i++){
                    int[] rowAndColumn = match.get(i);

                    BubbleView piece = pieces.get(rowAndColumn[0] * columnNumber + rowAndColumn[1]);
                    piece.pieceName = -1;
                    grid[piece.index[0]][piece.index[1]] = -1;

                    piece.getLocationOnScreen(location);
                    // Keeps the piece with the largest screen x; on ties the earlier one stays.
                    if(location[0] > effectPosition[0]){
                        effectPosition[0] = location[0];
                        effectPosition[1] = location[1];
                    }
                   delayMS += 100;
                   piece.popOut(delayMS);
                }
            }

            // In the tutorial, pieces are cleared without an effect or score report.
            if(listener != null && !tutorialActive)listener.onMatchEffect(effectPosition, pendingScore);

            greaterThanZero=true;

        }
        return greaterThanZero;
    }
    /**
     * Runs after each move: it collects runs, clears them if any exist, and otherwise spawns
     * pieces. isCascade chooses what happens when the move made no run: true spawns pieces, then
     * scans once more with false. That second pass clears any run the spawn completed and
     * otherwise only reaches onBoardCleared. Nothing happens once the game is over.
     */
    public void resolveBoard(boolean isCascade){

        if(!gameOver){
            // The list is shared, so old runs must go before the new scan.
            if(matches!=null)matches.clear();
            findHorizontalMatches();
            findVerticalMatches();
            if(!processMatches(matches)){
                // ako nema matcheva
                if(isCascade){
                    // Spawned pieces can complete a run themselves, so the board is scanned again;
                    // passing false prevents another round of spawning.
                    addRandomPieces(true);
                    resolveBoard(false);

                    // provera da li je tabla puna
                    if(isFull()){
                        // Fullness is judged after the nested scan, so a spawn that completed a
                        // run has already freed its cells.
                        if(!gameOver){
                            gameOver = true;
                            if(listener!=null)listener.onGameOver(UIApplication.gameScore);

                        }
                    }else{
                        // The hint is offered once until the flag is reset by resetBoard, the
                        // constructor or setBombHintShowed, and only while bombs remain.
                        if(!bombHintShowed && isLowOnSpace()){
                            bombHintShowed = true;
                        if(AppPreferences.getInstance(getContext()).getPreferences().getInt("bombscount", 10) > 0 && listener != null){
                            listener.showBombHint(new int[]{-1}, true);
                        }
                        }
                    }
                }else{
                    // Reached from the nested scan above and after tutorial moves; onBoardCleared
                    // acts only when the board is empty.
                    onBoardCleared(true);
                }
            }else{
                //ako ima
                 SoundPlayer.getInstance(getContext()).play(new int[]{R.raw.clear});
                // A clear that empties the board earns the bomb reward and a refill.
                onBoardCleared(false);
            }
        }

    }



    // Only rows whose middle column starts a run are checked.
    private void findHorizontalMatches() {
        // Any run of four in seven columns must include column 3, because runs inside columns 0-2
        // or 4-6 have at most three cells, so scanning outward from the middle finds every
        // horizontal run. Example: row [2, 2, 5, 5, 5, 5, 1] takes type 5 at column 3, adds column
        // 2 and stops at column 1, then adds columns 4 and 5 and stops at 6, giving four cells.
        for(int row = 0; row < rowNumber; row++){
            ArrayList<int[]> match = new ArrayList<int[]>();
            int middleColumn = 3;
            int matchName = grid[row][middleColumn];
            if(matchName != -1){
                match.add(new int[]{row, middleColumn});
                for(int j = middleColumn - 1; j >= 0 ; j--){
                    if(grid[row][j] == matchName){
                        match.add(new int[]{row, j});
                    }else{
                        break;
                    }
                }
                for(int j = middleColumn +1 ; j < columnNumber; j++){
                    if(grid[row][j] == matchName){
                        match.add(new int[]{row,j});
                    }else{
                        break;
                    }
                }
                if(match.size()>= 4){
                    matches.add(match);
                }
            }
        }
    }
    /**
     * Walks each column top to bottom, extending the current run while the type repeats and
     * closing it when the type changes. Example: rows [-1, 3, 3, 3, 3, 0, ...] start a run at row
     * 1, extend it through row 4 and close it at row 5 as a four-cell run.
     */
    private void findVerticalMatches() {
        for(int column = 0; column < columnNumber; column++){
            ArrayList<int[]>match = new ArrayList<int[]>();
            // -2 equals no cell value, so row 0 always starts a fresh run.
            int lastFieldName = -2;

            for(int row = 0; row < rowNumber; row++){

                if(lastFieldName == grid[row][column] && lastFieldName != -1){
                    match.add(new int[]{row,column});

                }else{
                    // A copy is stored because the same list is cleared and reused for the next
                    // run.
                    if(match != null && match.size() >= 4)matches.add((ArrayList<int[]>) match.clone());
                    match.clear();
                    lastFieldName = grid[row][column];
                    if(lastFieldName != -1)match.add(new int[]{row,column});

                }

            }
            // A run that reaches row 7 is never closed inside the loop, so it is added here.
            if(match != null && match.size() >= 4)matches.add(match);
        }
    }



    /**
     * Positions every view at its cell and re-attaches it as a child in row-major order. When
     * pieces is empty it first creates the views from grid; otherwise it reuses them, refreshing
     * drawables and click listeners.
     */
    private void layoutPieces(){
        if(pieces.size() == 0) {
            for (int row = 0; row < rowNumber; row++) {
                for(int column = 0; column < columnNumber; column++) {
                    BubbleView piece = new BubbleView(getContext());
                    piece.skinId = skin.id;
                    piece.index = new int[]{row,column};
                    piece.pieceName = grid[row][column];
                    piece.applyDrawable();
                    pieces.add(piece);
                    piece.setLayoutParams(new LayoutParams(SharedCounter.cellSize, SharedCounter.cellSize));
                    // The unary plus changes nothing: x is cellSize * column, for example 138 * 3
                    // = 414 for column 3.
                    piece.setX(SharedCounter.cellSize * + column);
                    piece.setY(SharedCounter.cellSize * row + topOffset);
                    piece.setOnClickListener(this);
                    addView(piece);
                }
            }
        }else{
            for(int row = 0; row < rowNumber; row++) {
                for(int column = 0; column < columnNumber; column++){
                    BubbleView piece  = pieces.get(row* columnNumber + column);
                    piece.applyDrawable();
                    piece.setLayoutParams(new LayoutParams(SharedCounter.cellSize, SharedCounter.cellSize));
                    piece.setX(SharedCounter.cellSize * + column);
                    piece.setY(SharedCounter.cellSize * row + topOffset);
                    piece.setOnClickListener(this);
                    addView(piece);
                }
            }
        }
    }

    /**
     * Callbacks to the host. showBombHint receives a screen location from the tutorial, {-1} with
     * display true when bombs are suggested, or null when the tutorial ends.
     */
    public interface BoardListener{
        public void onGameOver(int score);

        public void onMatchEffect(float[] destination, int score);

        public  void showBombHint(int[] coordinates, boolean display);

        public  void onBombCountChanged();

        void onScoreChanged();
    }


    /**
     * Stores the grid as text under savedfields. When isFull reports the board full it stores null
     * instead, so that state is not resumed.
     */
    public  void saveBoard(){

       if(!isFull()){
           StringBuilder assemblyString = new StringBuilder();
           for(int i=0; i < 8; i++){
               for(int j=0; j < 7; j++){
                   // Each value is followed by "+" and each row by "|", so a row of empty cells
                   // becomes "-1+-1+-1+-1+-1+-1+-1+|".
                   assemblyString.append(grid[i][j] + "+");
               }
               assemblyString.append("|");
           }

           AppPreferences.getInstance(getContext()).getPreferences().edit().putString("savedfields",
                   assemblyString.toString()
           ).apply();
       }else{
           AppPreferences.getInstance(getContext()).getPreferences().edit().putString("savedfields",
                null
           ).apply();
       }

    }

    /**
     * Parses the string written by saveBoard into a new 8-by-7 array, or returns null when nothing
     * is saved. String.split drops the trailing empty pieces after the final "|" and "+", so each
     * row yields exactly seven numbers.
     */
    public int[][] loadBoard(){

        String stringGrid = AppPreferences.getInstance(getContext()).getPreferences().getString("savedfields",null);
        int[][] gridLocal = new int[8][7];

        if(stringGrid != null) {
            String rowArray[] = stringGrid.split("\\|");
            for (int i = 0; i < rowArray.length; i++){
                String colArray[] = rowArray[i].split("\\+");
                for (int j = 0; j < colArray.length; j++){
                    gridLocal[i][j] = Integer.parseInt(colArray[j]);
                }
            }
        }  else{
            gridLocal = null;
        }

        return gridLocal;
    }



    public void highlightSelected(){
        if(selectedPiece != null){
            selectedPiece.jump();
        }
    }

    public void unhighlightSelected(){
        if(selectedPiece != null){
            selectedPiece.stopJump();
        }
    }
    /**
     * Walks start to the empty destination when a chain of empty cells joins them, otherwise plays
     * the failure feedback. The search runs from destination toward start, and findPath reverses
     * the result.
     */
    void movePiece(BubbleView start, BubbleView destination){
        ArrayList<int[]> path = findPath(destination.index, start.index);
        // A path containing null means no reachable cell touched the piece, so the destination is
        // cut off.
        if(path != null && path.size() > 0 && !path.contains(null)){
            animatePath(start,path);
        }else{
            // PLAY FAILURE SOUND AND HIGHLIGHT
            onMoveFailed(destination);
        }

    }

    /**
     * Moves piece one cell per call, 100 ms per step, and calls itself from the animation's end
     * until the path is used up. Then taps are re-enabled and the board is resolved, with spawning
     * skipped in the tutorial.
     */
    private void animatePath(final BubbleView piece, ArrayList<int[]> path){



        // Works on a copy, so removing steps leaves the caller's list intact.
        final ArrayList<int[]> pathLocal = (ArrayList<int[]>) path.clone();

        if(path.size() > 0) {
            // Taps wait while the piece walks, so only one piece moves at a time.
            animating = true;
            SoundPlayer.getInstance(getContext()).play(new int[]{R.raw.move});
            // The step is taken relative to the piece's current cell; going from {3, 2} to {3, 3}
            // gives stepXRel 1 and stepYRel 0.
            final int[] step = pathLocal.remove(0);
            final int stepYRel = step[0] - piece.index[0];
            final int stepXRel = step[1] - piece.index[1];
            piece.animate().xBy(SharedCounter.cellSize * stepXRel).yBy(SharedCounter.cellSize * stepYRel).setDuration(100).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    SoundPlayer.getInstance(getContext()).stopSound(R.raw.jump);
                }

                @Override
                public void onAnimationEnd(Animator animator) {



                    // After the slide, the moving view and the empty view in the target cell trade
                    // places. Child order, list position, grid values and index are all exchanged,
                    // so row-major alignment holds before the next step.
                    swapViews((piece.index[0] * columnNumber ) + piece.index[1], step[0] * columnNumber + step[1]);
                    BubbleView pc = pieces.get(step[0] * columnNumber + step[1]);
                    // The empty view jumps back by the same offset into the cell the piece left.
                    pc.animate().xBy(-stepXRel * SharedCounter.cellSize).yBy(-stepYRel * SharedCounter.cellSize).setDuration(0).start();
                    pc.index = piece.index;
                    swap(pieces, step[0] * columnNumber + step[1], (piece.index[0] * columnNumber) + piece.index[1]);
                    // The old cell becomes empty and the new cell takes the piece type.
                    grid[piece.index[0]][piece.index[1]] = -1;
                    grid[step[0]][step[1]] = piece.pieceName;
                    piece.index = step;
                    animatePath(piece, pathLocal);

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();

        }else{
            // Reached after the last step, and at once for an empty path.
            animating = false;
            resolveBoard(tutorialActive ? false : true);
        }
    }

    /**
     * Plays the fail sound and, when a background is attached, highlights the destination cell.
     * The loop finds the list position holding destination's index, which equals row * 7 + column.
     */
    private void onMoveFailed(BubbleView destination) {
        SoundPlayer.getInstance(getContext()).stopSound(R.raw.jump);
        SoundPlayer.getInstance(getContext()).play(new int[]{R.raw.fail});

        if(background == null)return;
        int destPos = -1;

        for (int i = 0; i < pieces.size(); i++) {
            if (destination.index[0] == pieces.get(i).index[0] && destination.index[1] == pieces.get(i).index[1]) {
                destPos = i;
                break;
            }
        }
        if(destPos>=0)background.highlightField(destPos);

    }

    public static final <T> void swap (List<T> list, int x, int y) {
        Collections.swap(list, x, y);
    }

    /**
     * Exchanges the children at positions a and b by detaching all children and re-adding them in
     * the swapped order. Both views' animator listeners are cleared first so a listener from an
     * earlier walk cannot fire again when either view is animated next.
     */
    void swapViews(int a, int b){
        View vA = this.getChildAt(a);
        View vB  = this.getChildAt(b);
        vA.animate().setListener(null);
        vB.animate().setListener(null);
        ArrayList<View> swapList = new ArrayList<View>();
        for(int i = 0; i < this.getChildCount(); i++){
            swapList.add(this.getChildAt(i));
        }

        swapList.set(a,vB);
        swapList.set(b,vA);

        this.removeAllViews();

        for(int i = 0; i < swapList.size(); i++ ){
            this.addView(swapList.get(i));
        }

    }

    /**
     * Leaves only the view in piece's cell clickable, matching by index; null makes every view
     * unclickable. The tutorial uses this to limit taps to its target cell.
     */
    public void updateClickable(BubbleView piece){
        if(piece != null){
            for(int i = 0; i < pieces.size(); i++){
                if(piece.index[0] == pieces.get(i).index[0] && piece.index[1] == pieces.get(i).index[1]){
                    pieces.get(i).setClickable(true);
                    continue;
                }else{
                    pieces.get(i).setClickable(false);
                }
            }
        }else{
            for(int i = 0; i < pieces.size(); i++){
                pieces.get(i).setClickable(false);
            }
        }
    }

    /**
     * With no selection, tapping a piece selects it and starts it jumping. With a selection,
     * tapping an empty cell moves the selected piece there, tapping another piece switches the
     * selection, and tapping the same piece deselects it. In the tutorial only set cells advance:
     * 12 to 18 in step 0, 51 to 39 in step 1, and 47 to 54 in step 2.
     */
    void onPieceClicked(BubbleView piece){


        if(this.selectedPiece == null){
            if(piece.pieceName != -1) {
                selectedPiece = piece;
                selectedPiece.jump();
                if(tutorialActive){
                    BubbleView destination = null;
                    // pieces.get(12) is the view currently in row 1, column 5, and pieces.get(18)
                    // the one in row 2, column 4; the other tutorial cells follow the same row * 7
                    // + column rule.
                    if(tutorialStep == 0 && piece == pieces.get(12)){
                        destination = pieces.get(18);
                        tutorialState = 18;
                        updateClickable(destination);
                    }else if(tutorialStep == 1 && piece == pieces.get(51)){
                        destination = pieces.get(39);
                        tutorialState = 39;
                        updateClickable(destination);
                    }else if(tutorialStep == 2 && piece == pieces.get(47)){
                        destination = pieces.get(54);
                        tutorialState = 54;
                        updateClickable(destination);
                    }
                    if(destination != null){
                        int[] location = new int[2];
                        destination.getLocationOnScreen(location);
                        listener.showBombHint(location,false);
                    }else{
                        // In the tutorial, a piece other than the expected one is deselected at
                        // once.
                        selectedPiece.stopJump();
                        selectedPiece = null;
                    }




                }
            }

        }else{
            // An empty target starts a move, and the selection is cleared right away so the next
            // tap starts fresh.
            if(piece.pieceName == -1 ){
                selectedPiece.stopJump();
                movePiece(selectedPiece,piece);
                selectedPiece = null;
                if(tutorialActive){

                    // The walk has only started, so the list is not yet swapped and pieces.get(18)
                    // is still the tapped empty view.
                    if(tutorialStep == 0 && piece == pieces.get(18)){

                        tutorialState = 51;
                        advanceTutorialStep();
                        BubbleView destination = pieces.get(51);
                        int[] location = new int[2];
                        destination.getLocationOnScreen(location);
                        if(listener!=null)listener.showBombHint(location, false);

                        updateClickable(destination);


                    }else if(tutorialStep == 1 && piece == pieces.get(39)){
                        // Step 1 locks every cell and, one second later, asks for the bomb hint;
                        // the step counter is not advanced here.
                        updateClickable(null);
                        tutorialState = 158;

                        final Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if(UIApplication.debugMode)
                                Toast.makeText(getContext(), "Sad",Toast.LENGTH_SHORT).show();
                                if(listener!=null)
                                    listener.showBombHint(new int[]{-1}, true);
                            }

                        }, 1000);

                    }else if(tutorialStep == 2 && piece == pieces.get(54)){
                        // Completing step 2 marks the tutorial as passed in preferences and leaves
                        // tutorial mode.
                        AppPreferences.getInstance(getContext()).getPreferences().edit().putBoolean("tutorialpast", true).apply();
                        tutorialActive = false;
                        tutorialState  = -1;

                        if(listener!=null)listener.showBombHint(null, false);
                    }
                }
            }else if(selectedPiece != piece){
                // Tapping another piece moves the jump highlight to it, after stopping the jump
                // sound.
                SoundPlayer.getInstance(getContext()).stopSound(R.raw.jump);
                selectedPiece.stopJump();
                selectedPiece = null;
                selectedPiece = piece;
                selectedPiece.jump();

            }else{
                // Tapping the selected piece again drops the selection.
                selectedPiece.stopJump();
                selectedPiece = null;
            }
        }
    }




    @Override
    public void onClick(View view) {
       // Taps are ignored while animating or after game over.
       if(!animating && !gameOver)onPieceClicked((BubbleView)view);
    }

    /**
     * Returns the cells a piece at dest must walk through to reach start. findShortestPath lists
     * them from start outward, and the reversal puts the cell next to dest first and start last.
     */
    ArrayList<int[]> findPath(int[] start, int[] dest){

        ArrayList<int[]> emptyFields = getListOfEmptyFields();

        final ArrayList<int[]> path = findShortestPath(start, dest, emptyFields);
        Collections.reverse(path);
        return path;
    }

    /**
     * Builds a fresh list of {row, column} for every -1 cell, scanning row by row, so callers may
     * change it freely.
     */
    ArrayList<int[]> getListOfEmptyFields(){
        ArrayList<int[]>emptyFields = new ArrayList<int[]>();
        for(int i = 0; i<8; i++){
            for(int j = 0; j < 7; j++){
                if(grid[i][j] == -1){
                    emptyFields.add(new int[]{i,j});
                }
            }
        }
        return emptyFields;
    }
    /**
     * Returns the entries of fields one step up, down, left or right of point. The same int[]
     * objects are returned, not copies.
     */
    ArrayList<int[]> neighborsIn(int[] point, ArrayList<int[]>fields){
        ArrayList<int[]> neighbors = new ArrayList<int[]>();
        for(int i = 0; i < fields.size(); i++){

            if((point[0]+1 == fields.get(i)[0] && point[1] == fields.get(i)[1]) ||
                    (point[0]-1 == fields.get(i)[0] && point[1] == fields.get(i)[1]) ||
                    (point[0] == fields.get(i)[0] && point[1]+1 == fields.get(i)[1])||
                    (point[0] == fields.get(i)[0] && point[1]-1 == fields.get(i)[1])){
                neighbors.add(fields.get(i));
            }
        }
        return neighbors;
    }
    /**
     * Counts orthogonal neighbours only; diagonal cells are not adjacent.
     */
    boolean isAdjacent(int[] a, int[] b){
        return (a[0]+1 == b[0] && a[1] == b[1]) || (a[0]-1 == b[0] && a[1] == b[1]) || (a[0] == b[0] && a[1]+1 == b[1])|| (a[0] == b[0] && a[1]-1 == b[1]);
    }
    /**
     * Deletes from toRemove, in place, every cell equal to one in mainField, and returns that same
     * list. It loops over a copy, and positionOffset turns copy positions into live positions:
     * after one deletion, copy position 4 is live position 3.
     */
    ArrayList<int[]> removeFieldsFrom(ArrayList<int[]> mainField, ArrayList<int[]> toRemove){
        ArrayList<int[]> fieldsCopy;
        fieldsCopy = (ArrayList<int[]>)toRemove.clone();

        if(fieldsCopy.size() > 0){
            int positionOffset = 0;
            for(int j=0; j < fieldsCopy.size(); j++){
                for(int[] existingField : mainField ){
                    if(existingField[0] == fieldsCopy.get(j)[0] && existingField[1] == fieldsCopy.get(j)[1]){
                        int pos = j - positionOffset;

                        try{
                            toRemove.remove(pos);
                        }catch(IndexOutOfBoundsException e){
                            AppPreferences.getInstance(getContext()).logError("Greska u removeFields: " + e.getMessage() !=null ?e.getMessage() : "");
                        }

                        positionOffset++;
                    }
                }
            }
        }

        return toRemove;
    }

    /**
     * A search node. index is the cell, cost the number of steps from the search start, and path
     * the cells walked before reaching it. visitedNodes holds the parent's path and serves only to
     * build path.
     */
    class PathNode{
        int[] index;
        double cost = 0;
        ArrayList<int[]> visitedNodes = new ArrayList<int[]>();
        ArrayList<int[]> path = new ArrayList<int[]>();

    }

    // Expands from start over the empty fields and returns the cheapest path ending next to destination.
    private ArrayList<int[]> findShortestPath(int[] start, int[] destination, ArrayList<int[]>remainingFields){


        if(start == null){

            return null;
             }


        // Breadth-first search over the empty cells, counting one per step. Cells are dropped from
        // remainingFields as soon as they are queued, so later expansions do not queue them again.
        // The whole reachable area is explored before the best end is chosen.
        ArrayList<PathNode>visitedPathNodes = new ArrayList<PathNode>();
        ArrayList<PathNode>toVisitPathNodes = new ArrayList<PathNode>();
        ArrayList<int[]> neighbors = neighborsIn(start,remainingFields);

        // If start already touches the target, the path is just start itself.
        if(isAdjacent(start,destination)){
            return  new ArrayList<int[]>(Arrays.asList(new int[][]{start}));
        }else{




            // Each empty neighbour of start becomes a cost-1 node whose path is [start].
            for(int i = 0; i< neighbors.size(); i++){
                PathNode node = new PathNode();
                node.index = neighbors.get(i).clone();
                node.cost = 1;
                node.path = (ArrayList<int[]>)node.visitedNodes.clone();
                node.path.add(start);
                toVisitPathNodes.add(node);
            }

            remainingFields = removeFieldsFrom(neighbors,remainingFields);

           while(toVisitPathNodes.size() > 0){

               int selectedNodeIndex = 0;

               PathNode selectedNode = new PathNode();
                for(int i = 0; i < toVisitPathNodes.size(); i++) {
                    PathNode node = toVisitPathNodes.get(i);

                    // Picks the cheapest queued node; cost 0 marks the blank placeholder. On ties
                    // the earliest queued node wins, which gives breadth-first order.
                    if(selectedNode.cost == 0 || node.cost < selectedNode.cost){
                        selectedNode = node;
                        selectedNodeIndex = i;
                    }
                }

                ArrayList<int[]> neighbours = neighborsIn(selectedNode.index, remainingFields);

                for(int i = 0; i < neighbours.size(); i++) {

                    PathNode node = new PathNode();
                    node.index = neighbours.get(i).clone();
                    // A child costs one more than its parent, and its path is the parent's path
                    // plus the parent's cell.
                    node.cost = selectedNode.cost+1;
                    node.visitedNodes = (ArrayList<int[]>) selectedNode.path.clone();
                    node.path = (ArrayList<int[]>)node.visitedNodes.clone();
                    node.path.add(selectedNode.index.clone());
                    toVisitPathNodes.add(node);
                }

               remainingFields = removeFieldsFrom(neighbours,remainingFields);

                visitedPathNodes.add(selectedNode);
                toVisitPathNodes.remove(selectedNodeIndex);
            }
            // Chooses the cheapest visited cell touching destination. If none touches it, node
            // stays a blank placeholder whose null index is appended, which movePiece reads as no
            // path.
            PathNode node =new PathNode();
            for (PathNode pn: visitedPathNodes) {
                if (isAdjacent(pn.index, destination) && (node.cost == 0 || pn.cost < node.cost)) {
                    node = pn;
                }
            }
            // The end cell closes the path. Searching from {0, 2} toward a piece at {0, 0} over
            // empty {0, 1} gives [{0, 2}, {0, 1}], which findPath reverses to [{0, 1}, {0, 2}].
            node.path.add(node.index);
            return node.path;
        }
    }


    /**
     * In debug mode, outlines in red the view at list position 31 (row 4, column 3), using the
     * rectangle filled by AppPreferences.getViewRect. onDraw runs before the children are drawn,
     * so the outline lies beneath them.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        BubbleView pc;
        pc = pieces.get(31);
        if(UIApplication.debugMode){
            if(pc!= null){
                Paint paint = new Paint();
                paint.setColor(0xffff0000);
                paint.setStrokeWidth(5);
                paint.setStyle(Paint.Style.STROKE);
                Rect rect = new Rect();
                AppPreferences.getInstance(getContext());
                AppPreferences.getViewRect(pc, rect);
                canvas.drawRect(rect, paint);
            }
        }
    }

    /**
     * draw runs after the children are dispatched, so in debug mode the black outline of the last
     * explosion rectangle lies on top of the pieces.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if(UIApplication.debugMode && touchArea != null){
            Paint paint = new Paint();
            paint.setColor(0xff000000);
            paint.setStrokeWidth(5);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(touchArea, paint);
        }


    }

}
