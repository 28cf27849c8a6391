/*
 * Checks the installed version round trip through Context on an empty temporary root.
 */
package com.valdador.autoupdate.patcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContextTest {

    @TempDir
    File root;

    @Test
    void versionWrittenIsReadBackAndMissingMarkerThrows() {
        final Context context = Context.builder().root(root).build();
        // The empty root holds no recorded version yet, so reading one must throw IOException.
        assertThrows(IOException.class, context::getCurrentVersion);
        context.setCurrentVersion("1.2.0");
        assertEquals("1.2.0", context.getCurrentVersion());
    }
}
