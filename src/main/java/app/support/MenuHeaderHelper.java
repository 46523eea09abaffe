/*
 * Reaches into framework menu internals by reflection and builds menu headers. Field lookups are
 * cached in static fields. The override methods write new layout or attribute ids straight into
 * static int arrays, first saving a copy of the untouched array, so that a later restore, or -1
 * for a slot, puts the saved ids back. Each array has its own lock guarding both the array and its
 * saved copy. Every reflective step swallows Throwable and reports failure by returning false or
 * doing nothing.
 */
package app.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import it.medieval.blueftp.R;
import it.medieval.blueftp.ThemedDialogBuilder;

import java.lang.reflect.Field;

public final class MenuHeaderHelper {

    // private part
    private static Field mcallback = null;
    /**
     * Cached reflective Fields, like mcallback above; each stays null until a lookup finds its
     * field, so a failed lookup is retried on the next call.
     */
    private static Field itemlayout = null;
    private static Field layoutres = null;
    /**
     * stylename[i] names a static int field holding an index into the IconMenuView array, and
     * styleattr[i] picks the entry of StyleableIds.iconMenuAttrs written at that index; for
     * example, IconMenuView_rowHeight gets iconMenuAttrs[3]. Both arrays must keep the same length
     * and order.
     */
    private static final String[] stylename = new String[]{"IconMenuView_rowHeight", "IconMenuView_maxRows", "IconMenuView_maxItemsPerRow", "IconMenuView_maxItems"};
    private static final int[] styleattr = new int[]{3, 2, 1, 0};
    /**
     * Snapshots of the arrays taken before their first override; null means nothing is overridden,
     * and restore then does nothing. Each is read and written only under the lock declared after
     * it.
     */
    private static int[] savedLayoutRes = null;
    private static final Object layoutResLock = new Object();
    private static int[] savedItemLayout = null;
    private static final Object itemLayoutLock = new Object();
    private static int[] savedStyleable = null;
    private static final Object styleableLock = new Object();

    // notifies the window held by the menu callback of a configuration change so that it refreshes
    public static final boolean refreshMenuWindow(final Menu menu) {
        // Returns true only when the field was found and the value read from this menu is a Window
        // whose onConfigurationChanged(null) call returned. A value of any other type throws
        // inside the try and yields false.
        try {
            final Field mcallback = getCallbackField(menu);
            if (mcallback != null) {
                ((Window) mcallback.get(menu)).onConfigurationChanged(null);
                return true;
            }
        } catch (Throwable ex) {
        }
        return false;
    }

    private static final Field findField(final Menu menu, final String name) {
        try {
            // Walks from the menu's runtime class up through its superclasses, stopping before
            // Object, and returns the first declared field with the given name, made accessible. A
            // null menu or no match gives null.
            for (Class<?> kla = menu.getClass(); kla != Object.class; kla = kla.getSuperclass()) {
                try {
                    final Field field = kla.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ex) {
                }
            }
        } catch (Throwable ex) {
        }
        return null;
    }

    private static final synchronized Field getCallbackField(final Menu menu) {
        // The field found for the first menu is reused for every later menu; if a later menu's
        // class doesn't declare it, Field.get throws and the caller falls into its catch.
        if (mcallback == null) {
            mcallback = findField(menu, "mCallback"); // string is not obfuscable
        }
        return mcallback;
    }

    private static final synchronized Field getItemLayoutField(final Menu menu) {
        if (itemlayout == null) {
            itemlayout = findField(menu, "ITEM_LAYOUT_RES_FOR_TYPE"); // string is not obfuscable
        }
        return itemlayout;
    }

    private static final synchronized Field getLayoutResField(final Menu menu) {
        if (layoutres == null) {
            layoutres = findField(menu, "LAYOUT_RES_FOR_TYPE"); // string is not obfuscable
        }
        return layoutres;
    }

    // adds a header with icon and title to the menu (as a custom view if requested)
    public static final void addHeaderIconTitleRes(final boolean isanonymous, final Context context, final ContextMenu menu, final int textres, final int iconres) {
        // Resolves both resource ids through ResourceUtils, then delegates; the other add methods
        // differ only in which of text and icon arrive as ids.
        MenuHeaderHelper.setHeaderView2(isanonymous, context, menu, ResourceUtils.getText2(textres), ResourceUtils.getDrawable2(iconres));
    }

    public static final void addHeaderIconRes(final boolean isanonymous, final Context context, final ContextMenu menu, final int textres, final Drawable drawable) {
        MenuHeaderHelper.setHeaderView2(isanonymous, context, menu, ResourceUtils.getText2(textres), drawable);
    }

