package com.android.internal.view.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.medieval.blueftp.R;

import java.lang.reflect.Field;

/**
 * List menu item view that shows a title and a shortcut text, without icon or checkbox.
 */
public final class TinyMenuItemView_List extends FrameLayout implements MenuView.ItemView {
    /**
     * Styleable data read by reflection from com.android.internal.R$styleable.
     */
    private static int[] com_MenuView = null;
    /**
     * Both indices stay -1 when the reflective lookup fails; the constructor's catch then leaves
     * the defaults in place.
     */
    private static final int com_MenuView_itemBackground;
    private static final int com_MenuView_itemTextAppearance;
    static {
        // Locals are used so the static finals are assigned exactly once, after the try, whether
        // or not reflection succeeded.
        int __background = -1;
        int __appearance = -1;
        int[] __menu = null;

        try {
            final Class<?> cls = Class.forName("com.android.internal.R$styleable");

            /* MenuView **/
            Field data = cls.getDeclaredField("MenuView");
            // The internal styleable fields are not public, so access must be forced before
            // reading them.
            data.setAccessible(true);
            __menu = (int[]) data.get(null);
            /* MenuView_itemBackground **/
            data = cls.getDeclaredField("MenuView_itemBackground");
            data.setAccessible(true);
            __background = data.getInt(null);
            /* MenuView_itemTextAppearance **/
            data = cls.getDeclaredField("MenuView_itemTextAppearance");
            data.setAccessible(true);
            __appearance = data.getInt(null);
        } catch (final Throwable t) {}

        /* Set com.android.internal.R$styleable fields ids **/
        com_MenuView = __menu;
        com_MenuView_itemBackground = __background;
        com_MenuView_itemTextAppearance = __appearance;
    }
    private final Drawable mBackground;
    private final Context mTextAppearanceContext;
    private final int mTextAppearance;
    private Object mItemData;
    private TextView title_tv;
    private TextView shortcut;
    private static int shortcut_id = -1;

    /**
     * @param context parent context
     * @param attrs attribute set
     */
    public TinyMenuItemView_List(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context parent context
     * @param attrs attribute set
     * @param styleAttribute style attribute resource id
     */
    public TinyMenuItemView_List(final Context context, final AttributeSet    attrs,
                                                        final int      styleAttribute) {

        /** call super constructor **/
        super(context, attrs);

        /** context used to apply the text appearance **/
        mTextAppearanceContext = context;

        /** defaults when the style data can't be read **/
        int    appearance = -1;
        // Null background and appearance -1 are the "not available" values that onFinishInflate
        // checks before applying anything.
        Drawable background = null;

        /** load background/appearance data **/
        try {
            /** obtain styled attributes set **/
            final TypedArray array = context.obtainStyledAttributes(attrs, com_MenuView, styleAttribute, 0);
            // Any failure here, including a null styleable array, is swallowed and the defaults
            // are kept.
            appearance = array.getResourceId(com_MenuView_itemTextAppearance, -1);
            background = array.getDrawable(com_MenuView_itemBackground);
            /** recycle array **/
            array.recycle();
        } catch (final Throwable t) {}

        /** store style data **/
        mTextAppearance = appearance;
        mBackground = background;
    }


    /**
     * Gets reference to "shortcut" resource id.
     * @return ID. Integer type.
     */
    private static final synchronized int getShortcutID() {
        /** return cached value **/
        if (shortcut_id != -1) return shortcut_id;

        /** cache shortcut resource id **/
        try {
            /** gets field **/
            final Field field = Class.forName("com.android.internal.R$id").getDeclaredField("shortcut");
            // The result is cached only on success; on failure every call retries the lookup and
            // falls back to the app's own id.
            field.setAccessible(true);
            /** cache data **/
            shortcut_id = field.getInt(null);
            /** end method **/
            return shortcut_id;
        } catch (final Throwable t) {}
        /** return default id **/
        return R.id.shortcut;
    }


    @Override
    public final MenuItemImpl getItemData() {
        // Returns null before initialize has been called, or when it was given null.
        return (MenuItemImpl) mItemData;
    }

    @Override
    public final void initialize(final MenuItemImpl item, final int menuType) {
        /** set data **/
        mItemData = item;

        // With a null item only the data is cleared; title, enabled state and visibility keep
        // their previous values.
        if (item != null) {
            setTitle(item.toString());
            setEnabled(item.isEnabled());
            setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected final void onFinishInflate() {
        /** Finish base inflation. **/
        super.onFinishInflate();

        /** Obtains item view components **/
        title_tv = (TextView) findViewById(android.R.id.title);

        /** Loads short_cut item **/
        shortcut = (TextView) findViewById(R.id.shortcut);
        /** Give the shortcut view the platform shortcut id. **/
        if (shortcut != null) {
            // Must run after the lookup by the app id, since the view can no longer be found by
            // that id once it is changed.
            shortcut.setId(getShortcutID());
        }

        if (mBackground != null) {
            setBackgroundDrawable(mBackground);
        }
        // The title size is copied from the shortcut after the appearance is applied, so the
        // shortcut's size wins over the appearance's size.
        if (title_tv != null && mTextAppearance != -1) {
            title_tv.setTextAppearance(mTextAppearanceContext, mTextAppearance);
            if (shortcut != null) {
                /** match the title size to the shortcut text size **/
                title_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, shortcut.getTextSize());
            }
        }
    }

    @Override
    public final void setTitle(final CharSequence title) {
        /** Set title if TextView is available **/
        if (title_tv != null) title_tv.setText((title != null) ? title : "");
    }

    /**
     * Checkbox is *not* supported in this View.
     * */
    @Override
    public final void setCheckable(final boolean checkable) {
        /** checkbox support is not allowed **/
    }

    /**
     * Checkbox is *not* supported in this View.
     * */
    @Override
    public final void setChecked(final boolean checked) {
        /** checkbox support is not allowed **/
    }

    @Override
    public final void setShortcut(final boolean visible,
                                  final char shortcutKey) {
        /** Short cut key is not supported. **/
    }

    /**
     * Icons are *not* supported in this View.
     * */
    @Override
    public final void setIcon(final Drawable icon) {
        /** icons are not allowed **/
    }

    @Override
    public final boolean prefersCondensedTitle() {
        /** Never asks for the condensed title. **/
        return false;
    }

    @Override
    public final boolean showsIcon() {
        /** Ensure icon is never shown **/
        return false;
    }
}
