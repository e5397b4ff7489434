package mks.integrations.common;

/**
 * One member handed to the native client: the path of its working file and, as string argument,
 * the member name.
 */
public class TriclopsSiMember
{
    protected String path;
    protected String stringArg;

    public TriclopsSiMember(String setting)
    {
        path = setting;
        stringArg = null;
    }

    public void setStringArg(String setting)
    {
        stringArg = setting;
    }
}
