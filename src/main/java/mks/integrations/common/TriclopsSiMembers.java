/*
 * Collects TriclopsSiMember entries for one project and runs add, check-out, check-in and
 * archive-view calls on them. The native calls take only the instance, flags, revision and
 * comments. The member list and project therefore reach native code through this object's fields,
 * and the list must be filled with addMember before the call. getArchiveViewOutput gathers its
 * lines through addOutputLine into outputBuffer while the native call runs.
 */
package mks.integrations.common;

import java.util.ArrayList;

/**
 * Wraps a list of members of one project. Each operation passes the client's instance handle to a
 * native call and throws TriclopsException with the client's last error string when the result is
 * not MKS_SUCCESS.
 */
public class TriclopsSiMembers
{
    /**
     * Supplies the instance handle for every call and the error text on failure, since the client
     * looks errors up by that instance.
     */
    protected TriclopsSiClient siClient;
    protected TriclopsSiProject project;
    /**
     * Raw list of TriclopsSiMember in the order they were added; duplicates are not filtered here.
     */
    protected ArrayList members;
    protected ArrayList outputBuffer;

    protected native int siProjectAddMembers(int clientInstance, int flags, String revision, String comments);
    protected native int siProjectCheckOutMembers(int clientInstance, int flags, String revision);
    protected native int siProjectCheckInMembers(int clientInstance, int flags, String revision, String comments);
    protected native int siGetArchiveViewOutput(int clientInstance, int flags, String revision);

    public TriclopsSiMembers(TriclopsSiClient client, TriclopsSiProject projectIn)
    {
        siClient = client;
        project = projectIn;
        members = new ArrayList();
        outputBuffer = new ArrayList();
    }

    public TriclopsSiClient getSiClient() { return siClient; }

    public void addMember(TriclopsSiMember member) { members.add(member); }

    public int getNumMembers() { return members.size(); }

    /**
     * Same filter as the client's callback: null and blank lines are skipped, and the others are
     * stored trimmed.
     */
    public void addOutputLine(String line)
    {
        if ((line != null) && (line.trim().length() > 0))
        {
            outputBuffer.add(line.trim());
        }
    }

    public void projectAddMembers(int flags, String revision, String comments) throws TriclopsException
    {
        if (siProjectAddMembers(siClient.getInstance(), flags, revision, comments) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getSiClient().getLastErrorString());
        }
    }

    public void projectCheckOutMembers(int flags, String revision) throws TriclopsException
    {
        if (siProjectCheckOutMembers(siClient.getInstance(), flags, revision) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getSiClient().getLastErrorString());
        }
    }

    public void projectCheckInMembers(int flags, String revision, String comments) throws TriclopsException
    {
        if (siProjectCheckInMembers(siClient.getInstance(), flags, revision, comments) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getSiClient().getLastErrorString());
        }
    }

    /**
     * One line per revision, its fields chosen by the flag bits and joined by "|".
     */
    public String[] getArchiveViewOutput(int flags, String revision) throws TriclopsException
    {
        // Cleared so that each call returns only its own lines. On failure the exception is thrown
        // and the buffered lines are not returned.
        outputBuffer.clear();
        if (siGetArchiveViewOutput(siClient.getInstance(), flags, revision) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getSiClient().getLastErrorString());
        }
        return (String[])outputBuffer.toArray(new String[outputBuffer.size()]);
    }
}
