package com.elrovio;

/**
 * A plain static int, shared across the whole process.
 */
public class SharedCounter {

    public static int value;
}
