/*
 * Streams a patch's file contents into an open zip while noting, per path, the change made and any
 * expected checksum; Archive.assemble creates it, hands it to the body and then stores both
 * tables.
 */
package com.valdador.autoupdate.patch.plusworkflow.archive;

import com.google.common.hash.HashCode;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index.Change;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

// Writes each added or updated file; Archive.assemble stores the changes and checksums when the body is done
@AllArgsConstructor
public class PatchAssembler {

    private final ZipOutputStream zip;
    /**
     * Package-private so Archive.assemble can store them; a later call for the same path replaces
     * the earlier value.
     */
    final Properties changes = new Properties();
    final Properties checksums = new Properties();

    public void add(String path, InputStream content) {
        write(path, content, Change.ADDED);
    }

    public void update(String path, InputStream content) {
        write(path, content, Change.UPDATED);
    }

    /**
     * Records the change only; no zip entry is written for a deleted path.
     */
    public void delete(String path) {
        changes.setProperty(path, Change.DELETED.name());
    }

    public void checksum(String path, HashCode checksum) {
        checksums.setProperty(path, checksum.toString());
    }

    /**
     * Content goes under files/, so add("a/b", ...) makes entry files/a/b; the stream is read to
     * its end but not closed here.
     */
    @SneakyThrows
    private void write(String path, InputStream content, Change change) {
        zip.putNextEntry(new ZipEntry(Archive.FILES + path));
        IOUtils.copy(content, zip);
        zip.closeEntry();
        changes.setProperty(path, change.name());
    }

    void write(String name, Properties properties) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        properties.store(zip, null);
        zip.closeEntry();
    }
}
