package com.elrovio.customComponents;

/**
 * Hears what the player did in the NameDialog.
 */
public interface AdListener {

    /**
     * Called after the dialog is dismissed, with a trimmed name that is never empty.
     */
    void onNameEntered(String name);

    void onNameCancelled();
}
