/*
 * Contract for loading the given split ids from an open zip file.
 */
package app.split;

import java.io.IOException;
import java.util.Set;
import java.util.zip.ZipFile;

public interface ZipSplitLoader {
    void loadSplits(ZipFile zipFile, Set splitIds) throws IOException;
}
