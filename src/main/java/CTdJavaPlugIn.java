import com.mercury.td.vc_plugin.api.IVcPlugin;
import com.mercury.td.vc_plugin.api.IVcVersionInfo;
import com.mercury.td.vc_plugin.api.logics.CVcVersionInfo;
import com.mercury.td.vc_plugin.vcutil.CVcException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import mks.integrations.common.TriclopsSiClient;
import mks.integrations.common.TriclopsSiMember;
import mks.integrations.common.TriclopsSiMembers;
import mks.integrations.common.TriclopsSiProject;

/**
 * Conforming to IVcPlugin, this class provides version control operations implementation using Source Integrity Server through
 * Java API. Please refer to API javadocs for description.
 */
public class CTdJavaPlugIn implements IVcPlugin
{
	/**
	 * Key read from td.properties to prefix project paths.
	 */
	private static final String TD_PROJECT_PATH_KEY = "TDProjectPath";


	private TriclopsSiClient mainClient;
	private TriclopsSiProject projectClient;

	private String username;
	private String projectPath;

	//Reusable constants
	private static final String TRICLOPS_LIBRARY_NAME = "mkscmapi";

	/**
	 * Caller name sent at initialization and with every log entry.
	 */
	private static final String SI_ADDIN_CALLER_NAME = "TestDirector 7.6";

	private static final int TRICLOPS_MAJOR_VER_VAL = 1;
	private static final int TRICLOPS_MINOR_VER_VAL = 0;

