/*
 * Builds a patch zip and reads its index back. assemble writes the meta entry, lets the caller's
 * Body add files, then stores the change and checksum tables the assembler gathered; open reads
 * those three properties entries back into a PatchMeta and an Index.
 */
package com.valdador.autoupdate.patch.plusworkflow.archive;

import com.valdador.autoupdate.patch.PatchMeta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import lombok.Value;

// A patch archive: one zip file, laid out as the README says
@Value
public class Archive {

    static final String META = "meta.properties";
    static final String CHANGES = "changes.properties";
    static final String CHECKSUMS = "checksums.properties";
    static final String FILES = "files/";

    Meta meta;
    Index index;

    public interface Body {
        void assemble(PatchAssembler patch) throws IOException;
    }

    /**
     * The change and checksum entries must come after body.assemble, since only then do the
     * assembler's tables hold every call the body made.
     */
    public static void assemble(PatchMeta meta, File file, Body body) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            final Properties properties = new Properties();
            // Properties rejects null values, so each meta field must be non-null here.
            properties.setProperty("patchId", meta.getPatchId());
            properties.setProperty("fromVersion", meta.getFromVersion());
            properties.setProperty("toVersion", meta.getToVersion());
            final PatchAssembler patch = new PatchAssembler(zip);
            patch.write(META, properties);
            body.assemble(patch);
            patch.write(CHANGES, patch.changes);
            patch.write(CHECKSUMS, patch.checksums);
        }
    }

    public static Archive open(File file) throws IOException {
        // Only the properties entries are read and the zip is closed on return, so the Archive
        // carries no file contents.
        try (ZipFile zip = new ZipFile(file)) {
            final Properties meta = read(zip, META);
            return new Archive(
                    new PatchMeta(meta.getProperty("patchId"), meta.getProperty("fromVersion"), meta.getProperty("toVersion")),
                    new Index(read(zip, CHANGES), read(zip, CHECKSUMS)));
        }
    }

    private static Properties read(ZipFile zip, String name) throws IOException {
        final Properties properties = new Properties();
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            properties.load(in);
        }
        return properties;
    }
}
