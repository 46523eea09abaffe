/*
 * Base for OBEX-backed file sources that keeps a local mirror of the remote device's current
 * folder and moves the remote side to a requested folder in as few folder steps as it can.
 * Subclasses call changeFolder before each per-folder request and use the shared buffer to collect
 * replies, so currentPath has to stay in step with the folder changes sent over the transport.
 * Closing disconnects and then closes the session, ignoring a failure of either step.
 */
package bluetooth.obex;

import app.filesystem.FilePath;
import app.filesystem.FileSource;
import bluetooth.obex2.ObexFileOperations;
import it.medieval.library.io.ByteArrayOutputStreamEx;
import lombok.SneakyThrows;

import java.io.Closeable;

abstract class AbstractObexFileSystem extends FileSource {
    
    /**
     * Scratch space for replies, starting at 4096 bytes. Subclasses reset it before each transfer,
     * so its contents only last until the next request.
     */
    protected final ByteArrayOutputStreamEx buffer;
    /**
     * Mirror of the remote current folder. It is changed in place rather than replaced, and
     * changeFolder compares against it to skip requests when the target is already current.
     */
    protected final FilePath currentPath;
    
    private final ObexFileOperations transport;
    
    public AbstractObexFileSystem(final ObexFileOperations transport) {
        this.transport = transport;
        this.currentPath = new FilePath();
        this.buffer = new ByteArrayOutputStreamEx(4096);
    }
    
    @Override
    public final FilePath resolvePath(final FilePath path) {
        return path;
    }

    @Override
    public final boolean singleOperation(final FilePath path) {
        return true;
    }
    
    /**
     * Null paths or an unchanged target return without any traffic. Otherwise the shared leading
     * segments are counted, and the walk either climbs to the common ancestor and descends, or
     * restarts from the root.
     */
    @SneakyThrows
    protected final void changeFolder(final FilePath targetPath) {
        if (currentPath == null || targetPath == null) return;
        if (currentPath.equals(targetPath)) return;
        
        final String[] currentSegs = currentPath.getSegments();
        final String[] targetSegs = targetPath.getSegments();
        
        // Find common prefix
        int commonCount = 0;
        int i = 0;
        while (i < currentSegs.length && i < targetSegs.length) {
            if (!currentSegs[i].equals(targetSegs[i])) break;
            commonCount++;
            i++;
        }
        
        // Worked example: current a/b/c and target a/d give commonCount 1, so levelsUpDownBack is
        // 2 and levelsDownForward is 1.
        final int levelsUpDownBack = currentSegs.length - commonCount;
        final int levelsDownForward = targetSegs.length - commonCount;
        
        try {
            // going through the root is shorter than walking up and down
            if (targetSegs.length + 1 < levelsUpDownBack + levelsDownForward) {
                transport.goToRootFolder();
                
                // The mirror is cleared to match the jump to the root; each segment is appended
                // only after its enterFolder call succeeds.
                currentPath.set(null);
                for (int j = 0; j < targetSegs.length; j++) {
                    transport.enterFolder(targetSegs[j]);
                    currentPath.append(targetSegs[j]);
                }
            } else {
                for (int j = 0; j < levelsUpDownBack; j++) {
                    transport.goToParentFolder();
                    currentPath.removeLastSegment();
                }
                for (int j = commonCount; j < targetSegs.length; j++) {
                    transport.enterFolder(targetSegs[j]);
                    currentPath.append(targetSegs[j]);
                }
            }
        } catch (final Throwable t) {
            // A failure part way through leaves currentPath at the last folder actually reached,
            // so s0 shows where the walk stopped. SneakyThrows lets the checked Exception escape
            // without a throws clause.
            final String s0 = currentPath.toString();
            final String s1 = targetPath.toString();
            throw new Exception("Can't change from \"" + s0 + "\" folder to \"" + s1 + "\" folder.\n\nReason:\n" + t.getMessage());
        }
    }
    
    @Override
    public void close() {
        // The session is fetched before disconnecting so it can still be closed once the transport
        // has let go.
        final Closeable session = transport.getSession();
        try {
            transport.disconnect();
        } catch (final Throwable ignored) {
        }
        try {
            session.close();
        } catch (final Throwable ignored) {
        }
    }
    
}
