package it.medieval.blueftp.files;

import app.filesystem.FileItem;

/**
 * View object used to show an item in our adapter.
 */
public interface FileItemView {

    public void setSelectable(boolean enable);

    /**
     * A null status means the item was never toggled and shows unchecked.
     */
    public void bind(FileItem model, Boolean status);

    public boolean getCheckState();

    public void setCheckState(boolean checked);
}
