package mks.integrations.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Stand-in for the version-control server's native client library (mkscmapi), which cannot be had
 * here. stubs/native/mkscmapi.c forwards every native method of the wrapper classes to the static
 * method of the same name below, the calling object first. The server's projects, member archives,
 * sandboxes and listeners are kept in the folder named by the system property si.server.dir
 * (default si-server in the working directory) and saved after each call that succeeds; sessions
 * (instance handles, connected user, last error) live in memory only.
 */
public class TriclopsSiServer
{
	static class Revision implements Serializable
	{
		byte[] content;
		String author;
		String date;
		String description;
		String locker;
	}

	static class Archive implements Serializable
	{
		String memberRevision;
		HashMap revisions = new HashMap();
		HashMap labels = new HashMap();
	}

	static class Project implements Serializable
	{
		String parent;
		LinkedHashMap members = new LinkedHashMap();
		ArrayList checkpoints = new ArrayList();
	}

	static class State implements Serializable
	{
		LinkedHashMap projects = new LinkedHashMap();
		HashMap sandboxes = new HashMap();
		HashMap listeners = new HashMap();
	}

	interface Operation
	{
		void run(State state, String user) throws Exception;
	}

	private static int lastInstance = 0;
	/** Connected instance to its user, which may be null. */
	private static HashMap users = new HashMap();
	private static HashMap errors = new HashMap();

	/**
	 * Runs an operation of a connected session on the stored state, and saves the state when it
	 * succeeds. A failure leaves its reason as the session's last error.
	 */
	private static synchronized int run(int instance, Operation operation)
	{
		try
		{
			if (!users.containsKey(Integer.valueOf(instance)))
			{
				throw new Exception("Not connected to a server.");
			}
			File file = new File(System.getProperty("si.server.dir", "si-server"), "state.ser");
			State state = new State();
			if (file.isFile())
			{
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
				{
					state = (State)in.readObject();
				}
			}
			operation.run(state, (String)users.get(Integer.valueOf(instance)));
			file.getParentFile().mkdirs();
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
			{
				out.writeObject(state);
			}
			return TriclopsUtility.MKS_SUCCESS;
		}
		catch (Exception ex)
		{
			errors.put(Integer.valueOf(instance), ex.getMessage() != null ? ex.getMessage() : ex.toString());
			return TriclopsUtility.MKS_KNOWN_FAILURE;
		}
	}

	private static void log(String caller, String message)
	{
		System.err.println(caller + ": " + message);
	}

	private static String pj(String path)
	{
		return path.endsWith(".pj") ? path : path + ".pj";
	}

	private static Project project(State state, String path) throws Exception
	{
		Project project = (Project)state.projects.get(path);
		if (project == null)
		{
			throw new Exception("Project " + path + " does not exist.");
		}
		return project;
	}

	private static String name(TriclopsSiMember member)
	{
		return member.stringArg != null ? member.stringArg : new File(member.path).getName();
	}

	private static Archive archive(State state, TriclopsSiMembers members, TriclopsSiMember member) throws Exception
	{
		Archive archive = (Archive)project(state, members.project.path).members.get(name(member));
		if (archive == null)
		{
			throw new Exception("Member " + name(member) + " is not in project " + members.project.path + ".");
		}
		return archive;
	}

	private static Revision revision(Archive archive, String number) throws Exception
	{
		Revision revision = (Revision)archive.revisions.get(number);
		if (revision == null)
		{
			throw new Exception("Revision " + number + " does not exist.");
		}
		return revision;
	}

	private static Revision newRevision(String file, String user, String comments) throws Exception
	{
		Revision revision = new Revision();
		revision.content = Files.readAllBytes(new File(file).toPath());
		revision.author = user;
		revision.date = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").format(new Date());
		revision.description = comments != null ? comments : "";
		return revision;
	}

	private static void lock(Revision revision, String user) throws Exception
	{
		if (revision.locker != null && !revision.locker.equals(user))
		{
			throw new Exception("The revision is locked by " + revision.locker + ".");
		}
		revision.locker = user;
	}

