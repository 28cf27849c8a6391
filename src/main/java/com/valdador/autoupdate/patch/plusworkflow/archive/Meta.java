/*
 * Read-only view of a patch's id and the versions it moves between.
 */
package com.valdador.autoupdate.patch.plusworkflow.archive;

public interface Meta {

    String getPatchId();

    String getFromVersion();

    String getToVersion();
}
