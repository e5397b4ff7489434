package mks.integrations.common;

/**
 * Wraps a sandbox held by the native client. Most operations throw TriclopsException with the
 * client's last error string when the native result is not MKS_SUCCESS.
 */
public class TriclopsSiSandbox
{
    protected TriclopsSiClient siClient;
    protected String cwd;
    protected String path;
    protected String ideProjectPath;
    protected int status;
    protected TriclopsSiMembers members;
    protected String projectPath;
    /** Sandbox associated with this Server:Port */
    protected String serverAndPort;
    /** Sandbox type id */
    protected int type;
    /** Sandbox type info string */
    protected String typeInfo;
    
    
    /**
     * Status values are separate bits, so isValid tests SI_SANDBOX_STATUS_VALID with a mask and
     * other bits may be set at the same time.
     */
    public final static int SI_SANDBOX_STATUS_UNKNOWN = 0x01;
    public final static int SI_SANDBOX_STATUS_VALID = 0x02;
    public final static int SI_SANDBOX_STATUS_INVALID = 0x04;
    public final static int SI_SANDBOX_STATUS_NOT_ASSOCIATED = 0x08;
    public final static int SI_SANDBOX_STATUS_NEWLY_CREATED = 0x10;

    public TriclopsSiClient getSiClient() { return siClient; }

    /** 
	 * @return the initial working directory for this sandbox
	 */
	public String getCwd() 
	{
		return cwd;
	}
	/** 
	 * @param setting the initial working directory for this sandbox
	 */
	public void setCwd(String setting)
	{
		cwd = setting;
	}
	
	/**
	 * @return the sandbox path
	 */
	public String getPath() 
	{
		return path;
	}    
    /**
     * @param setting the sandbox path
     */
    public void setPath(String setting)
    {
    	path = setting;
    }
	
	/**
	 * @return the path of the Ide project used to open or create this sandbox
	 */
	public String getIdeProjectPath() 
	{
		return ideProjectPath;
	}    
    /**
     * @param setting the path of the Ide project used to open or create this sandbox
     */
    public void setIdeProjectPath(String setting)
    {
    	ideProjectPath = setting;
    }
 
    public int getStatus() { return status; }
    public boolean isValid() { return ((getStatus() & SI_SANDBOX_STATUS_VALID) != 0); }
    public TriclopsSiMembers getMembers() { return members; }

    /**
     * Every native call takes the client handle from siClient.getInstance(). Only
     * siGetNumberSandboxMembers returns a value other than a result code.
     */
    protected native int siCreateSandbox(int instance); 
    protected native int siCreateSandboxEx(int instance, String projectPath); 
    protected native int siCreateSandboxArgs(int instance, String projectPath, int settings, String arguments); 
    protected native int siCreateProject(int instance, TriclopsSiMembers siMembers); 
    protected native int siValidateSandbox(int instance);
    protected native int siOpenSandboxView(int instance, TriclopsSiMembers siMembers);
    protected native int siOpenSandboxInformationView(int instance);
    protected native int siGetSandboxMembers(int instance, int flags);
    protected native int siGetNumberSandboxMembers(int instance);
    protected native int siSandboxAttachListener(int clientInstance, int listenerInstance);
    protected native int siSandboxRemoveListener(int clientInstance);
    protected native int siCheckpointProject(int clientInstance);

    /** the sandbox is a variant of an existing sandbox */
    public final static int SI_CREATE_SANDBOX_VARIANT = (1<<0);
    /**
     * Creation flags are bits that can be combined, e.g. SI_CREATE_SANDBOX_VARIANT |
     * SI_CREATE_SANDBOX_BUILD is 3.
     */
    public final static int SI_CREATE_SANDBOX_BUILD = (1<<1);

    /**	suppress dialog messages after validation */
    public final static int SI_VALIDATE_SANDBOX_QUIET = (1<<0); 

    /**
     * Member query bits can be combined, and both together give 3.
     */
    public final static int SI_GET_SANDBOX_MEMBERS_LOCKED_BY_USER = (1<<0);
    public final static int SI_GET_SANDBOX_MEMBERS_LOCKED_BY_OTHER = (1<<1);

	
    /**
     * @return Sandbox associated with this Server:Port
     */
    public String getSandboxServer()
    {
        return serverAndPort;
    }
    
    
    /**
     * @param sandboxServer Sandbox associated with this Server:Port
     */
    public void setSandboxServer(String sandboxServer)
    {
        this.serverAndPort = sandboxServer;
    }

    
    /**
     * Gets the sandbox project path
     * @return Returns the  sandbox project path
     */
    public String getSandboxProject()
    {
        return this.projectPath;
    }
    /**
     * Sets the sandbox project path
     * @param project  sandbox project path
     */
    public void setSandboxProject(String project)
    {
        this.projectPath = project;
    }
    
    /**
     * Use to get Sandbox type information. 
     *        
     * @return  Sandbox type id
     */
    public int getSandboxType()
    {
        return type;
    }
    
    /**
     * Use to set Sandbox type information. 
     * 
     * @param sandboxType Sandbox type id
     *        
     */
    public void setSandboxType(int sandboxType)
    {
        this.type = sandboxType;
    }