	/**
	 * CTdJavaPlugIn constructor. Loads the library then creates both the to be used TriclopsSi handlers, a server
	 * connection handler (mainClient) and a Source Integrity Project creation/connection handler (projectClient).
	 */
	public CTdJavaPlugIn()
	{
		// Any failure here is only printed. The handlers stay null, and later calls fail inside
		// their own catch blocks, which reports them as CVcException.
		try
		{
			System.loadLibrary( TRICLOPS_LIBRARY_NAME );
			mainClient = new TriclopsSiClient();

			// The minor version passed is the literal 1, not TRICLOPS_MINOR_VER_VAL.
			mainClient.initialize(SI_ADDIN_CALLER_NAME, TRICLOPS_MAJOR_VER_VAL, 1);
			projectClient = new TriclopsSiProject( mainClient );
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * This method creates a project in Source Integrity named by the projectName parameter, located in the directory pointed
	 * by the projectPhysicalLoc parameter. If the project is already registered, nothing is done.
	 * The reserved parameter is unused in this implementation.
	 * @param	domainName		A String object specifying the domain name for this project.
	 * @param	projectName		A String object specifying the name of the project to be created.
	 * @param	projectPhysicalLoc	A String object specifying the location of the project to be created.
	 * @param	reserved		A String reserved object unused at this point in this implementation of the plugin.
	 * @exception CVcException Any problems while connecting to Source Integrity or creating the project.
	 */
	public void createVcProject(String domainName, String projectName, String projectPhysicalLoc,
				String reserved) throws CVcException
	{
		try
		{
			// projectPath is set before anything can fail or return early, so element calls made
			// later in this session use it even when the project was already registered.
			projectPath = projectPhysicalLoc;
			// Connects with no user or password. connectToVcProject connects again with the real
			// user.
			connectToServer(null, null);
			String pjPath = null;

			String projectPrefix = null;
			try
			{
				Properties p = new Properties();
				// The file is looked up in the JVM's working directory. A missing file only means
				// there is no prefix, but any other read error aborts the call.
				String path = System.getProperty("user.dir") + "/td.properties";
				path = path.replace('\\', '/');
				try(FileInputStream in = new FileInputStream(path))
				{
					p.load(in);
				}
				projectPrefix = p.getProperty(TD_PROJECT_PATH_KEY);
			}
			catch(FileNotFoundException ex)
			{
			}
			catch(IOException ex)
			{
				throw new CVcException(ex.getMessage(), ex);
			}

			// Without td.properties or its TDProjectPath entry, the physical location is used
			// unchanged.
			if(projectPrefix != null)
			{
				// With no ":" in the location, indexOf gives -1 and substring(0) keeps the whole
				// string. For example, prefix "P" and location "C:\work\" give "P\work\" before
				// the slashes are turned forward.
				int idx = projectPhysicalLoc.indexOf(":");
				pjPath = projectPrefix + projectPhysicalLoc.substring(idx+1) + projectName;
				// projectPath is left without the project name. Element sub-projects are later
				// built as projectPath + elementName, so they sit beside the project file rather
				// than under it.
				projectPath = projectPrefix + projectPhysicalLoc.substring(idx+1);
			}
			else
				pjPath = projectPhysicalLoc + projectName;

			// Registered projects are listed with forward slashes and a ".pj" suffix. Both are
			// applied before the case-insensitive comparison below, so an existing registration
			// returns without creating anything.
			pjPath = pjPath.replace('\\', '/');
			projectPath = projectPath.replace('\\', '/');
			String compPJPath = pjPath + ".pj";
			String regProjects[] = getProjectList();
			for(int i=0;i<regProjects.length;i++)
			{
				if(compPJPath.equalsIgnoreCase(regProjects[i]))
					return;
			}

			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Creating SI project : " + pjPath);
			projectClient.createProject(pjPath);
		}
		catch (Exception ex)
		{
			throw new CVcException(ex.getMessage(), ex);
		}
	}

	/**
	 * This method drops the Source Integrity project currently held by the project handler.
	 * The parameters are unused in this implementation.
	 * @param	sDomainName		A String object specifying the domain name for this project.
	 * @param	sProjectName		A String object specifying the name of the project to be deleted.
	 * @param	sProjectPhysicalLoc	A String object specifying the location of the project to be deleted.
	 * @param	sReserved		A String reserved object unused at this point in this implementation of the plugin.
	 * @exception CVcException Any problems while dropping the project.
	 */
	public void deleteVcProject(String sDomainName, String sProjectName, String sProjectPhysicalLoc,
					String sReserved) throws CVcException
	{
			try
			{
				int flags = TriclopsSiProject.DROP_PROJECT_NO_CONFIRM;
				// Acts on whatever project the handler last pointed to. The parameters do not
				// choose the project.
				projectClient.dropProject(flags);
			}
			catch (Exception ex)
			{
				throw new CVcException(ex.getMessage(), ex);
			}
	}

	/**
	 * This method connects the user to the Source Integrity project name as projectName located in the directory pointed
	 * by the projectPhysicalLoc parameter.
	 * @param	domainName		A String object specifying the domain name for this project.
	 * @param	projectName		A String object specifying the name of the project to be connected.
	 * @param	projectPhysicalLoc	A String object specifying the location of the project to be connected.
	 * @param	username		A String specifying the username used for this connection.
	 * @param	password		A String specifying the password used for this connection.
	 * @param	reserved		A String reserved object unused at this point in this implementation of the plugin.
	 * @exception CVcException Any problems while connecting to Source Integrity.
	 */
	public void connectToVcProject(String domainName, String projectName, String projectPhysicalLoc,
				String username, String password, String reserved) throws CVcException
	{
		try
		{
			// Kept so getLockedRevision can match lock owners and so the disconnect log can name
			// the user.
			this.username = username;
			projectPath = projectPhysicalLoc;
			String projectPrefix = null;

			try
			{
				Properties p = new Properties();
				String path = System.getProperty("user.dir") + "/td.properties";
				path = path.replace('\\', '/');
				try(FileInputStream in = new FileInputStream(path))
				{
					p.load(in);
				}
				projectPrefix = p.getProperty(TD_PROJECT_PATH_KEY);
			}
			catch(FileNotFoundException ex)
			{
			}
			catch(IOException ex)
			{
				throw new CVcException(ex.getMessage(), ex);
			}

			if(projectPrefix != null)
			{
				int idx = projectPhysicalLoc.indexOf(":");
				projectPath = projectPrefix + projectPhysicalLoc.substring(idx+1);
			}

			// A null or blank password is sent as null rather than as the blank text.
			if(password == null || password.trim().length() < 1)
			{
				mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Empty password passed in for user : " + username);
				connectToServer(username, null);
			}
			else
				connectToServer(username, password);

			// No ".pj" is added here, unlike createVcProject and removeElement.
			String pjPath = projectPath + projectName;
			pjPath = pjPath.replace('\\', '/');
			projectPath = projectPath.replace('\\', '/');

			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Opening SI project : " + pjPath);
			projectClient.setPath(pjPath);

		}
		catch (Exception ex)
		{
			throw new CVcException(ex.getMessage(), ex);
		}
	}

	/**
	 * This method disconnects the user from the Source Integrity server.
	 * No parameters are required.
	 * @exception CVcException Any problems while disconnecting.
	 */
	public void disconnectFromVcProject() throws CVcException
	{
		try
		{
			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, username + " disconnecting from the project.");
			// Disconnects from the server only. projectPath and the project handler keep their
			// values.
			mainClient.disconnect();
		}
		catch (Exception ex)
		{
			throw new CVcException(ex.getMessage(), ex);
		}
	}


	/**
	 * This method creates a sub project named by the elementName parameter and adds to it the files of elementList
	 * found in the directory pointed by the fromLocation parameter. The reserved parameter is unused in this implementation.
	 * @param	elementType		A String object specifying the element type.
	 * @param	elementName		A String object specifying the element name.
	 * @param	fromLocation		A String specifying the directory of the files to add.
	 * @param	elementList		A collection of the file names to add.
	 * @param	comments		A String containing the comments entered by the end user.
	 * @param	reserved		A String reserved object unused at this point in this implementation of the plugin.
	 * @return	String of the version, "1." followed by the archive revision number.
	 * @exception CVcException Any problems while updating or creating the Source Integrity project.
	 */
	public String addElement(String elementType, String elementName, String fromLocation, Collection elementList,
				String comments, String reserved) throws CVcException
	{
		String subProjectPath = projectPath + elementName;
		String revisionNumber = "1.1";

		TriclopsSiMember mbr = null;
		TriclopsSiMembers members = null;
		TriclopsSiProject subProject = null;

		try
		{
			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Adding elementName : " + elementName);
			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Using fromLocation : " + fromLocation);

			// The sub-project is created before any file is checked, so it exists even when
			// elementList names no existing file.
			projectClient.createSubProject(subProjectPath);
			subProject = new TriclopsSiProject(mainClient);
			subProject.setPath(subProjectPath);
			members = new TriclopsSiMembers(mainClient, subProject);

			String fileName;
			File f;

			for(Iterator it = elementList.iterator();it.hasNext();)
			{
				fileName = (String)it.next();
				f = new File(fromLocation,fileName);
				// Names that are not existing regular files under fromLocation are silently
				// skipped. If none remain, nothing is added.
				if(f.isFile())
				{
					mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Adding physical file : " + f);
					mbr = new TriclopsSiMember(f.toString());
					mbr.setStringArg(fileName);
					members.addMember(mbr);
				}
			}

			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Using comments : " + comments);
			int flags = 16;
			if(members.getNumMembers() > 0)
			{
				members.projectAddMembers(flags,revisionNumber,comments);

			}
			// The archive revision is wrapped in the plugin's version form, "1." + "1.1" =
			// "1.1.1". This value is returned even when no file was added.
			return "1."+revisionNumber;
		}
		catch (Exception ex)
		{
			throw new CVcException(ex.getMessage(), ex);
		}
	}

	/**
	 * This method drops the sub project named by the elementName parameter from the Source Integrity project.
	 * The reserved parameter is unused in this implementation.
	 * @param	elementType		A String object specifying the element type.
	 * @param	elementName		A String object specifying the element name.
	 * @param	reserved		A String reserved object unused at this point in this implementation of the plugin.
	 * @exception CVcException Any problems while removing the element.
	 */
	public void removeElement(String elementType, String elementName, String reserved) throws CVcException
	{
		String subProjectPath = projectPath + elementName;
		// Unlike the other element methods, this one turns slashes forward and adds ".pj" before
		// naming the sub-project.
		String compSubProjectPath = subProjectPath.replace('\\', '/') + ".pj";
		// Combined value 7.
		int flags = TriclopsSiProject.DROP_SUB_PROJECT_DELETE_WORK_FILE | TriclopsSiProject.DROP_SUB_PROJECT_CLOSE_CP
			| TriclopsSiProject.DROP_SUB_PROJECT_NO_CONFIRM;

		try
		{
			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Removing elementName : " + elementName);
			projectClient.dropSubProject(compSubProjectPath, flags);
		}
		catch (Exception ex)
		{
			throw new CVcException(ex.getMessage(), ex);
		}
	}

	/**
	 * This method checks out the members of the sub project named by the elementName parameter into the directory
	 * pointed by the toLocation parameter. The reserved parameter is unused in this implementation.
	 * @param	elementType		A String object specifying the element type.
	 * @param	elementName		A String object specifying the element name.
	 * @param	version			A String object specifying the version of the element to be checked out.
	 * @param	toLocation 		A String specifying the directory the members are checked out to.
	 * @param	isLock			A boolean value, if false the members are checked out without a lock.
	 * @param	isExclusive		A boolean value unused in this implementation.
	 * @param	reserved		A String reserved object unused at this point in this implementation of the plugin.
	 * @exception CVcException Any problems while checking out the element.
	 */
	public void checkoutElement(String elementType, String elementName, String version, String toLocation, boolean isLock,
				boolean isExclusive, String reserved) throws CVcException
	{
		String subProjectPath = projectPath + elementName;
		File f;
		try
		{
			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Checking out elementName : " + elementName + " to : " + toLocation);
			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Checking out with isLock : " + isLock);
			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Checking out with version : " + version);

			TriclopsSiProject subProject = new TriclopsSiProject(mainClient);
			subProject.setPath(subProjectPath);

			TriclopsSiMember mbr = null;
			TriclopsSiMembers members = new TriclopsSiMembers(mainClient, subProject);
			String memberNames[] = getMemberList(elementName);

			// An element with no members cannot be checked out. getMemberList also gives an empty
			// array when the lookup itself fails.
			if(memberNames.length == 0)
				throw new CVcException("Element name not found.", 1036);

			for(int i=0;i<memberNames.length;i++)
			{
				mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Checking out member : " + memberNames[i] + " to: " + toLocation);
				f = new File(toLocation,memberNames[i]);
				mbr = new TriclopsSiMember (f.toString());
				mbr.setStringArg(memberNames[i]);
				members.addMember(mbr);
			}

			// Built as 6 | 8 = 14 for a locked check-out, and 6 | 1 | 8 = 15 without a lock.
			int flags = 6;
			if(!isLock)
				flags |= 1;
			flags |= 8;

			// Strip the leading "1." of the version to get the archive revision
			String revision = version.substring(2);
			members.projectCheckOutMembers(flags, revision);
		}
		catch (Exception ex)
		{
			throw new CVcException(ex.getMessage(), ex);
		}
	}

	/**
	 * This method checks in the members of the sub project named by the elementName parameter from the directory
	 * pointed by the fromLocation parameter, and adds the files of elementList that are not members yet.
	 * The reserved parameter is unused in this implementation.
	 * @param	elementType		A String object specifying the element type.
	 * @param	elementName		A String object specifying the element name.
	 * @param	version			A String object specifying the version of the element to be checked in.
	 * @param	fromLocation 		A String specifying the directory the members are checked in from.
	 * @param	elementList		A collection of the file names of the element.
	 * @param	comments		A String containing the comments entered by the end user.
	 * @param	reserved		A String reserved object unused at this point in this implementation of the plugin.
	 * @exception CVcException Any problems while updating or checking in into the Source Integrity project.
	 */
	public void checkinElement(String elementType, String elementName, String version, String fromLocation,
				Collection elementList, String comments, String reserved) throws CVcException
	{
		String subProjectPath = projectPath + elementName;
		try
		{
			TriclopsSiProject subProject = new TriclopsSiProject(mainClient);
			subProject.setPath(subProjectPath);

			TriclopsSiMember mbr = null;
			TriclopsSiMembers members = new TriclopsSiMembers(mainClient, subProject);

			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Checking in elementName : " + elementName + " from : " + fromLocation);
			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Checking out in with comments : " + comments);
			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Checking in with version : " + version);

			// Member names are read before the check-in. Files in elementList are later compared
			// against this list, not against the membership after the check-in.
			String memberNames[] = getMemberList(elementName);
			File f;
			for(int i=0;i<memberNames.length;i++)
			{
				mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Checking in member : " + memberNames[i] + " from: " + fromLocation);
				f = new File(fromLocation,memberNames[i]);
				mbr = new TriclopsSiMember(f.toString());
				mbr.setStringArg(memberNames[i]);
				members.addMember(mbr);
			}

			int flags = 1;
			// 1 | 0x10 | 0x40 = 0x51.
			flags = flags | 0x10 | 0x40;
			String revision = version.substring(2);

			// If the locked revision is not the latest one, check in, check out the branch revision,
			// lock the latest revision and check in again
			String lockedRev = getLockedRevision(elementName);
			String[] revisions = getRevisions(elementName);
			String lastRev   = revisions[0];
			// Only the first line of the archive view is taken as the newest revision. When the
			// revision this user has locked differs from it, the work is checked in, the matching
			// branch revision is checked out again, the newest revision is locked and a second
			// check-in follows. Otherwise, or when this user holds no lock, a single check-in at the
			// requested revision is made.
			if(lockedRev != null && !lockedRev.equals(lastRev))
			{
				members.projectCheckInMembers(flags, null, comments);
				String branchRev = null;

				revisions = getRevisions(elementName);
				// Takes the first revision in archive-view order that is the requested revision or
				// lies on a branch from it. If none matches, branchRev stays null and goes to the
				// check-out as is.
				for(int i=0;i<revisions.length;i++)
				{
					if(revisions[i].equals(revision) || revisions[i].startsWith(revision + "."))
					{
						branchRev = revisions[i];
						break;
					}
				}

				// Same value as checkoutElement builds for an unlocked check-out, 6 | 1 | 8 = 15.
				int coFlags = 15;
				members.projectCheckOutMembers(coFlags,branchRev);

				subProject.projectLockMembers(TriclopsSiProject.SI_PROJECT_LOCK_NOCP,lastRev);

				members.projectCheckInMembers(flags, null, comments);
			}
			else
				members.projectCheckInMembers(flags, revision, comments);

			// Add in files which are not members
			TriclopsSiMembers newMembers = new TriclopsSiMembers(mainClient, subProject);
			for(Iterator it = elementList.iterator();it.hasNext();)
			{
				String memberName = (String)it.next();
				if(memberName != null)
				{
					boolean nameFound = false;
					for(int j=0;j<memberNames.length;j++)
					{
						// Names match ignoring case, so a file differing only in case from a
						// member is not added again.
						if(memberNames[j].equalsIgnoreCase(memberName))
						{
							nameFound = true;
							break;
						}
					}
					if(!nameFound)
					{
						f = new File(fromLocation,memberName);
						if(f.isFile())
						{
							mbr = new TriclopsSiMember(f.toString());
							mbr.setStringArg(memberName);
							newMembers.addMember(mbr);
						}
					}
				}
			}
			int addFlags = 16;
			if(newMembers.getNumMembers() > 0)
			{
				// A failure to add new files is only logged and does not fail the check-in that
				// already happened.
				try
				{
					newMembers.projectAddMembers(addFlags,revision,comments);
				}
				catch(Exception ex)
				{
					mainClient.log(SI_ADDIN_CALLER_NAME, 2, 4, ex.getMessage());
				}
			}
		}
		catch (Exception ex)
		{
			throw new CVcException(ex.getMessage(), ex);
		}
	}

	/**
	 * This method unlocks the revision of the element locked by the current user and, if requested, deletes the
	 * working files of the element from the directory pointed by the fromLocation parameter.
	 * The reserved parameter is unused in this implementation.
	 * @param	elementType		A String object specifying the element type.
	 * @param	elementName		A String object specifying the element name.
	 * @param	isRemove		A boolean flag specifying whether the working files are deleted.
	 * @param	fromLocation 		A String specifying the directory of the working files.
	 * @param	reserved		A String reserved object unused at this point in this implementation of the plugin.
	 * @exception CVcException Any problems while unlocking the element.
	 */
	public void undoCheckoutElement(String elementType, String elementName, boolean isRemove, String fromLocation, String reserved)
					throws CVcException
	{
		String subProjectPath = projectPath + elementName;
		try
		{
			TriclopsSiProject subProject = new TriclopsSiProject(mainClient);
			subProject.setPath(subProjectPath);

			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Unlocking element : " + elementName);
			// Uses the revision locked by the connected user. Null is passed on if none is locked.
			String revision = getLockedRevision(elementName);
			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Unlocking revision : " + revision);
			subProject.projectUnlockMembers(0, revision);

			if(isRemove)
			{
				String memberList[] = getMemberList(elementName);
				File f;
				for(int i=0;i<memberList.length;i++)
				{
					f = new File(fromLocation,memberList[i]);
					mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Deleting working file : " + f);
					// The result of delete is not checked, so working files that cannot be deleted
					// stay without an error. Only names that are current members are touched.
					f.delete();
				}
			}
		}
		catch (Exception ex)
		{
			throw new CVcException(ex.getMessage(), ex);
		}
	}
	/**
	*
	* This method returns a list of revisions in a element archive.
	* @param	elementType     A String object specifying the element type.
 	* @param    elementName     A String object specifying name of the element.
 	* @param    versionFile     A String unused in this implementation.
 	* @param    reserved        A String  reserved object unused here
 	* @return   Collection of revisions of a archived file
 	*
 	* @exception CVcException   Any problems since CVcException happens.
 	*/

	public Collection getVersions(String elementType, String elementName, String versionFile, String reserved)
			throws CVcException
	{
		try
		{
			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Getting revision numbers for : " + elementName);

			ArrayList versions = new ArrayList();

			String subProjectPath = projectPath + elementName;
			TriclopsSiProject subProject = new TriclopsSiProject(mainClient);
			subProject.setPath(subProjectPath);
			TriclopsSiMembers members = new TriclopsSiMembers(mainClient, subProject);
			String memberNames[] = getMemberList(elementName);
			// An element with no members raises the 1036 error instead of returning an empty list.
			if(memberNames.length > 0)
			{
				TriclopsSiMember mbr = new TriclopsSiMember(memberNames[0]);
				mbr.setStringArg(memberNames[0]);
				members.addMember(mbr);

				int flags = 64;
				String revisions[] = members.getArchiveViewOutput(flags,null);

				// Only add in revisions with at most one dot, prefixed with "1."
				for(int i=0;i<revisions.length;i++)
				{
					if(revisions[i].indexOf('.') == revisions[i].lastIndexOf('.'))
						versions.add("1."+revisions[i]);
				}
			}
			else
				throw new CVcException("Element name not found.", 1036);

			return versions;

		}
		catch (Exception ex)
		{
			throw new CVcException(ex.getMessage(), ex);
		}
	}
	/**
 	* This method returns the description, user, date and time of a revision in a element archive.
 	* @param	elementType     A String object specifying the element type.
 	* @param    elementName     A String object specifying name of the element.
 	* @param    version         A String object specifying the version desired.
 	* @param    versionFile     A String unused in this implementation.
 	* @param	reserved		A String reserved object unused here
 	* @return	object of IVcVersionInfo.
 	*
 	* @exception CVcException   Any problems since CVcException happens.
 	*/
	public IVcVersionInfo getVersionInfo(String elementType, String elementName, String version, String versionFile, String reserved)
			throws CVcException
	{
		try
		{
			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Getting version information for : " + elementName);

			String subProjectPath = projectPath + elementName;
			TriclopsSiProject subProject = new TriclopsSiProject(mainClient);
			subProject.setPath(subProjectPath);
			TriclopsSiMembers members = new TriclopsSiMembers(mainClient, subProject);
			String memberNames[] = getMemberList(elementName);

			if(memberNames.length < 1)
				throw new Exception("Members for element " + elementName + " do not exist.");

			TriclopsSiMember mbr = new TriclopsSiMember(memberNames[0]);
			mbr.setStringArg(memberNames[0]);
			members.addMember(mbr);

			// The revision passed must be in archive form, so the "1." prefix is stripped first,
			// as in checkoutElement.
			int flags = 71;

			String revision = version.substring(2);

			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Getting version information for revision: " + revision);
			String output[] = members.getArchiveViewOutput(flags,revision);

			// Output line: name | date-time | description
			StringTokenizer st = new StringTokenizer(output[0], "|", false);
			String name = st.nextToken().trim();
			String temp = st.nextToken().trim();
			String desc = st.nextToken().trim();
			st = new StringTokenizer(temp, "-", false);
			String date = st.nextToken().trim();
			String time = st.nextToken().trim();

			// Argument order is description, name, date, time, not the order the fields come in.
			return new CVcVersionInfo(desc, name, date, time);
		}
		catch (Exception ex)
		{
			throw new CVcException(ex.getMessage(), ex);
		}
	}
	/**
	*
	* This method is used to apply a label to an element for the current revision of the element.
	*
	* @param	elementType      A String object specifying the element type.
	* @param	elementName	   A String object specifying the element name.
	* @param	label		   A String object containing the label to be applied.
	* @param 	reserved	   A String reserved object unused here.
	*
	* @exception CVcException   Any problems since CVcException happens.
	*/
	public void applyLabel(String elementType, String elementName, String label,
				String reserved) throws CVcException
	{
		String subProjectPath = projectPath + elementName;

		try
		{
			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Adding label : " + label + " to : " + elementName);
			TriclopsSiProject subProject = new TriclopsSiProject(mainClient);
			subProject.setPath(subProjectPath);
			// Labels the sub-project itself, built from projectPath + elementName.
			subProject.addLabel( TriclopsSiProject.SI_ADD_LABEL_MOVE_LABEL, label );
		}
		catch (Exception ex)
		{
			throw new CVcException(ex.getMessage(), ex);
		}
	}
	/**
	*
	* This method removes a label from the element.
	*
	* @param	elementType		A String object specifying the element type.
	* @param	elementName   		A String object specifying name of the element.
	* @param	label			A String object containing the label to be removed.
	* @param 	reserved		A String reserved object unused here.
	*
	* @exception CVcException   Any problems since CVcException happens.
	*/
	public void removeLabel(String elementType, String elementName, String label,
				String reserved) throws CVcException
	{
		String subProjectPath = projectPath + elementName;

		try
		{
			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Removing label : " + label + " from : " + elementName);
			TriclopsSiProject subProject = new TriclopsSiProject(mainClient);
			subProject.setPath(subProjectPath);
			subProject.deleteLabel(label);
		}
		catch (Exception ex)
		{
			throw new CVcException(ex.getMessage(), ex);
		}
	}

	/**
	*
	* Same as removeLabel.
	*
	* @param	elementType		A String object specifying the element type.
	* @param	elementName   		A String object specifying name of the element.
	* @param	label			A String object containing the label to be removed.
	* @param 	reserved		A String reserved object unused here.
	*
	* @exception CVcException   Any problems since CVcException happens.
	*/
	public void removeLable(String elementType, String elementName, String label,
				String reserved) throws CVcException
	{
		removeLabel(elementType,elementName,label,reserved);
	}

	/**
	 * Lists the member names of the sub-project at projectPath + elementName.
	 */
	private String[] getMemberList(String elementName)
	{
		String memberList[] = null;
		try
		{
			String subProjectPath = projectPath + elementName;

			TriclopsSiProject subProject = new TriclopsSiProject(mainClient);
			subProject.setPath(subProjectPath);
			memberList = subProject.getMemberList();
		}
		catch (Exception ex)
		{
			// Any lookup failure becomes an empty array, so callers never receive null from here.
			memberList = new String[0];
		}
		return memberList;
	}

	/**
	 * Host and port are passed as null, and only user and password are given. The password itself
	 * is never logged, only a mask or null.
	 */
	private void connectToServer(String user, String pass) throws Exception
	{
		// hostname, port, user and password
		mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Connecting with user : **" + user + "** password : **" + (pass != null ? "********" : null) + "**");
		mainClient.advancedConnect(null, null, user, pass);
	}

	/**
	 * Finds the revision of the element locked by the connected user by parsing the archive view
	 * of its first member.
	 */
	private String getLockedRevision(String elementName) throws Exception
	{
		String memberNames[] = getMemberList(elementName);

		String subProjectPath = projectPath + elementName;
		TriclopsSiProject subProject = new TriclopsSiProject(mainClient);
		subProject.setPath(subProjectPath);

		TriclopsSiMembers members = new TriclopsSiMembers(mainClient, subProject);
		// Only the first member's archive is examined. It stands for the whole element here, in
		// getRevisions, getVersions and getVersionInfo.
		if(memberNames != null && memberNames.length > 0)
		{
			TriclopsSiMember mbr = new TriclopsSiMember(memberNames[0]);
			mbr.setStringArg(memberNames[0]);
			members.addMember(mbr);

			int flags = 112;
			String output[] = new String[0];

			mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Getting revision for " + memberNames[0]);
			output = members.getArchiveViewOutput(flags, null);

			String revision;
			String locker, locked;
			StringTokenizer st;
			// Each line: locker | lock state | revision
			for(int i=0;i<output.length;i++)
			{
				mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "Parsing Line : **" + output[i] + "**");
				st = new StringTokenizer(output[i], "|", false);
				locked = "";
				locker = "";
				revision = "";
				if(st.hasMoreTokens())
					locker = st.nextToken();
				if(st.hasMoreTokens())
					locked = st.nextToken();
				if(st.hasMoreTokens())
					revision = st.nextToken();

				mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, 
					"Locked   : **" + locked + "**\n" + "Locker   : **" + locker + "**\n" + "Revision : **" + revision + "**");

				if(locker.equals(username) && locked.equalsIgnoreCase("locked"))
					return revision;
			}
		}
		mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "No revision for : " + elementName 
			+ " locked by : " + username + " was found.");
		return null;
	}

	private String[] getProjectList() throws Exception
	{
		return mainClient.hooksListRegisteredProjects();
	}

	/**
	 * Returns the archive view lines of the element's first member, or null when the element has
	 * no members.
	 */
	private String[] getRevisions(String elementName) throws Exception
	{
		String memberNames[] = getMemberList(elementName);

		String subProjectPath = projectPath + elementName;
		TriclopsSiProject subProject = new TriclopsSiProject(mainClient);
		subProject.setPath(subProjectPath);

		TriclopsSiMembers members = new TriclopsSiMembers(mainClient, subProject);
		if(memberNames != null && memberNames.length > 0)
		{
			TriclopsSiMember mbr = new TriclopsSiMember(memberNames[0]);
			mbr.setStringArg(memberNames[0]);
			members.addMember(mbr);

			int flags = 64;
			String revisions[] = members.getArchiveViewOutput(flags,null);

			return revisions;
		}
		mainClient.log(SI_ADDIN_CALLER_NAME, 16, 1, "No revisions for : " + elementName + " found!");
		return null;
	}
}
