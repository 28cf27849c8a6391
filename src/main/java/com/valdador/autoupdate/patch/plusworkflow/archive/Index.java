/*
 * Answers, per path, what change a patch records and which checksum it expects, from the two
 * properties tables an archive stores.
 */
package com.valdador.autoupdate.patch.plusworkflow.archive;

import com.google.common.hash.HashCode;

import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public class Index {

    public enum Change {
        ADDED, UPDATED, DELETED
    }

    @NonNull
    private final Properties changes;
    @NonNull
    private final Properties checksums;

    /**
     * Empty when the path is not listed; a stored value that is not a Change name makes valueOf
     * throw IllegalArgumentException.
     */
    public Optional<Change> changeFor(String path) {
        return Optional.ofNullable(changes.getProperty(path)).map(Change::valueOf);
    }

    public boolean isAdded(String path) {
        return changeFor(path).equals(Optional.of(Change.ADDED));
    }

    public boolean isUpdated(String path) {
        return changeFor(path).equals(Optional.of(Change.UPDATED));
    }

    public boolean isDeleted(String path) {
        return changeFor(path).equals(Optional.of(Change.DELETED));
    }

    /**
     * Plain paths such as sub/old, without the files/ prefix used for zip entries.
     */
    public Set<String> getChanged() {
        return changes.stringPropertyNames();
    }

    public Set<String> getChecksummed() {
        return checksums.stringPropertyNames();
    }

    // null where the archive records no checksum for the path
    public HashCode getChecksum(String path) {
        final String checksum = checksums.getProperty(path);
        // fromString expects hex text such as HashCode.toString produces, and throws on anything
        // else.
        return checksum == null ? null : HashCode.fromString(checksum);
    }
}
