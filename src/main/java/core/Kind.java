/*
 * Marker for the kind a codec reports; enums implement it.
 */
package core;

public interface Kind {}
