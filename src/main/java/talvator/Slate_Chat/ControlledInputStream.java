/*
 * Abstract InputStream that adds setFlag, a package-private switch for its behaviour.
 */
package talvator.Slate_Chat;

import java.io.InputStream;

/**
 * Input stream whose behaviour a WrappingInputStream over it can switch with a flag.
 */
abstract class ControlledInputStream extends InputStream {

    abstract void setFlag(boolean flag);
}
