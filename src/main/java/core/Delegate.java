/*
 * Marker with no members that codecs receive at construction.
 */
package core;

public interface Delegate {}
