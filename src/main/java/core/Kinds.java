/*
 * Built-in kind; IdentityCodec reports DEFAULT, as its test expects.
 */
package core;

public enum Kinds implements Kind {
  DEFAULT
}
