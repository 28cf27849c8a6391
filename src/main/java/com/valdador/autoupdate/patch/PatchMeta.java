/*
 * Immutable patch identity and version pair, the concrete Meta that archives write and read back.
 */
package com.valdador.autoupdate.patch;

import com.valdador.autoupdate.patch.plusworkflow.archive.Meta;

import lombok.Value;

@Value
public class PatchMeta implements Meta {

    private String patchId;
    private String fromVersion;
    private String toVersion;
}