    public static final void addHeaderTitleIcon(final boolean isanonymous, final Context context, final ContextMenu menu, final CharSequence text, final int iconres) {
        MenuHeaderHelper.setHeaderView2(isanonymous, context, menu, text, ResourceUtils.getDrawable2(iconres));
    }

    public static final void addHeaderTitleDrawable(final boolean isanonymous, final Context context, final ContextMenu menu, final CharSequence text, final Drawable drawable) {
        MenuHeaderHelper.setHeaderView2(isanonymous, context, menu, text, drawable);
    }

    public static final void addSubMenuHeader(final boolean isanonymous, final Context context, final SubMenu menu, final int textres, final Drawable drawable) {
        MenuHeaderHelper.setHeaderView2(isanonymous, context, menu, ResourceUtils.getText2(textres), drawable);
    }

    private static final void setHeaderView2(final boolean hpplus, final Context context, final Object object, final CharSequence text, final Drawable drawable) {
        try {
            if (object != null) {
                // With hpplus and a context, a custom header view is inflated, where a null
                // drawable hides the icon and a null title becomes empty text. Otherwise the
                // menu's own header icon and title are set, again with empty text for null.
                if (hpplus && context != null) {
                    final View header = new ThemedDialogBuilder(context).getInflater().inflate(R.layout.tiny_menu_header, null);
                    final ImageView view = (ImageView) header.findViewById(R.id.tiny_menu_header_id_icon);
                    if (view != null) {
                        if (drawable != null) {
                            view.setImageDrawable(drawable);
                        } else {
                            view.setVisibility(View.GONE);
                        }
                    }
                    final TextView text2 = (TextView) header.findViewById(R.id.tiny_menu_header_id_title);
                    if (text2 != null) {
                        text2.setText(text != null ? text : "");
                    }

                    // Both checks run independently, so an object implementing both interfaces
                    // gets the header set twice; any other object is ignored.
                    if (object instanceof ContextMenu) {
                        ((ContextMenu) object).setHeaderView(header);
                    }
                    if (object instanceof SubMenu) {
                        ((SubMenu) object).setHeaderView(header);
                    }
                } else {
                    if (object instanceof ContextMenu) {
                        ((ContextMenu) object).setHeaderIcon(drawable);
                        if (text != null) {
                            ((ContextMenu) object).setHeaderTitle(text);
                        } else {
                            ((ContextMenu) object).setHeaderTitle("");
                        }
                    }
                    if (object instanceof SubMenu) {
                        ((SubMenu) object).setHeaderIcon(drawable);
                        if (text != null) {
                            ((SubMenu) object).setHeaderTitle(text);
                        } else {
                            ((SubMenu) object).setHeaderTitle("");
                        }
                    }
                }
            }
        } catch (Throwable ex) {
        }
    }

    // changes the menu's ITEM_LAYOUT_RES_FOR_TYPE to the layouts with given ids (if zero is not changed, if -1 it is restored)
    public static final boolean overrideMenuLayout(final Menu menu, final int top, final int bottom, final int others) {
        synchronized (itemLayoutLock) {
            try {
                final Field field = getItemLayoutField(menu);
                if (field != null) {
                    // The array is a static field, read with a null receiver and changed in place,
                    // so the new ids reach every menu that reads it.
                    final int[] trusted = (int[]) field.get(null);
                    if (trusted != null) {
                        // The snapshot is taken only once, so -1 always restores the ids from
                        // before the first override, even after several overrides.
                        if (savedItemLayout == null) {
                            savedItemLayout = trusted.clone();
                        }
                        // Zero leaves a slot alone, -1 restores it from the snapshot, and any
                        // other value is written. For example, (0, X, -1) keeps slot 0, sets slot
                        // 1 to X and resets slot 2. An array shorter than three throws after the
                        // earlier slots were already written.
                        if (top != 0) {
                            trusted[0] = top != -1 ? top : savedItemLayout[0];
                        }
                        if (bottom != 0) {
                            trusted[1] = bottom != -1 ? bottom : savedItemLayout[1];
                        }
                        if (others != 0) {
                            trusted[2] = others != -1 ? others : savedItemLayout[2];
                        }
                        // Returns true once the array was reached, even if all three arguments
                        // were zero.
                        return true;
                    }
                }
            } catch (Throwable ex) {
            }
        }
        return false;
    }

