package com.valdador.autoupdate.patcher;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.Value;

import org.apache.commons.io.FileUtils;

@Value
@Builder
@AllArgsConstructor
public class Context {

    /**
     * Lombok makes construction throw NullPointerException on a null root.
     */
    @NonNull
    private File root;

    /**
     * A missing version file throws IOException unchecked; the content comes back untrimmed,
     * decoded in the platform default charset.
     */
    @SneakyThrows
    public String getCurrentVersion() {
        return FileUtils.readFileToString(versionFile());
    }

    @SneakyThrows
    public void setCurrentVersion(String version) {
        FileUtils.writeStringToFile(versionFile(), version);
    }

    // Marker file in the root directory holding the installed version
    private File versionFile() {
        return new File(root, ".autoupdate");
    }

    // The patcher's own folder in the root directory, holding its backups
    public File patcherDir() {
        return new File(root, ".patcher");
    }
}