    /**
     * Used to capture sandbox type information; not used 
     * in sandbox status valuation
     * @return  sandbox type information
     */
    public String getTypeInfo()
    {
        return this.typeInfo;
    }

    /**
     * Method to provide sandbox type information; not used 
     * in sandbox status valuation
     * @param info  Sandbox type information
     */
    public void setTypeInfo(String info)
    {
        this.typeInfo = info;
    }


    
    /**
     * Server, project and type info start as empty strings rather than null, and type starts at -1
     * until it is set.
     */
    public TriclopsSiSandbox(TriclopsSiClient clientIn) 
    {
        siClient = clientIn;
        cwd = null;
        path = null;
        ideProjectPath = null;
        status = SI_SANDBOX_STATUS_UNKNOWN;
        projectPath = "";
        serverAndPort = "";
        type = -1;
        typeInfo = "";
    }

    /**
     * When either the project name or the path is null, this falls back to the argument-free
     * native create and ignores the flags.
     */
    public void createSandbox(String projectNameIn, int flags, String path)
        throws TriclopsException
    {
        if ((projectNameIn == null) || (path == null)) 
        {
            createSandbox();
        } 
        else 
        {
            int result = 
                siCreateSandboxArgs(siClient.getInstance(), projectNameIn, flags, path);
            if (result != TriclopsUtility.MKS_SUCCESS)
            {
                throw new TriclopsException(getSiClient().getLastErrorString());
            }
        }
    }	
    
    /**
     * A null project, or a project whose path was never set, falls back to the argument-free
     * native create.
     */
    public void createSandbox(TriclopsSiProject proj) throws TriclopsException
    {
        if ((proj == null) || (proj.getPath() == null))
        {
            createSandbox();
        }
        else
        {
            int result = 
                siCreateSandboxEx(siClient.getInstance(), proj.getPath());
            if (result != TriclopsUtility.MKS_SUCCESS)
            {
                throw new TriclopsException(getSiClient().getLastErrorString());
            }
        }
	}
        
	public void createSandbox() throws TriclopsException
	{
		if (siCreateSandbox(siClient.getInstance()) != TriclopsUtility.MKS_SUCCESS)
		{
			throw new TriclopsException(getSiClient().getLastErrorString());
		}
	}
	public void createProject(TriclopsSiMembers siMembers) throws TriclopsException
	{
		if (siCreateProject(siClient.getInstance(), siMembers) != TriclopsUtility.MKS_SUCCESS)
		{
			throw new TriclopsException(getSiClient().getLastErrorString());
		}
	}
	/**
	 * If the client's last error is null or empty, a fixed message is used instead, so the
	 * exception always carries text.
	 */
	public void validate() throws TriclopsException
	{
		if (siValidateSandbox(siClient.getInstance()) != TriclopsUtility.MKS_SUCCESS)
		{
            if (getSiClient().getLastErrorString() != null && (getSiClient().getLastErrorString().length() > 0)){
                throw new TriclopsException(getSiClient().getLastErrorString());
            }
            else{
                throw new TriclopsException("Sandbox validation failed.");
            }
		}
	}
	public void openSandboxView(TriclopsSiMembers siMembers) throws TriclopsException
	{
		if (siOpenSandboxView(siClient.getInstance(), siMembers) != TriclopsUtility.MKS_SUCCESS)
		{
			throw new TriclopsException(getSiClient().getLastErrorString());
		}
	}
	public void openSandboxInformationView() throws TriclopsException
	{
		if (siOpenSandboxInformationView(siClient.getInstance()) != TriclopsUtility.MKS_SUCCESS)
		{
			throw new TriclopsException(getSiClient().getLastErrorString());
		}
	}
	
	public void getSandboxMembers(int flags) throws TriclopsException {
		if (siGetSandboxMembers(siClient.getInstance(), flags) != TriclopsUtility.MKS_SUCCESS)
		{
			throw new TriclopsException(getSiClient().getLastErrorString());
		}
	}
	/**
	 * The native call returns the count itself. Any negative value means failure, while zero is a
	 * valid count for an empty sandbox.
	 */
	public int getNumberSandboxMembers() throws TriclopsException {
        int numberMembers = 0;
		if ((numberMembers = siGetNumberSandboxMembers(siClient.getInstance())) < 0)
		{
			throw new TriclopsException(getSiClient().getLastErrorString());
		}
        return numberMembers;
	}

    public void checkpointProject() throws TriclopsException {
        if (siCheckpointProject(siClient.getInstance()) != TriclopsUtility.MKS_SUCCESS) {
        	throw new TriclopsException(getSiClient().getLastErrorString());
        }
    }

	/**
	 * Used to attach listener to current SI Sandbox. 
	 * @param id 	The unique listener id.
	 */
    
    public void sandboxAttachListener(int id) throws TriclopsException  {
        if (siSandboxAttachListener(siClient.getInstance(), id) != TriclopsUtility.MKS_SUCCESS) {
        	throw new TriclopsException(getSiClient().getLastErrorString());
        }
    }


	/**
	 * Used to remove listener to current SI Sandbox. 
	 */
    public void sandboxRemoveListener() throws TriclopsException  {
        if (siSandboxRemoveListener(siClient.getInstance()) != TriclopsUtility.MKS_SUCCESS) {
        	throw new TriclopsException(getSiClient().getLastErrorString());
        }
    }
}
