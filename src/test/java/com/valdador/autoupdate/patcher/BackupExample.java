/*
 * Runs a backup against a real installation and prints what it holds: the installed version, the
 * backup file and its meta, then each change and checksum.
 */
package com.valdador.autoupdate.patcher;

import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.patcher.step.BackupStep;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

/**
 * Backs up an installation before a patch: args are the installation folder and the patch file.
 */
public class BackupExample {

    public static void main(String[] args) throws IOException {
        final Context context = Context.builder().root(new File(args[0])).build();
        System.out.println("Installed version: " + context.getCurrentVersion());
        // The returned file is itself an archive, so it is reopened to list its contents.
        final File backup = new BackupStep(context).createBackup(Archive.open(new File(args[1])));
        final Archive reverse = Archive.open(backup);
        System.out.println("Backup " + backup + ": " + reverse.getMeta());
        final Index index = reverse.getIndex();
        // TreeSet sorts the paths so output order is stable; get() cannot fail because every path
        // comes from getChanged.
        for (String path : new TreeSet<>(index.getChanged())) {
            System.out.println(index.changeFor(path).get() + " " + path);
        }
        for (String path : new TreeSet<>(index.getChecksummed())) {
            System.out.println(index.getChecksum(path) + " " + path);
        }
    }
}
