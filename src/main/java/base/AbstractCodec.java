/*
 * Base of the codecs: keeps the delegate given at construction for subclasses and leaves the kind
 * and the conversion of a value to them.
 */
package base;

import core.Delegate;
import core.Kind;

public abstract class AbstractCodec {
  protected final Delegate delegate;

  protected AbstractCodec(final Delegate delegate) {
    this.delegate = delegate;
  }

  public abstract Kind getType();

  public abstract Object apply(Object value);
}
