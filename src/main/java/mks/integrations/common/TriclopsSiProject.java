/*
 * Wraps one project of a source-integrity client as a Java object whose operations (create, drop,
 * sub-projects, labels, member locks, member listing) are native calls keyed by the client's
 * instance number. Each wrapper passes siClient.getInstance(), treats any result other than
 * TriclopsUtility.MKS_SUCCESS as failure, and throws TriclopsException carrying the client's last
 * error string. The object also holds a path, a status bit field and a buffer of trimmed output
 * lines, which getMemberList copies out after its native call succeeds.
 */
package mks.integrations.common;

import java.util.ArrayList;

public class TriclopsSiProject
{
    /**
     * Client whose instance number is passed to every native call and whose last error string
     * becomes the exception message on failure.
     */
    protected TriclopsSiClient siClient;
    protected String path;
    /**
     * Bit field tested against the SI_PROJECT_STATUS constants; it starts as UNKNOWN and no Java
     * code in this class changes it.
     */
    protected int status;
    /**
     * Raw list of String lines; addOutputLine only ever stores trimmed, non-blank lines.
     */
    protected ArrayList outputBuffer;
    
    public final static int SI_PROJECT_STATUS_UNKNOWN = 0x01;
    public final static int SI_PROJECT_STATUS_VALID = 0x02;
    public final static int SI_PROJECT_STATUS_INVALID = 0x04;
    /**
     * Flag bits are combined with OR within one group, e.g. DROP_SUB_PROJECT_DELETE_WORK_FILE |
     * DROP_SUB_PROJECT_NO_CONFIRM = 5; values repeat across groups (DROP_PROJECT_NO_CONFIRM and
     * DROP_SUB_PROJECT_DELETE_WORK_FILE are both 1), so each group belongs only to its own call.
     */
    public final static int DROP_PROJECT_NO_CONFIRM = (1<<0);
    protected native int siDropProject(int clientInstance, int flags);
    public final static int DROP_SUB_PROJECT_DELETE_WORK_FILE =(1<<0);
    public final static int DROP_SUB_PROJECT_CLOSE_CP = (1<<1);
    public final static int DROP_SUB_PROJECT_NO_CONFIRM = (1<<2);
    protected native int siDropSubProject(int clientInstance, String subProjectPath, int flags);
    protected native int siCreateProject(int clientInstance);
    protected native int siCreateSubProject(int clientInstance, String subProjectPath);
    public final static int SI_ADD_LABEL_MOVE_LABEL = (1<<0);
    protected native int siAddProjectLabel(int clientInstance, int flags, String label);
    protected native int siDeleteProjectLabel(int clientInstance, String label);
    public final static int SI_PROJECT_LOCK_NOCP = (1<<0);
    protected native int siProjectLockMembers(int clientInstance, int flags, String label);
    protected native int siProjectUnlockMembers(int clientInstance, int flags, String label);
    protected native int siListProjectMembers(int clientInstance);


    public TriclopsSiProject(TriclopsSiClient client) 
    {
        siClient = client;
        path = null;
        status = SI_PROJECT_STATUS_UNKNOWN;
        outputBuffer = new ArrayList();
    }
    
    public String getPath() { return path; }
 
    public int getStatus() { return status; }

    public TriclopsSiClient getSiClient() { return siClient; }

    public void addOutputLine(String line)
    {
        // Null and whitespace-only lines are dropped; "  a.java " is stored as "a.java".
        if ((line != null) && (line.trim().length() > 0))
        {
            outputBuffer.add(line.trim());
        }
    }
    
    public void clearOutputBuffer() { outputBuffer.clear(); }
    
    /**
     * Tests only the VALID bit, so the initial UNKNOWN status gives 0x01 & 0x02 = 0 and returns
     * false.
     */
    public boolean isValid() { return ((getStatus() & SI_PROJECT_STATUS_VALID) != 0); }

    public void setPath(String setting)
    {
        // Appends the extension only when missing: "src/app" becomes "src/app.pj", while "app.pj"
        // is kept as is; a null setting throws NullPointerException here.
        if (!setting.endsWith(".pj"))
        {
            path = new StringBuffer().append(setting).append(".pj").toString();
        }
        else
        {
            path = setting;
        }
    }

    public void createProject(String setting) throws TriclopsException
    {
        // The path is assigned before the native call, so it remains set even when creation fails
        // and the exception is thrown.
        setPath(setting);
        if (siCreateProject(siClient.getInstance()) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getSiClient().getLastErrorString());
        }
    }
    
    /**
     * Leaves path unchanged, keeping whatever setPath stored earlier.
     */
    public void createProject() throws TriclopsException
    {
        if (siCreateProject(siClient.getInstance()) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getSiClient().getLastErrorString());
        }
    }
    
    public void createSubProject(String subProjectPath) throws TriclopsException
    {
        if (siCreateSubProject(siClient.getInstance(), subProjectPath) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getSiClient().getLastErrorString());
        }
    }

    public void dropProject(int flags) throws TriclopsException
    {
        if (siDropProject(siClient.getInstance(), flags) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getSiClient().getLastErrorString());
        }
    }
    
    public void dropSubProject(String subProjectPath, int flags) throws TriclopsException
    {
        if (siDropSubProject(siClient.getInstance(), subProjectPath, flags) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getSiClient().getLastErrorString());
        }
    }

    public void addLabel(int flags, String label) throws TriclopsException    
    {
        if (siAddProjectLabel(siClient.getInstance(), flags, label) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getSiClient().getLastErrorString());
        }
    }

    
    public void projectLockMembers(int flags, String tiebreakLabel) throws TriclopsException    
    {
        if (siProjectLockMembers(siClient.getInstance(), flags, tiebreakLabel) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getSiClient().getLastErrorString());
        }
    }    

    public void projectUnlockMembers(int flags, String membersLabel) throws TriclopsException    
    {
        if (siProjectUnlockMembers(siClient.getInstance(), flags, membersLabel) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getSiClient().getLastErrorString());
        }
    }
    
    public void deleteLabel(String label) throws TriclopsException    
    {
        if (siDeleteProjectLabel(siClient.getInstance(), label) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getSiClient().getLastErrorString());
        }
    }

    public String[] getMemberList() throws TriclopsException
    {
        // The buffer is not cleared here, so the result also contains any lines added before this
        // call unless clearOutputBuffer was called first.
        if (siListProjectMembers(siClient.getInstance()) != TriclopsUtility.MKS_SUCCESS)
        {
            throw new TriclopsException(getSiClient().getLastErrorString());
        }
        else
        {
            // The array is sized from the buffer at this moment; an empty buffer yields an empty
            // array, not null.
            String[] names = new String[outputBuffer.size()];
            for (int i = 0; i < names.length; i++)
            {
                names[i] = (String)outputBuffer.get(i);
            }
            return names;
        }
    }
}
