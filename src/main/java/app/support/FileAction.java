package app.support;

/**
 * FileAction.
 *
 */
public enum FileAction {
    /**
     * Declaration order fixes each constant's ordinal; reordering changes ordinal() values.
     */
    TRANSFER,
    /** Paste items from the buffer. **/
    PASTE,
    /** Refresh current file browser. **/
    REFRESH,
    /** Enter current selected path. **/
    ENTER,
    /** Back to parent folder. **/
    BACK,
    /** Goto path action. **/
    GOTO,
    /** Open home path. **/
    HOME,
    BOOKMARK,
    SEND,
    /** Deletes files. **/
    DELETE,
    DISCONNECT,
    /** Create a new folder in current path. **/
    CREATEPATH,
    /** Apply a custom name to an element. **/
    RENAME,
    SEARCH,
    /** Sort items. **/
    SORT,
    TEMPORARY,
    STREAMING,
    /** Display info */
    INFO,
    O_ARCHIVE,
    N_ARCHIVE,
    T_ARCHIVE,
    E_ARCHIVE;
}
