package app.support;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * <p>
 * The Class NullMenuItem.
 * </p>
 */
public final class NullMenuItem implements MenuItem {
	// ***********************************************
	// STATIC METHODS
	// ***********************************************

	/**
	 * Wrap.
	 *
	 * @param item the item
	 * @return the menu item
	 */
	public static final MenuItem wrap(final MenuItem item) {
		// Return appropriate item
		return item == null ? new NullMenuItem() : item;
	}

	/**
	 * Unwrap.
	 *
	 * @param item the item
	 * @return the menu item
	 */
	public static final MenuItem unwrap(final MenuItem item) {
		// Process item
		return item instanceof NullMenuItem ? null : item;
	}

	// ***********************************************
	// PUBLIC METHODS
	// ***********************************************

	/**
	 * Collapse action view.
	 *
	 * @return true, if successful
	 */
	@Override
	public boolean collapseActionView() {
		// This item has no action view, so collapsing reports that nothing happened.
		return false;
	}

	/**
	 * Expand action view.
	 *
	 * @return true, if successful
	 */
	@Override
	public boolean expandActionView() {
		// Expanding likewise reports false, because there is no action view to expand.
		return false;
	}

	/**
	 * Gets the action provider.
	 *
	 * @return the action provider
	 */
	@Override
	public ActionProvider getActionProvider() {
		// No action provider is ever attached, so callers always receive null.
		return null;
	}

	/**
	 * Gets the action view.
	 *
	 * @return the action view
	 */
	@Override
	public View getActionView() {
		// There is never an action view. Callers must handle null.
		return null;
	}

	/**
	 * Gets the alphabetic shortcut.
	 *
	 * @return the alphabetic shortcut
	 */
	@Override
	public final char getAlphabeticShortcut() {
		// Return no shortcuts
		return 0;
	}

	/**
	 * Gets the group id.
	 *
	 * @return the group id
	 */
	@Override
	public final int getGroupId() {
		// Return dummy value
		return 0;
	}

	/**
	 * Gets the icon.
	 *
	 * @return the icon
	 */
	@Override
	public final Drawable getIcon() {
		// Return dummy value
		return null;
	}

	/**
	 * Gets the intent.
	 *
	 * @return the intent
	 */
	@Override
	public final Intent getIntent() {
		// Return dummy value
		return null;
	}

	/**
	 * Gets the item id.
	 *
	 * @return the item id
	 */
	@Override
	public final int getItemId() {
		// Return dummy value
		return 0;
	}

	/**
	 * Gets the menu info.
	 *
	 * @return the menu info
	 */
	@Override
	public final ContextMenu.ContextMenuInfo getMenuInfo() {
		// Return dummy value
		return null;
	}

	/**
	 * Gets the numeric shortcut.
	 *
	 * @return the numeric shortcut
	 */
	@Override
	public final char getNumericShortcut() {
		// Return no shortcuts
		return 0;
	}

	/**
	 * Gets the order.
	 *
	 * @return the order
	 */
	@Override
	public final int getOrder() {
		// Return dummy value
		return 0;
	}

	/**
	 * Gets the sub menu.
	 *
	 * @return the sub menu
	 */
	@Override
	public final SubMenu getSubMenu() {
		// No submenu
		return null;
	}

	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	@Override
	public final CharSequence getTitle() {
		// Return dummy value
		return null;
	}

	/**
	 * Gets the title condensed.
	 *
	 * @return the title condensed
	 */
	@Override
	public final CharSequence getTitleCondensed() {
		// Return dummy value
		return null;
	}

	/**
	 * Checks for sub menu.
	 *
	 * @return true, if successful
	 */
	@Override
	public final boolean hasSubMenu() {
		// No submenu
		return false;
	}

	/**
	 * Checks if is action view expanded.
	 *
	 * @return true, if is action view expanded
	 */
	@Override
	public boolean isActionViewExpanded() {
		// This is consistent with expandActionView: the action view is never expanded.
		return false;
	}

	/**
	 * Checks if is checkable.
	 *
	 * @return true, if is checkable
	 */
	@Override
	public final boolean isCheckable() {
		// Never checkable
		return false;
	}

	/**
	 * Checks if is checked.
	 *
	 * @return true, if is checked
	 */
	@Override
	public final boolean isChecked() {
		// Dummy value
		return false;
	}

	/**
	 * Checks if is enabled.
	 *
	 * @return true, if is enabled
	 */
	@Override
	public final boolean isEnabled() {
		// Dummy value
		return false;
	}

	/**
	 * Checks if is visible.
	 *
	 * @return true, if is visible
	 */
	@Override
	public final boolean isVisible() {
		// Dummy value
		return false;
	}

