package com.elrovio;

/**
 * The board's cell size in pixels, set by the first GameBoard and shared across the whole process.
 */
public class SharedCounter {

    public static int cellSize;
}
