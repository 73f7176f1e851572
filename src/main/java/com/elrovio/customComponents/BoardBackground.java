package com.elrovio.customComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.elrovio.SharedCounter;
import com.elrovio.manager.AppPreferences;

/**
 * The fixed cells under the GameBoard, 8 rows by 7 columns laid out as the board lays out its
 * pieces. highlightField marks one cell, by its row * 7 + column position, for a moment.
 */
public class BoardBackground extends View {

    Paint cellPaint = new Paint();
    Paint highlightPaint = new Paint();
    /**
     * -1 matches no cell, so nothing is highlighted.
     */
    int highlightedField = -1;

    public BoardBackground(Context context) {
        super(context);
        cellPaint.setColor(Color.parseColor("#3A4A5C"));
        highlightPaint.setColor(Color.parseColor("#D04040"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The same size as the board: 90% of the screen width, and eight cells plus half a cell.
        setMeasuredDimension(Math.round(AppPreferences.getInstance(getContext()).getScreenWidth() * 0.9f),
                SharedCounter.cellSize * 8 + SharedCounter.cellSize / 2);
    }

    public void highlightField(int position) {
        highlightedField = position;
        invalidate();
        // Clears the highlight after 500 ms, whichever cell is highlighted by then.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                highlightedField = -1;
                invalidate();
            }
        }, 500);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cell = SharedCounter.cellSize;
        // At least one pixel, so cells stay apart when cellSize is under 20; a 60 px cell gets a 3
        // px gap.
        int gap = Math.max(1, cell / 20);
        for (int row = 0; row < 8; row++) {
            for (int column = 0; column < 7; column++) {
                float left = cell * column;
                // The half cell on top matches the height onMeasure adds; with a 61 px cell, cell
                // / 2 is 30, so the first row starts at 30.
                float top = cell * row + cell / 2;
                canvas.drawRect(left + gap, top + gap, left + cell - gap, top + cell - gap,
                        row * 7 + column == highlightedField ? highlightPaint : cellPaint);
            }
        }
    }
}
