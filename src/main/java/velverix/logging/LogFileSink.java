package velverix.logging;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Appends log text to folder/fileName. Past the maximum size the file is moved to
 * "fileName.1" (replacing an older one) and a new file is begun.
 */
public class LogFileSink {

    private final File file;
    private boolean privateStorage = false;
    private long maxFileSize = 0;

    public LogFileSink(String folder, String fileName) {
        this.file = new File(folder, fileName);
    }

    /** When true, the file is readable and writable by its owner only. */
    public void setPrivateStorage(boolean privateStorage) {
        this.privateStorage = privateStorage;
    }

    /** 0 (the default) means no limit. */
    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * Synchronized so that two callers cannot interleave a rotation with a write.
     */
    synchronized void append(String text) {
        // No AppLog here: its lines would come back to this sink.
        try {
            byte[] bytes = text.getBytes("UTF-8");
            // Only a non-empty file is rotated. With a limit of 1000, a file of 900 bytes and 200
            // new bytes, the file is rotated and the 200 bytes start the new one. A single write
            // over the limit still goes into an empty file.
            if (maxFileSize > 0 && file.length() > 0 && file.length() + bytes.length > maxFileSize) {
                File old = new File(file.getPath() + ".1");
                // The older .1 is removed first because renameTo onto an existing file behaves
                // differently across platforms.
                old.delete();
                file.renameTo(old);
            }
            // The folder may not exist yet, or may have been removed since the last write.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file, true);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            if (privateStorage) {
                // Access is taken from everyone first, then given back to the owner alone.
                file.setReadable(false, false);
                file.setReadable(true, true);
                file.setWritable(false, false);
                file.setWritable(true, true);
            }
        } catch (Exception ex) {
        }
    }
}
