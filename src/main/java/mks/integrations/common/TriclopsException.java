package mks.integrations.common;

/**
 * Thrown by the wrappers when a native call fails, with the client's last error string.
 */
public class TriclopsException extends Exception
{
    public TriclopsException(String message)
    {
        super(message);
    }
}
