/*
 * Checks that BackupStep turns a forward patch into its reverse: each test assembles a small patch
 * with Archive.assemble, runs the backup against a temporary installation and inspects the backup
 * archive's meta, change list, checksums and stored contents.
 */
package com.valdador.autoupdate.patcher.step;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.patcher.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupStepTest {

    @TempDir
    File root;
    @TempDir
    File patches;

    @Test
    void backupIsTheReversePatch() throws IOException {
        // Each file's content is its own path, so stored backup contents and checksums can be
        // matched to their source.
        for (String path : new String[] {"same", "sub/old", "gone", ".patcher/note"}) {
            FileUtils.writeStringToFile(new File(root, path), path, UTF_8);
        }
        final Context context = Context.builder().root(root).build();
        context.setCurrentVersion("1.0");

        final File backup = backup(context, patch -> {
            patch.add("new", stream("new"));
            patch.update("sub/old", stream("updated"));
            patch.delete("gone");
            patch.checksum("new", md5("new"));
            patch.checksum("sub/old", md5("updated"));
        });

        assertEquals(new File(root, ".patcher/backups"), backup.getParentFile());
        // Expected name: the patch id, an underscore, a date and three two-digit time fields, then
        // .backup.
        assertTrue(backup.getName().matches("p1_\\d{4}-\\d\\d-\\d\\d(_\\d\\d){3}\\.backup"));
        final Archive reverse = Archive.open(backup);
        // Versions are swapped: the forward patch goes from 1.0 to 2.0, the backup from 2.0 to
        // 1.0.
        assertEquals(new PatchMeta("p1", "2.0", "1.0"), reverse.getMeta());
        final Index index = reverse.getIndex();
        assertEquals(Set.of("new", "sub/old", "gone"), index.getChanged());
        // Each change is inverted: added becomes deleted, deleted becomes added, updated stays
        // updated.
        assertTrue(index.isDeleted("new") && index.isUpdated("sub/old") && index.isAdded("gone"));
        // Checksums describe the installation as it will be after the forward patch: unchanged
        // files by current content, new and updated files by patched content, and gone,
        // .autoupdate and .patcher paths not at all.
        assertEquals(md5("same"), index.getChecksum("same"));
        assertEquals(md5("new"), index.getChecksum("new"));
        assertEquals(md5("updated"), index.getChecksum("sub/old"));
        assertNull(index.getChecksum("gone"));
        assertNull(index.getChecksum(".autoupdate"));
        assertNull(index.getChecksum(".patcher/note"));
        // The backup stores the pre-patch contents of the updated and the deleted file.
        try (ZipFile zip = new ZipFile(backup)) {
            assertEquals("sub/old", IOUtils.toString(zip.getInputStream(zip.getEntry("files/sub/old")), UTF_8));
            assertEquals("gone", IOUtils.toString(zip.getInputStream(zip.getEntry("files/gone")), UTF_8));
        }
    }

    /**
     * Updating a file the installation lacks is undone by a delete, while deleting an absent file
     * needs no undo and is left out; the patch checksum for that path is kept.
     */
    @Test
    void missingUpdatedFileIsDeletedAndMissingDeletedFileLeftOut() throws IOException {
        final File backup = backup(Context.builder().root(root).build(), patch -> {
            patch.update("lost", stream("x"));
            patch.delete("absent");
            patch.checksum("lost", md5("x"));
        });

        final Index index = Archive.open(backup).getIndex();
        assertEquals(Set.of("lost"), index.getChanged());
        assertTrue(index.isDeleted("lost"));
        assertEquals(md5("x"), index.getChecksum("lost"));
    }

    private File backup(Context context, Archive.Body forward) throws IOException {
        final File patch = new File(patches, "p1.zip");
        Archive.assemble(new PatchMeta("p1", "1.0", "2.0"), patch, forward);
        return new BackupStep(context).createBackup(Archive.open(patch));
    }

    private static ByteArrayInputStream stream(String content) {
        return new ByteArrayInputStream(content.getBytes(UTF_8));
    }

    private static HashCode md5(String content) {
        return Hashing.md5().hashBytes(content.getBytes(UTF_8));
    }
}
