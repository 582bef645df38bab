/*
 * Codec base whose kind is fixed at construction and returned as given; apply is still left to
 * subclasses.
 */
package base;

import core.Delegate;
import core.Kind;

public abstract class AbstractPairCodec extends AbstractCodec {
  private final Kind type;

  protected AbstractPairCodec(final Delegate delegate, final Kind type) {
    super(delegate);
    this.type = type;
  }

  @Override
  public Kind getType() {
    return type;
  }
}
