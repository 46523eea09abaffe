/*
 * Holds a single integer layout identifier constant.
 */
package app.availability;

public final class DialogIds {
    public static final int layoutId = 2131361918;
}
