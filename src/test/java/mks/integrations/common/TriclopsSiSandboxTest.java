/*
 * Exercises TriclopsSiSandbox together with the project and member calls against server state kept
 * in a temporary folder. Before each test, alice's session sets up project /server/proj.pj, and
 * its member files hold a1, b1 and c1. connect opens further sessions for other users. members
 * builds a member list for the project. names reports which members getSandboxMembers selects for
 * given flags.
 */
package mks.integrations.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TriclopsSiSandboxTest
{
	static final String PROJECT = "/server/proj.pj";

	@TempDir
	Path dir;
	TriclopsSiClient client;
	TriclopsSiSandbox sandbox;

	private TriclopsSiClient connect(String user) throws Exception
	{
		TriclopsSiClient connected = new TriclopsSiClient();
		connected.initialize("test", 1, 0);
		connected.advancedConnect(null, null, user, null);
		return connected;
	}

	/**
	 * Writes each named file into dir with the content name + "1", so b gets "b1". It then adds a
	 * member whose path is that file and whose string argument is the bare name, which is what
	 * getMemberList later lists.
	 */
	private TriclopsSiMembers members(TriclopsSiClient owner, String... names) throws Exception
	{
		TriclopsSiProject project = new TriclopsSiProject(owner);
		project.setPath(PROJECT);
		TriclopsSiMembers members = new TriclopsSiMembers(owner, project);
		for (String name : names)
		{
			Files.writeString(dir.resolve(name), name + "1");
			TriclopsSiMember member = new TriclopsSiMember(dir.resolve(name).toString());
			member.setStringArg(name);
			members.addMember(member);
		}
		return members;
	}

	/**
	 * Reads the protected members and stringArg fields directly, which works because the test
	 * shares their package.
	 */
	private List names(int flags) throws Exception
	{
		sandbox.getSandboxMembers(flags);
		List names = new ArrayList();
		for (Object member : sandbox.getMembers().members)
		{
			names.add(((TriclopsSiMember)member).stringArg);
		}
		return names;
	}

	/** Creates the project with members a, b and c from the sandbox dir/sb/proj.pj. */
	@BeforeEach
	void createProjectFromSandbox() throws Exception
	{
		// Set before any session runs, so each test starts from an empty server state in its own
		// folder.
		System.setProperty("si.server.dir", dir.resolve("server").toString());
		client = connect("alice");
		sandbox = new TriclopsSiSandbox(client);
		sandbox.setSandboxProject(PROJECT);
		sandbox.setPath(dir.resolve("sb/proj.pj").toString());
		sandbox.createProject(members(client, "a", "b", "c"));
	}

	@Test
	void createProjectRegistersTheProjectWithTheMembers() throws Exception
	{
		assertEquals(Arrays.asList(PROJECT), Arrays.asList(client.hooksListRegisteredProjects()));
		TriclopsSiProject project = new TriclopsSiProject(client);
		project.setPath(PROJECT);
		assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(project.getMemberList()));
	}

	@Test
	void createSandboxInEachFormWritesTheWorkingFiles() throws Exception
	{
		TriclopsSiProject project = new TriclopsSiProject(client);
		project.setPath(PROJECT);
		// Form 0 takes the project from setSandboxProject, form 1 from a TriclopsSiProject, and
		// form 2 from its arguments, with the sandbox path as the last argument. Each form must
		// write b, with its checked-in content b1, next to the sandbox file.
		for (int form = 0; form < 3; form++)
		{
			Path path = dir.resolve("form" + form + "/proj.pj");
			TriclopsSiSandbox created = new TriclopsSiSandbox(client);
			created.setSandboxProject(PROJECT);
			created.setPath(path.toString());
			if (form == 0)
				created.createSandbox();
			else if (form == 1)
				created.createSandbox(project);
			else
				created.createSandbox(PROJECT, 0, path.toString());
			assertTrue(created.isValid());
			assertEquals("b1", Files.readString(path.resolveSibling("b")));
		}
		// A path already recorded as a sandbox is refused.
		assertThrows(TriclopsException.class, () -> new TriclopsSiSandbox(client).createSandbox(PROJECT, 0, sandbox.getPath()));
	}

	@Test
	void validateRefusesAnUnknownSandboxOrOneWhoseProjectIsGone() throws Exception
	{
		sandbox.validate();
		assertTrue(sandbox.isValid());
		TriclopsSiSandbox unknown = new TriclopsSiSandbox(client);
		unknown.setPath(dir.resolve("none/proj.pj").toString());
		assertThrows(TriclopsException.class, () -> unknown.validate());
		// An unrecorded path ends as INVALID, while a recorded sandbox whose project was dropped
		// ends as NOT_ASSOCIATED.
		assertEquals(TriclopsSiSandbox.SI_SANDBOX_STATUS_INVALID, unknown.getStatus());
		TriclopsSiProject project = new TriclopsSiProject(client);
		project.setPath(PROJECT);
		project.dropProject(TriclopsSiProject.DROP_PROJECT_NO_CONFIRM);
		assertThrows(TriclopsException.class, () -> sandbox.validate());
		assertEquals(TriclopsSiSandbox.SI_SANDBOX_STATUS_NOT_ASSOCIATED, sandbox.getStatus());
	}

	@Test
	void viewsOpenOnlyForAValidSandbox() throws Exception
	{
		sandbox.openSandboxView(null);
		sandbox.openSandboxInformationView();
		TriclopsSiSandbox unknown = new TriclopsSiSandbox(client);
		// A sandbox with no path was never created, so both views are refused.
		assertThrows(TriclopsException.class, () -> unknown.openSandboxView(null));
		assertThrows(TriclopsException.class, () -> unknown.openSandboxInformationView());
	}

	@Test
	void getSandboxMembersSelectsByLockOwner() throws Exception
	{
		// Flags 0 lock here: a is locked by alice and b by bob, while c stays unlocked.
		members(client, "a").projectCheckOutMembers(0, null);
		TriclopsSiClient bob = connect("bob");
		members(bob, "b").projectCheckOutMembers(0, null);
		assertEquals(Arrays.asList("a", "b", "c"), names(0));
		// Members are given paths inside the sandbox folder, so c maps to dir/sb/c.
		assertEquals(dir.resolve("sb/c").toString(), ((TriclopsSiMember)sandbox.getMembers().members.get(2)).path);
		assertEquals(Arrays.asList("a"), names(TriclopsSiSandbox.SI_GET_SANDBOX_MEMBERS_LOCKED_BY_USER));
		assertEquals(Arrays.asList("b"), names(TriclopsSiSandbox.SI_GET_SANDBOX_MEMBERS_LOCKED_BY_OTHER));
		// Flags 3 select the members with either kind of lock, so the unlocked c is left out.
		assertEquals(Arrays.asList("a", "b"), names(3));
	}

	@Test
	void getNumberSandboxMembersCountsTheProjectMembers() throws Exception
	{
		assertEquals(3, sandbox.getNumberSandboxMembers());
		sandbox.setSandboxProject("/server/none.pj");
		// Pointing at an unknown project makes counting fail.
		assertThrows(TriclopsException.class, () -> sandbox.getNumberSandboxMembers());
	}

	@Test
	void checkpointProjectNeedsTheProject() throws Exception
	{
		sandbox.checkpointProject();
		sandbox.setSandboxProject("/server/none.pj");
		assertThrows(TriclopsException.class, () -> sandbox.checkpointProject());
	}

	@Test
	void removeListenerNeedsAnAttachedListener() throws Exception
	{
		sandbox.sandboxAttachListener(7);
		sandbox.sandboxRemoveListener();
		// The first removal empties the listener slot, so the second has nothing to remove and
		// fails.
		assertThrows(TriclopsException.class, () -> sandbox.sandboxRemoveListener());
	}
}