	/**
	 * Compares part by part, a longer number after its own prefix: 1.1 < 1.1.1.1 < 1.2.
	 */
	private static int compare(String a, String b)
	{
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.min(x.length, y.length); i++)
		{
			int difference = Integer.parseInt(x[i]) - Integer.parseInt(y[i]);
			if (difference != 0)
			{
				return difference;
			}
		}
		return x.length - y.length;
	}

	/** The archive's revision numbers, newest first. */
	private static String[] numbers(Archive archive)
	{
		String[] numbers = (String[])archive.revisions.keySet().toArray(new String[0]);
		Arrays.sort(numbers, (a, b) -> compare(b, a));
		return numbers;
	}

	private static void addMembers(Project project, ArrayList members, String revision, String comments, String user)
		throws Exception
	{
		for (Iterator it = members.iterator(); it.hasNext();)
		{
			TriclopsSiMember member = (TriclopsSiMember)it.next();
			if (project.members.containsKey(name(member)))
			{
				throw new Exception("Member " + name(member) + " already exists.");
			}
			Archive archive = new Archive();
			archive.memberRevision = revision != null ? revision : "1.1";
			archive.revisions.put(archive.memberRevision, newRevision(member.path, user, comments));
			project.members.put(name(member), archive);
		}
	}

	/** Writes each project member's member revision into the sandbox folder. */
	private static void createSandbox(State state, TriclopsSiSandbox sandbox) throws Exception
	{
		Project project = project(state, sandbox.projectPath);
		if (sandbox.path == null || state.sandboxes.containsKey(sandbox.path))
		{
			throw new Exception("Sandbox " + sandbox.path + " already exists.");
		}
		File folder = new File(sandbox.path).getAbsoluteFile().getParentFile();
		folder.mkdirs();
		for (Iterator it = project.members.keySet().iterator(); it.hasNext();)
		{
			String name = (String)it.next();
			Archive archive = (Archive)project.members.get(name);
			Files.write(new File(folder, name).toPath(), revision(archive, archive.memberRevision).content);
		}
		state.sandboxes.put(sandbox.path, sandbox.projectPath);
		sandbox.status = TriclopsSiSandbox.SI_SANDBOX_STATUS_VALID | TriclopsSiSandbox.SI_SANDBOX_STATUS_NEWLY_CREATED;
	}

	/** Refuses a sandbox that is not recorded or whose project is gone. */
	private static void registeredSandbox(State state, TriclopsSiSandbox sandbox) throws Exception
	{
		String project = (String)state.sandboxes.get(sandbox.path);
		if (project == null)
		{
			throw new Exception("Sandbox " + sandbox.path + " is not registered.");
		}
		project(state, project);
	}

	// Client

	static synchronized int siInitialize(TriclopsSiClient caller, String callerName, int majorVersion, int minorVersion)
	{
		caller.instance = ++lastInstance;
		return TriclopsUtility.MKS_SUCCESS;
	}

	/**
	 * Host, port and password are ignored in this stub, and any user name, null included, is
	 * simply recorded for the instance; the real client uses them to connect to and log in at the
	 * named server.
	 */
	static synchronized int siAdvancedConnect(TriclopsSiClient caller, int instance, String host, String port, String user,
		String password)
	{
		if (instance < 1 || instance > lastInstance)
		{
			errors.put(Integer.valueOf(instance), "Unknown client instance " + instance + ".");
			return TriclopsUtility.MKS_BAD_INSTANCE;
		}
		users.put(Integer.valueOf(instance), user);
		return TriclopsUtility.MKS_SUCCESS;
	}

	static int siDisconnect(TriclopsSiClient caller, int instance)
	{
		return run(instance, (state, user) -> users.remove(Integer.valueOf(instance)));
	}

	static int siLog(TriclopsSiClient caller, int instance, String callerName, int level, int type, String message)
	{
		log(callerName, message);
		return TriclopsUtility.MKS_SUCCESS;
	}

	static int siHooksListRegisteredProjects(TriclopsSiClient caller, int instance)
	{
		return run(instance, (state, user) -> {
			for (Iterator it = state.projects.keySet().iterator(); it.hasNext();)
			{
				String path = (String)it.next();
				if (((Project)state.projects.get(path)).parent == null)
				{
					caller.addOutputLine(path);
				}
			}
		});
	}

	static synchronized String siGetLastErrorString(TriclopsSiClient caller, int instance)
	{
		return (String)errors.get(Integer.valueOf(instance));
	}

	// Projects

	static int siCreateProject(TriclopsSiProject caller, int instance)
	{
		return run(instance, (state, user) -> {
			if (state.projects.containsKey(caller.path))
			{
				throw new Exception("Project " + caller.path + " already exists.");
			}
			state.projects.put(caller.path, new Project());
		});
	}

	static int siCreateSubProject(TriclopsSiProject caller, int instance, String subProjectPath)
	{
		return run(instance, (state, user) -> {
			project(state, caller.path);
			if (state.projects.containsKey(pj(subProjectPath)))
			{
				throw new Exception("Project " + pj(subProjectPath) + " already exists.");
			}
			Project subProject = new Project();
			subProject.parent = caller.path;
			state.projects.put(pj(subProjectPath), subProject);
		});
	}

	/** Drops the project with its sub-projects. */
	private static void drop(State state, String path)
	{
		state.projects.remove(path);
		for (Iterator it = new ArrayList(state.projects.keySet()).iterator(); it.hasNext();)
		{
			String other = (String)it.next();
			Project project = (Project)state.projects.get(other);
			if (project != null && path.equals(project.parent))
			{
				drop(state, other);
			}
		}
	}

	static int siDropProject(TriclopsSiProject caller, int instance, int flags)
	{
		return run(instance, (state, user) -> {
			project(state, caller.path);
			drop(state, caller.path);
		});
	}

	static int siDropSubProject(TriclopsSiProject caller, int instance, String subProjectPath, int flags)
	{
		return run(instance, (state, user) -> {
			Project subProject = (Project)state.projects.get(pj(subProjectPath));
			if (subProject == null || !caller.path.equals(subProject.parent))
			{
				throw new Exception(pj(subProjectPath) + " is not a sub-project of " + caller.path + ".");
			}
			drop(state, pj(subProjectPath));
		});
	}

	static int siListProjectMembers(TriclopsSiProject caller, int instance)
	{
		return run(instance, (state, user) -> {
			for (Iterator it = project(state, caller.path).members.keySet().iterator(); it.hasNext();)
			{
				caller.addOutputLine((String)it.next());
			}
		});
	}

	static int siProjectLockMembers(TriclopsSiProject caller, int instance, int flags, String revision)
	{
		return run(instance, (state, user) -> {
			for (Iterator it = project(state, caller.path).members.values().iterator(); it.hasNext();)
			{
				Archive archive = (Archive)it.next();
				lock(revision(archive, revision != null ? revision : archive.memberRevision), user);
			}
		});
	}

	static int siProjectUnlockMembers(TriclopsSiProject caller, int instance, int flags, String revision)
	{
		return run(instance, (state, user) -> {
			for (Iterator it = project(state, caller.path).members.values().iterator(); it.hasNext();)
			{
				Archive archive = (Archive)it.next();
				for (Iterator revisions = archive.revisions.keySet().iterator(); revisions.hasNext();)
				{
					String number = (String)revisions.next();
					Revision held = (Revision)archive.revisions.get(number);
					if ((revision == null || revision.equals(number)) && held.locker != null && held.locker.equals(user))
					{
						held.locker = null;
					}
				}
			}
		});
	}

	static int siAddProjectLabel(TriclopsSiProject caller, int instance, int flags, String label)
	{
		return run(instance, (state, user) -> {
			for (Iterator it = project(state, caller.path).members.values().iterator(); it.hasNext();)
			{
				Archive archive = (Archive)it.next();
				Object at = archive.labels.get(label);
				if (at != null && !at.equals(archive.memberRevision) && (flags & TriclopsSiProject.SI_ADD_LABEL_MOVE_LABEL) == 0)
				{
					throw new Exception("Label " + label + " already stands on revision " + at + ".");
				}
				archive.labels.put(label, archive.memberRevision);
			}
		});
	}

	static int siDeleteProjectLabel(TriclopsSiProject caller, int instance, String label)
	{
		return run(instance, (state, user) -> {
			boolean found = false;
			for (Iterator it = project(state, caller.path).members.values().iterator(); it.hasNext();)
			{
				found |= ((Archive)it.next()).labels.remove(label) != null;
			}
			if (!found)
			{
				throw new Exception("Label " + label + " is not on any member.");
			}
		});
	}

	// Members

	static int siProjectAddMembers(TriclopsSiMembers caller, int instance, int flags, String revision, String comments)
	{
		return run(instance, (state, user) -> addMembers(project(state, caller.project.path), caller.members, revision, comments, user));
	}

	static int siProjectCheckOutMembers(TriclopsSiMembers caller, int instance, int flags, String revision)
	{
		return run(instance, (state, user) -> {
			for (Iterator it = caller.members.iterator(); it.hasNext();)
			{
				TriclopsSiMember member = (TriclopsSiMember)it.next();
				Archive archive = archive(state, caller, member);
				Revision checkedOut = revision(archive, revision != null ? revision : archive.memberRevision);
				if ((flags & 1) == 0)
				{
					lock(checkedOut, user);
				}
				File file = new File(member.path).getAbsoluteFile();
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), checkedOut.content);
			}
		});
	}

	static int siProjectCheckInMembers(TriclopsSiMembers caller, int instance, int flags, String revision, String comments)
	{
		return run(instance, (state, user) -> {
			for (Iterator it = caller.members.iterator(); it.hasNext();)
			{
				TriclopsSiMember member = (TriclopsSiMember)it.next();
				Archive archive = archive(state, caller, member);
				String locked = null;
				String[] numbers = numbers(archive);
				for (int i = 0; i < numbers.length && locked == null; i++)
				{
					String locker = revision(archive, numbers[i]).locker;
					if (locker != null && locker.equals(user))
					{
						locked = numbers[i];
					}
				}
				if (locked == null)
				{
					throw new Exception("No revision of " + name(member) + " is locked by " + user + ".");
				}
				String next = revision;
				if (next != null && (archive.revisions.containsKey(next) || !next.matches("[0-9]+(\\.[0-9]+)+")))
				{
					throw new Exception("Revision " + next + " exists already or is not a revision number.");
				}
				// The newest revision on its branch goes on with its last number plus one, an older
				// one starts a new branch.
				String branch = locked.substring(0, locked.lastIndexOf('.') + 1);
				boolean newest = true;
				for (int i = 0; i < numbers.length; i++)
				{
					if (numbers[i].startsWith(branch) && numbers[i].indexOf('.', branch.length()) < 0 && compare(numbers[i], locked) > 0)
					{
						newest = false;
					}
				}
				if (next == null && newest)
				{
					next = branch + (Integer.parseInt(locked.substring(branch.length())) + 1);
				}
				for (int k = 1; next == null; k++)
				{
					if (!archive.revisions.containsKey(locked + "." + k + ".1"))
					{
						next = locked + "." + k + ".1";
					}
				}
				archive.revisions.put(next, newRevision(member.path, user, comments));
				revision(archive, locked).locker = null;
				archive.memberRevision = next;
			}
		});
	}

	static int siGetArchiveViewOutput(TriclopsSiMembers caller, int instance, int flags, String revision)
	{
		return run(instance, (state, user) -> {
			for (Iterator it = caller.members.iterator(); it.hasNext();)
			{
				Archive archive = archive(state, caller, (TriclopsSiMember)it.next());
				String[] numbers = numbers(archive);
				if (revision != null)
				{
					revision(archive, revision);
					numbers = new String[] { revision };
				}
				for (int i = 0; i < numbers.length; i++)
				{
					Revision shown = revision(archive, numbers[i]);
					ArrayList fields = new ArrayList();
					String[] values = { shown.author, shown.date, shown.description, null, shown.locker != null ? shown.locker : "",
						shown.locker != null ? "locked" : "unlocked", numbers[i] };
					for (int bit = 0; bit < values.length; bit++)
					{
						if ((flags & (1 << bit)) != 0 && values[bit] != null)
						{
							fields.add(values[bit]);
						}
					}
					caller.addOutputLine(String.join("|", fields));
				}
			}
		});
	}

	// Sandboxes

	static int siCreateSandbox(TriclopsSiSandbox caller, int instance)
	{
		return run(instance, (state, user) -> createSandbox(state, caller));
	}

	static int siCreateSandboxEx(TriclopsSiSandbox caller, int instance, String projectPath)
	{
		caller.projectPath = projectPath;
		return siCreateSandbox(caller, instance);
	}

	static int siCreateSandboxArgs(TriclopsSiSandbox caller, int instance, String projectPath, int settings, String arguments)
	{
		caller.path = arguments;
		return siCreateSandboxEx(caller, instance, projectPath);
	}

	static int siCreateProject(TriclopsSiSandbox caller, int instance, TriclopsSiMembers siMembers)
	{
		return run(instance, (state, user) -> {
			if (state.projects.containsKey(caller.projectPath))
			{
				throw new Exception("Project " + caller.projectPath + " already exists.");
			}
			Project project = new Project();
			addMembers(project, siMembers.members, "1.1", null, user);
			state.projects.put(caller.projectPath, project);
			state.sandboxes.put(caller.path, caller.projectPath);
		});
	}

	static int siValidateSandbox(TriclopsSiSandbox caller, int instance)
	{
		return run(instance, (state, user) -> {
			Object project = state.sandboxes.get(caller.path);
			caller.status = (project != null && !state.projects.containsKey(project))
				? TriclopsSiSandbox.SI_SANDBOX_STATUS_NOT_ASSOCIATED : TriclopsSiSandbox.SI_SANDBOX_STATUS_INVALID;
			registeredSandbox(state, caller);
			caller.status = TriclopsSiSandbox.SI_SANDBOX_STATUS_VALID;
		});
	}

	/** The client's window is not drawn here. */
	static int siOpenSandboxView(TriclopsSiSandbox caller, int instance, TriclopsSiMembers siMembers)
	{
		return run(instance, (state, user) -> registeredSandbox(state, caller));
	}

	/** The client's window is not drawn here. */
	static int siOpenSandboxInformationView(TriclopsSiSandbox caller, int instance)
	{
		return run(instance, (state, user) -> registeredSandbox(state, caller));
	}

	static int siGetSandboxMembers(TriclopsSiSandbox caller, int instance, int flags)
	{
		return run(instance, (state, user) -> {
			Project project = project(state, caller.projectPath);
			TriclopsSiProject siProject = new TriclopsSiProject(caller.siClient);
			siProject.setPath(caller.projectPath);
			TriclopsSiMembers members = new TriclopsSiMembers(caller.siClient, siProject);
			File folder = new File(caller.path).getAbsoluteFile().getParentFile();
			for (Iterator it = project.members.keySet().iterator(); it.hasNext();)
			{
				String name = (String)it.next();
				int locks = 0;
				for (Iterator revisions = ((Archive)project.members.get(name)).revisions.values().iterator(); revisions.hasNext();)
				{
					String locker = ((Revision)revisions.next()).locker;
					if (locker != null)
					{
						locks |= locker.equals(user) ? TriclopsSiSandbox.SI_GET_SANDBOX_MEMBERS_LOCKED_BY_USER
							: TriclopsSiSandbox.SI_GET_SANDBOX_MEMBERS_LOCKED_BY_OTHER;
					}
				}
				if (flags == 0 || (flags & locks) != 0)
				{
					TriclopsSiMember member = new TriclopsSiMember(new File(folder, name).getPath());
					member.setStringArg(name);
					members.addMember(member);
				}
			}
			caller.members = members;
		});
	}

	static int siGetNumberSandboxMembers(TriclopsSiSandbox caller, int instance)
	{
		int[] count = { -1 };
		run(instance, (state, user) -> count[0] = project(state, caller.projectPath).members.size());
		return count[0];
	}

	static int siCheckpointProject(TriclopsSiSandbox caller, int instance)
	{
		return run(instance, (state, user) -> {
			Project project = project(state, caller.projectPath);
			HashMap checkpoint = new HashMap();
			for (Iterator it = project.members.keySet().iterator(); it.hasNext();)
			{
				String name = (String)it.next();
				checkpoint.put(name, ((Archive)project.members.get(name)).memberRevision);
			}
			project.checkpoints.add(checkpoint);
			log(caller.projectPath, "Checkpoint " + project.checkpoints.size() + " recorded.");
		});
	}

	static int siSandboxAttachListener(TriclopsSiSandbox caller, int clientInstance, int listenerInstance)
	{
		return run(clientInstance, (state, user) -> state.listeners.put(caller.path, Integer.valueOf(listenerInstance)));
	}

	static int siSandboxRemoveListener(TriclopsSiSandbox caller, int clientInstance)
	{
		return run(clientInstance, (state, user) -> {
			if (state.listeners.remove(caller.path) == null)
			{
				throw new Exception("No listener is attached to sandbox " + caller.path + ".");
			}
		});
	}
}
