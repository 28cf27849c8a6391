/*
 * Builds a reverse patch archive that can undo a given patch, written under the patcher
 * directory's backups folder before the patch is applied. createBackup names the file and
 * delegates to generateBackup, which swaps the patch's from and to versions and lets
 * Archive.assemble drive doGenerate with a PatchAssembler. doGenerate first records MD5 checksums
 * for every file under the root that the patch's index leaves alone, then writes the inverse of
 * each indexed change. openOr supplies current file contents and falls back when a file is
 * missing.
 */
package com.valdador.autoupdate.patcher.step;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.patch.plusworkflow.archive.Meta;
import com.valdador.autoupdate.patch.plusworkflow.archive.PatchAssembler;
import com.valdador.autoupdate.patcher.Context;
import com.valdador.autoupdate.patcher.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

@AllArgsConstructor
@Data
public final class BackupStep {

    @NonNull
    private final Context context;

    public File createBackup(Archive archive) throws IOException {
        final String prefix = uniqueName(archive);
        final File backupDir = new File(context.patcherDir(), "backups");

        // The boolean result is ignored here; generateBackup calls forceMkdir again, which throws
        // if the directory still cannot be created.
        backupDir.mkdirs();
        final File backup = new File(backupDir, prefix + ".backup");
        Logger.info("Creating backup of %s in %s", archive.getMeta(), backup.getAbsolutePath());
        generateBackup(context, backup, archive);
        return backup;
    }

    private void generateBackup(Context context, File backup, Archive archive) throws IOException {
        FileUtils.forceMkdir(backup.getParentFile());
        final Meta meta = archive.getMeta();
        // Swapping the versions makes the backup describe a move from the patched version back to
        // the current one.
        final PatchMeta reversed = new PatchMeta(meta.getPatchId(), meta.getToVersion(), meta.getFromVersion());

        // The lambda runs inside assemble, so every entry written by doGenerate goes into this
        // backup file.
        Archive.assemble(reversed, backup, patch -> doGenerate(context, archive, patch));
    }

    private void doGenerate(Context context, Archive archive, PatchAssembler patch) throws IOException {

        final File root = context.getRoot();
        final Index index = archive.getIndex();

        // record checksums of files the patch does not touch
        java.nio.file.Files.walkFileTree(root.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Path.endsWith compares whole name elements, so this skips only files whose last
                // element is exactly ".autoupdate", not every name with that suffix.
                if (file.endsWith(".autoupdate")) {
                    return FileVisitResult.CONTINUE;
                }
                // Normalizing with forward slashes makes the key identical on every platform, e.g.
                // "lib\a.jar" becomes "lib/a.jar".
                final String relative = FilenameUtils.normalize(root.toPath().relativize(file).toString(), true);

                // Changed paths are skipped here because the loop below writes their entries.
                if (!index.isAdded(relative) && !index.isUpdated(relative) && !index.isDeleted(relative)) {
                    try {
                        // A file that cannot be hashed is only logged, so one unreadable file does
                        // not abort the backup.
                        patch.checksum(relative, Files.asByteSource(file.toFile()).hash(Hashing.md5()));
                    } catch (Exception e) {
                        Logger.warn("Could not generate checksum for file %s", file.toAbsolutePath(), e);
                    }
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Skipping the patcher directory keeps the backups folder and earlier backups out
                // of the checksums.
                return dir.toFile().equals(context.patcherDir()) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }
        });

        for (final String path : index.getChanged()) {
            final File resolved = new File(root, path);
            index.changeFor(path).ifPresent(change -> {
                switch (change) {
                    case ADDED:
                        // Undoing an addition means deleting the file; its checksum is the one the
                        // index holds for the path.
                        patch.delete(path);
                        patch.checksum(path, index.getChecksum(path));
                        break;

                    case UPDATED:
                        // The file's current contents, read before patching, become the update
                        // that restores it.
                        openOr(resolved, stream -> {
                            patch.update(path, stream);
                            patch.checksum(path, index.getChecksum(path));
                        }, () -> {
                            // Without a current file there is nothing to restore, so the backup
                            // deletes the path instead.
                            Logger.warn("Expected file %s to exists - will delete instead", path);
                            patch.delete(path);
                            patch.checksum(path, index.getChecksum(path));
                        });

                        break;

                    case DELETED:
                        // Undoing a deletion re-adds the file from its current contents; if it is
                        // already gone, no entry is written.
                        openOr(resolved, stream -> patch.add(path, stream), () -> {
                            Logger.warn("Expected file %s to exists - ignoring.", path);
                        });
                        break;

                    default:
                        break;
                }
            });
        }
    }

    /**
     * SneakyThrows lets IOException from reading or closing escape unchecked; only
     * FileNotFoundException on open triggers the fallback.
     */
    @SneakyThrows
    private void openOr(File file, Consumer<InputStream> consumer, Runnable fileNotFound) {
        try (final FileInputStream in = new FileInputStream(file)) {
            // The stream closes when the consumer returns, so the consumer must finish reading
            // before then.
            consumer.accept(in);
        } catch (FileNotFoundException e) {
            fileNotFound.run();
        }
    }

    private String uniqueName(Archive archive) {
        // The timestamp has one-second resolution and uses underscores instead of colons, so it
        // can appear in file names.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        return archive.getMeta().getPatchId() + "_" + sdf.format(new Date());

    }
}
