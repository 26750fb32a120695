/*
 * Reports whether external storage is mounted and so open for writing.
 */
package velverix.logging;

import android.os.Environment;

public class StorageUtil {

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
