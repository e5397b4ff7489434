/*
 * Wraps one session of the native client. Each native method returns a status code, and each
 * public wrapper turns any code other than MKS_SUCCESS into a TriclopsException carrying
 * getLastErrorString for the same instance. List results arrive through addOutputLine, which
 * native code calls while a native call runs, and are read out of outputBuffer once that call
 * returns. The callers in this document run initialize, then advancedConnect, before any other
 * call.
 */
package mks.integrations.common;

import java.util.ArrayList;

/**
 * Wraps a session of the native client. initialize gives the instance handle that every other
 * wrapper passes to its native calls, and getLastErrorString gives the reason of the last failure.
 */
public class TriclopsSiClient
{
    /**
     * Session handle passed to every native call. No Java method here assigns it, so it stays 0
     * unless native code sets it.
     */
    protected int instance;
    protected ArrayList outputBuffer;

    protected native int siInitialize(String caller, int majorVersion, int minorVersion);
    protected native int siAdvancedConnect(int clientInstance, String host, String port, String user, String password);
    protected native int siDisconnect(int clientInstance);
    protected native int siLog(int clientInstance, String caller, int level, int type, String message);
    protected native int siHooksListRegisteredProjects(int clientInstance);
    protected native String siGetLastErrorString(int clientInstance);

    public TriclopsSiClient()
    {
        instance = 0;
        outputBuffer = new ArrayList();
    }

    public int getInstance() { return instance; }

    public String getLastErrorString() { return siGetLastErrorString(instance); }

    /**
     * Output callback: null or blank lines are dropped and the rest are kept trimmed, so "  /a.pj
     * " is stored as "/a.pj".
     */
    public void addOutputLine(String line)
    {
        if ((line != null) && (line.trim().length() > 0))
        {
            outputBuffer.add(line.trim());
        }
    }

    public void initialize(String caller, int majorVersion, int minorVersion) throws TriclopsException
    {
        if (siInitialize(caller, majorVersion, minorVersion) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getLastErrorString());
        }
    }

    /**
     * A null host and port mean the default server.
     */
    public void advancedConnect(String host, String port, String user, String password) throws TriclopsException
    {
        if (siAdvancedConnect(instance, host, port, user, password) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getLastErrorString());
        }
    }

    public void disconnect() throws TriclopsException
    {
        if (siDisconnect(instance) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getLastErrorString());
        }
    }

    public void log(String caller, int level, int type, String message) throws TriclopsException
    {
        if (siLog(instance, caller, level, type, message) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getLastErrorString());
        }
    }

    public String[] hooksListRegisteredProjects() throws TriclopsException
    {
        // Cleared first so that lines from an earlier call are not returned again. After a failure
        // the partial lines stay in the buffer and are not returned.
        outputBuffer.clear();
        if (siHooksListRegisteredProjects(instance) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getLastErrorString());
        }
        return (String[])outputBuffer.toArray(new String[outputBuffer.size()]);
    }
}