	/**
	 * Sets the action provider.
	 *
	 * @param actionProvider the new action provider
	 * @return the menu item
	 */
	@Override
	public MenuItem setActionProvider(final ActionProvider actionProvider) {
		// Setters return null rather than this, so chaining calls on this item throws
		// NullPointerException. Code should use unwrap or check for NullMenuItem first.
		return null;
	}

	/**
	 * Sets the action view.
	 *
	 * @param resId the res id
	 * @return the menu item
	 */
	@Override
	public MenuItem setActionView(final int resId) {
		// The resource id is ignored and nothing is inflated.
		return null;
	}

	/**
	 * Sets the action view.
	 *
	 * @param view the view
	 * @return the menu item
	 */
	@Override
	public MenuItem setActionView(final View view) {
		// The view is not stored, so getActionView still returns null afterwards.
		return null;
	}

	/**
	 * Sets the alphabetic shortcut.
	 *
	 * @param alphaChar the alpha char
	 * @return the menu item
	 */
	@Override
	public final MenuItem setAlphabeticShortcut(final char alphaChar) {
		// Not implemented
		return null;
	}

	/**
	 * Sets the checkable.
	 *
	 * @param checkable the checkable
	 * @return the menu item
	 */
	@Override
	public final MenuItem setCheckable(final boolean checkable) {
		// Not implemented
		return null;
	}

	/**
	 * Sets the checked.
	 *
	 * @param checked the checked
	 * @return the menu item
	 */
	@Override
	public final MenuItem setChecked(final boolean checked) {
		// Not implemented
		return null;
	}

	/**
	 * Sets the enabled.
	 *
	 * @param enabled the enabled
	 * @return the menu item
	 */
	@Override
	public final MenuItem setEnabled(final boolean enabled) {
		// Not implemented
		return null;
	}

	/**
	 * Sets the icon.
	 *
	 * @param iconRes the icon res
	 * @return the menu item
	 */
	@Override
	public final MenuItem setIcon(final int iconRes) {
		// Not implemented
		return null;
	}

	/**
	 * Sets the icon.
	 *
	 * @param icon the icon
	 * @return the menu item
	 */
	@Override
	public final MenuItem setIcon(final Drawable icon) {
		// Not implemented
		return null;
	}

	/**
	 * Sets the intent.
	 *
	 * @param intent the intent
	 * @return the menu item
	 */
	@Override
	public final MenuItem setIntent(final Intent intent) {
		// Not implemented
		return null;
	}

	/**
	 * Sets the numeric shortcut.
	 *
	 * @param numericChar the numeric char
	 * @return the menu item
	 */
	@Override
	public final MenuItem setNumericShortcut(final char numericChar) {
		// Not implemented
		return null;
	}

	/**
	 * Sets the on action expand listener.
	 *
	 * @param listener the listener
	 * @return the menu item
	 */
	@Override
	public MenuItem setOnActionExpandListener(final OnActionExpandListener listener) {
		// The listener is discarded and will never be called.
		return null;
	}

	/**
	 * Sets the on menu item click listener.
	 *
	 * @param menuItemClickListener the menu item click listener
	 * @return the menu item
	 */
	@Override
	public final MenuItem setOnMenuItemClickListener(final OnMenuItemClickListener menuItemClickListener) {
		// Not implemented
		return null;
	}

	/**
	 * Sets the shortcut.
	 *
	 * @param numericChar the numeric char
	 * @param alphaChar the alpha char
	 * @return the menu item
	 */
	@Override
	public final MenuItem setShortcut(final char numericChar, final char alphaChar) {
		// Not implemented
		return null;
	}

	/**
	 * Sets the show as action.
	 *
	 * @param actionEnum the action enum
	 */
	@Override
	public void setShowAsAction(final int actionEnum) {
	}

	/**
	 * Sets the show as action flags.
	 *
	 * @param actionEnum the action enum
	 * @return the menu item
	 */
	@Override
	public MenuItem setShowAsActionFlags(final int actionEnum) {
		// The flags are ignored. Like the other setters, this returns null instead of this.
		return null;
	}

	/**
	 * Sets the title.
	 *
	 * @param title the title
	 * @return the menu item
	 */
	@Override
	public final MenuItem setTitle(final CharSequence title) {
		// Not implemented
		return null;
	}

	/**
	 * Sets the title.
	 *
	 * @param title the title
	 * @return the menu item
	 */
	@Override
	public final MenuItem setTitle(final int title) {
		// Not implemented
		return null;
	}

	/**
	 * Sets the title condensed.
	 *
	 * @param title the title
	 * @return the menu item
	 */
	@Override
	public final MenuItem setTitleCondensed(final CharSequence title) {
		// Not implemented
		return null;
	}

	/**
	 * Sets the visible.
	 *
	 * @param visible the visible
	 * @return the menu item
	 */
	@Override
	public final MenuItem setVisible(final boolean visible) {
		// Not implemented
		return null;
	}
}
