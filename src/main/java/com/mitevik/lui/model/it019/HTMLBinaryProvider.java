package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;

import java.util.Collection;

/**
 * Defines the access to the project HTML binaries.
 */
public interface HTMLBinaryProvider {

  /**
   * @return All content ID of the project's binaries.
   */
  @NotNull
  Collection<String> getBinaryCIDs();

  /**
   * Return the binary corresponding to the specified CID.
   *
   * @param pCID The binary's image content ID.
   * @return The binary or null if not found.
   */
  @Nullable
  HTMLBinary getBinary(@NotNull String pCID);
}
