package talvator.Slate_Chat;

import java.io.InputStream;

/**
 * Input stream over a source stream that holds an int limit and can pass a flag
 * on to a ControlledInputStream source.
 */
abstract class WrappingInputStream extends InputStream {
    protected final InputStream source;
    private int limit;

    WrappingInputStream(InputStream source, int limit) {
        this.source = source;
        this.limit = limit;
    }

    int getLimit() {
        return limit;
    }

    /**
     * This has no effect unless the source is a ControlledInputStream.
     */
    protected void applyFlag(boolean flag) {
        if (source instanceof ControlledInputStream) {
            ((ControlledInputStream) source).setFlag(flag);
        }
    }
}
