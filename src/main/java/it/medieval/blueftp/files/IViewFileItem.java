/*
 * Row view contract: checkbox state and visibility, and filling from one FileItem.
 */
package it.medieval.blueftp.files;

import it.medieval.library.file.FileItem;

public abstract interface IViewFileItem
{
	abstract boolean getCheckState();
	abstract void setCheckState(boolean state);
	abstract void showCheckbox(boolean show);
	abstract void fillInformations(FileItem item, Boolean checked);
}
