package it.medieval.blueftp;

/**
 * Implemented by classes that need to be notified of language changes.
 */
public interface ILanguageChange {

    /**
     * Called when a change of language is needed.
     */
    public void onLanguageChanged();
}
