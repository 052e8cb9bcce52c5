/*
 * Stand-in for the BelvoTro SDK (com.belvotro), which no registry serves: only the members this
 * project calls.
 */
package com.belvotro;

/** The output document of one transformation. */
public record TransformResult(BelvoTroDocument output) {
}
