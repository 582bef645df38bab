package base;

import core.Delegate;
import core.Kind;

public abstract class AbstractPairCodec extends AbstractCodec {
  private final Kind second;

  protected AbstractPairCodec(final Delegate first, final Kind second) {
    super(first);
    this.second = second;
  }

  @Override
  public Kind getType() {
    return second;
  }
}
