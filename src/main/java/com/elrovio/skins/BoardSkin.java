package com.elrovio.skins;

/**
 * The ball set the board draws with; id is the skin number from 1 to 8, as the shop lists it.
 */
public class BoardSkin {

    /**
     * This class does not check that id is from 1 to 8.
     */
    public int id;

    public BoardSkin(int id) {
        this.id = id;
    }
}