    // changes the menu's ITEM_LAYOUT_RES_FOR_TYPE back to the original layout ids
    public static final boolean restoreMenuLayout(final Menu menu) {
        synchronized (itemLayoutLock) {
            if (savedItemLayout != null) {
                try {
                    final Field field = getItemLayoutField(menu);
                    if (field != null) {
                        final int[] trusted = (int[]) field.get(null);
                        if (trusted != null) {
                            // Copies the whole snapshot back, then clears it so that the next
                            // override snapshots afresh.
                            System.arraycopy(savedItemLayout, 0, trusted, 0, savedItemLayout.length);
                            savedItemLayout = null;
                            return true;
                        }
                    }
                } catch (Throwable ex) {
                }
            }
        }
        return false;
    }

    // overrides the IconMenuView styleable attributes that manage the size of the menu
    public static final boolean overrideStyleable() {
        synchronized (styleableLock) {
            try {
                // The internal styleable class is loaded by name; where it or any named field
                // doesn't exist, the exception ends the method with false, possibly after some
                // slots were already written.
                final Class<?> source = Class.forName("com.android.internal.R$styleable");
                final Field listing = source.getDeclaredField("IconMenuView");
                listing.setAccessible(true);
                final int[] attrset = (int[]) listing.get(null);
                if (attrset != null) {
                    if (savedStyleable == null) {
                        savedStyleable = attrset.clone();
                    }
                    // Each named field's static value is an index into the IconMenuView attribute
                    // array, and that slot receives the mapped entry.
                    for (int i = 0; i < stylename.length; i++) {
                        final Field index = source.getDeclaredField(stylename[i]);
                        index.setAccessible(true);
                        final int id = index.getInt(null);
                        attrset[id] = StyleableIds.iconMenuAttrs[styleattr[i]];
                    }
                    return true;
                }
            } catch (Throwable ex) {
            }
        }
        return false;
    }

    /**
     * Puts the IconMenuView snapshot back; returns false when no override is recorded or the class
     * can't be reached.
     */
    public static final boolean restoreStyleable() {
        synchronized (styleableLock) {
            if (savedStyleable != null) {
                try {
                    final Field listing = Class.forName("com.android.internal.R$styleable").getDeclaredField("IconMenuView");
                    listing.setAccessible(true);
                    final int[] attrset = (int[]) listing.get(null);
                    if (attrset != null) {
                        System.arraycopy(savedStyleable, 0, attrset, 0, savedStyleable.length);
                        savedStyleable = null;
                        return true;
                    }
                } catch (Throwable ex) {
                }
            }
        }
        return false;
    }

    // changes the menu's LAYOUT_RES_FOR_TYPE to the layouts with given ids (if zero is not changed, if -1 it is restored)
    public static final boolean overrideMenuLayoutRes(final Menu menu, final int top, final int bottom, final int others) {
        synchronized (layoutResLock) {
            try {
                final Field field = getLayoutResField(menu);
                if (field != null) {
                    final int[] trusted = (int[]) field.get(null);
                    if (trusted != null) {
                        if (savedLayoutRes == null) {
                            // Same snapshot and per-slot rules as overrideMenuLayout, applied to
                            // the LAYOUT_RES_FOR_TYPE array under its own lock.
                            savedLayoutRes = trusted.clone();
                        }
                        if (top != 0) {
                            trusted[0] = top != -1 ? top : savedLayoutRes[0];
                        }
                        if (bottom != 0) {
                            trusted[1] = bottom != -1 ? bottom : savedLayoutRes[1];
                        }
                        if (others != 0) {
                            trusted[2] = others != -1 ? others : savedLayoutRes[2];
                        }
                        return true;
                    }
                }
            } catch (Throwable ex) {
            }
        }
        return false;
    }

    // changes the menu's LAYOUT_RES_FOR_TYPE back to the original layout ids
    public static final boolean restoreMenuLayoutRes(Menu menu) {
        synchronized (layoutResLock) {
            if (savedLayoutRes != null) {
                try {
                    final Field field = getLayoutResField(menu);
                    if (field != null) {
                        final int[] trusted = (int[]) field.get(null);
                        if (trusted != null) {
                            // Same restore as restoreMenuLayout, for the LAYOUT_RES_FOR_TYPE
                            // array.
                            System.arraycopy(savedLayoutRes, 0, trusted, 0, savedLayoutRes.length);
                            savedLayoutRes = null;
                            return true;
                        }
                    }
                } catch (Throwable ex) {
                }
            }
        }
        return false;
    }
}
