package app.transform;

import util.Checks;

import core.Delegate;
import core.Kind;

public final class IdentityPairCodec extends base.AbstractPairCodec {
  // Checks the value and passes it through unchanged.
  @Override
  public Object apply(final Object value) {
    Checks.verify(value);
    // The caller gets back the very object it passed in, not a copy.
    return value;
  }

  public IdentityPairCodec(final Delegate delegate, final Kind type) {
    super(delegate, type);
  }
}
