package bluetooth.obex;

/**
 * Marks the items of the OBEX file sources.
 */
interface ObexEntry {
}
