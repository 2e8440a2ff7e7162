/*
 * Single-method contract for extracting a split into a given file, allowed to throw IOException.
 */
package app.split;

import com.google.android.play.core.splitcompat.j_2;

import java.io.File;
import java.io.IOException;

public interface SplitExtractor {
    void extractSplit(j_2 split, File file, boolean flag) throws IOException;
}
