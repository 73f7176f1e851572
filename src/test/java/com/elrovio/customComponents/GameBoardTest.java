package com.elrovio.customComponents;

import android.widget.TextView;

import com.elrovio.AppTest;
import com.lines98.line98.classicgames.chibble.chuzzle.R;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the board rests on: paths, lines, scores, the saved board and a full board.
 */
public class GameBoardTest extends AppTest {

    GameBoard board;
    TextView points;

    @Before
    public void startOnEmptyBoard() {
        skipTutorial();
        // Eight rows of seven cells, the 8 by 7 grid the tests index as grid[row][column].
        saveBoard(".......", ".......", ".......", ".......", ".......", ".......", ".......", ".......");
        com.elrovio.MainActivity activity = startGame();
        board = boardOf(activity);
        points = (TextView) activity.findViewById(R.id.txtAnimatedPoints);
    }

    void fill(int row, int fromColumn, int toColumn, int colour) {
        for (int column = fromColumn; column <= toColumn; column++) {
            board.grid[row][column] = colour;
        }
    }

    /** The path goes around balls by the shortest way, one step at a time, and ends on the target. */
    @Test
    public void pathGoesAroundBallsAndBlockedMoveHasNone() {
        board.grid[0][0] = 4;
        fill(1, 0, 5, 2); // a wall along row 1, open at column 6
        ArrayList<int[]> path = board.findPath(new int[]{2, 0}, new int[]{0, 0});

        // Six steps right along row 0, two down through column 6 and six left along row 2 make 14.
        // The start cell (0, 0) is not counted.
        assertEquals(14, path.size());
        int[] previous = {0, 0};
        for (int[] step : path) {
            assertTrue(board.isAdjacent(previous, step));
            // Every step is an empty cell, so the path never crosses a ball.
            assertEquals(-1, board.grid[step[0]][step[1]]);
            previous = step;
        }
        assertArrayEquals(new int[]{2, 0}, path.get(path.size() - 1));

        board.grid[1][6] = 2; // the wall closes
        // A blocked move gives a path holding a null, not an empty list.
        assertTrue(board.findPath(new int[]{2, 0}, new int[]{0, 0}).contains(null));
    }

    /** Runs of four or more clear, across or down (to the bottom row); runs of three and broken runs stay. */
    @Test
    public void linesOfFourOrMoreClear() {
        fill(0, 1, 3, 5);          // three across: stays
        fill(2, 2, 6, 4);          // five across: clears
        for (int row = 4; row < 8; row++) {
            board.grid[row][0] = 3; // four down to the bottom row: clears
        }
        board.grid[3][1] = 6;
        board.grid[4][1] = 6;
        board.grid[5][1] = 1;      // a broken run down: stays
        board.grid[6][1] = 6;
        board.grid[7][1] = 6;

        board.resolveBoard(false);

        assertArrayEquals(new int[]{-1, 5, 5, 5, -1, -1, -1}, board.grid[0]);
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1, -1, -1}, board.grid[2]);
        for (int row = 4; row < 8; row++) {
            assertEquals(-1, board.grid[row][0]);
        }
        assertEquals(6, board.grid[3][1]);
        assertEquals(1, board.grid[5][1]);
    }

    /** A line scores by its length: 4 gives 10, 5 gives 20, 6 gives 50 and 7 gives 100. */
    @Test
    public void lineScoresByLength() {
        int[] scores = {10, 20, 50, 100};
        for (int length = 4; length <= 7; length++) {
            // Each round's line clears, so each round scores only its own line. At length 7 it
            // spans the whole row.
            fill(6, 0, length - 1, 1);
            board.grid[0][0] = 7; // keeps the board from emptying
            board.resolveBoard(false);
            assertEquals("+" + scores[length - 4], points.getText().toString());
        }
    }

    /** The saved board reads back the same; a full board is saved as nothing, so no finished game returns. */
    @Test
    public void savedBoardReadsBackAndFullBoardIsNotSaved() {
        fill(0, 0, 2, 3);
        // The last cell holds colour 0, which must read back as a ball, not as empty.
        board.grid[7][6] = 0;
        board.saveBoard();
        int[][] loaded = board.loadBoard();
        for (int row = 0; row < 8; row++) {
            assertArrayEquals(board.grid[row], loaded[row]);
        }

        for (int row = 0; row < 8; row++) {
            for (int column = 0; column < 7; column++) {
                // Values run from 0 to 7 and are never -1, so every cell is filled. Row 3, column
                // 4 gives 11 % 8 = 3.
                board.grid[row][column] = (row + 2 * column) % 8;
            }
        }
        board.saveBoard();
        assertNull(board.loadBoard());
    }

    /** The board is full only when no cell is empty. */
    @Test
    public void boardIsFullOnlyWithNoEmptyCell() {
        for (int row = 0; row < 8; row++) {
            // Row i takes colour i, so colour 0 in row 0 still counts as a filled cell.
            fill(row, 0, 6, row);
        }
        board.grid[7][6] = -1;
        assertFalse(board.isFull());
        board.grid[7][6] = 2;
        assertTrue(board.isFull());
    }
}
