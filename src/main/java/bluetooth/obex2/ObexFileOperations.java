package bluetooth.obex2;

import java.io.Closeable;

/**
 * Folder moves of a browsing client, and its socket and disconnect for closing.
 */
public interface ObexFileOperations {
    
    void goToRootFolder() throws Exception;
    
    void enterFolder(String dir) throws Exception;
    
    void goToParentFolder() throws Exception;
    
    /**
     * ObexConnection.getSession meets this, so BtConnection has to be Closeable.
     */
    Closeable getSession();
    
    void disconnect() throws Exception;
    
}
