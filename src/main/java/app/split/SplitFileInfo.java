/*
 * Value type pairing a split file with its id, with equals, hashCode and toString all built from
 * both fields.
 */
package app.split;

import java.io.File;
import java.util.Objects;

public final class SplitFileInfo {
    public final String splitId;
    public final File splitFile;

    public SplitFileInfo(File splitFile, String splitId) {
        this.splitFile = splitFile;
        // A null splitId fails here with NullPointerException; splitFile is not checked, though
        // equals and hashCode dereference it.
        this.splitId = Objects.requireNonNull(splitId, "Null splitId");
    }

    @Override
    public final boolean equals(Object other) {
        boolean by;
        if (other != this) {
            if (!(other instanceof SplitFileInfo)) {
                by = false;
            } else {
                SplitFileInfo other2 = (SplitFileInfo) other;
                by = this.splitFile.equals(other2.splitFile) && this.splitId.equals(other2.splitId);
            }
        } else {
            by = true;
        }

        return by;
    }

    @Override
    public final String toString() {
        String file = String.valueOf(this.splitFile);
        String id = this.splitId;
        int fileLength = file.length();
        int idLength = id.length();
        // 35 is the fixed text length: 24 for the prefix, 10 for the separator and 1 for the
        // closing brace.
        StringBuilder builder = new StringBuilder(fileLength + 35 + idLength);
        builder.append("SplitFileInfo{splitFile=");
        builder.append(file);
        builder.append(", splitId=");
        builder.append(id);
        builder.append("}");
        return builder.toString();
    }

    @Override
    public final int hashCode() {
        // Xor with 1000003, multiply by it, then xor in the id hash, so equal objects hash alike.
        return (this.splitFile.hashCode() ^ 1000003) * 1000003 ^ this.splitId.hashCode();
    }
}
