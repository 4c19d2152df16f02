/*
 * Checked exception type with no message, cause or extra state.
 */
package javax.microedition.midlet;

public final class MidletException extends Exception
{


    public MidletException()
    {
    }
}
