/*
 * Drives CTdJavaPlugIn through the IVcPlugin calls a host makes and checks the results against
 * server state kept in a fresh temporary folder for each test. open gives a second, connected
 * plug-in so that a test can act as two users at once. message returns the CVcException text of a
 * call that must fail. Most tests begin with addElement, which leaves element el at version 1.1.1,
 * added by alice, with a.txt and b.txt.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mercury.td.vc_plugin.api.IVcPlugin;
import com.mercury.td.vc_plugin.api.IVcVersionInfo;
import com.mercury.td.vc_plugin.vcutil.CVcException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import mks.integrations.common.TriclopsSiClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CTdJavaPlugInTest
{
	@TempDir
	Path dir;
	/**
	 * Saved before start changes user.dir, so that restore can put it back for the rest of the
	 * test run.
	 */
	String userDir = System.getProperty("user.dir");
	String loc;
	Path work;
	Path out;
	IVcPlugin plugin;

	@BeforeEach
	void start() throws Exception
	{
		// Keeps the state that TriclopsSiServer reads from si.server.dir inside this test's
		// temporary folder, so every test starts with no projects.
		System.setProperty("si.server.dir", dir.resolve("server").toString());
		System.setProperty("user.dir", dir.toString());
		// loc ends with "/", so the registered project path expected below is loc + "proj.pj".
		loc = dir + "/";
		work = Files.createDirectories(dir.resolve("work"));
		out = dir.resolve("out");
		Files.writeString(work.resolve("a.txt"), "A1");
		Files.writeString(work.resolve("b.txt"), "B1");
		// An unconnected plug-in; tests that need a session replace it through open.
		plugin = new CTdJavaPlugIn();
	}

	@AfterEach
	void restore()
	{
		System.setProperty("user.dir", userDir);
	}

	/**
	 * Returns a new plug-in with its own connection for the given user. createVcProject runs again
	 * on every open, and the later tests rely on it leaving an existing project and its elements
	 * in place.
	 */
	private IVcPlugin open(String user) throws Exception
	{
		IVcPlugin opened = new CTdJavaPlugIn();
		opened.createVcProject("d", "proj", loc, null);
		opened.connectToVcProject("d", "proj", loc, user, "secret", null);
		return opened;
	}

	private void addElement() throws Exception
	{
		plugin = open("alice");
		// Of the three names, only the two existing files are added, and the first version is
		// reported as 1.1.1.
		assertEquals("1.1.1", plugin.addElement("t", "el", work.toString(), Arrays.asList("a.txt", "b.txt", "missing.txt"), "first", null));
	}

	/**
	 * Asks a separate admin session for the registered projects, so the answer does not depend on
	 * any plug-in's connection.
	 */
	private List registered() throws Exception
	{
		TriclopsSiClient client = new TriclopsSiClient();
		client.initialize("test", 1, 0);
		client.advancedConnect(null, null, "admin", null);
		return Arrays.asList(client.hooksListRegisteredProjects());
	}

	/**
	 * Runs call, requires it to throw CVcException and returns its message; call::run adapts the
	 * local interface to JUnit's Executable.
	 */
	private String message(Executable call)
	{
		return assertThrows(CVcException.class, call::run).getMessage();
	}

	interface Executable
	{
		void run() throws Exception;
	}

	@Test
	void constructorGivesEachPlugInItsOwnClient() throws Exception
	{
		// The connected plug-in from open is discarded. The field plugin never connected, so its
		// disconnect fails, which shows that the two do not share a session.
		open("alice");
		assertEquals("Not connected to a server.", message(() -> plugin.disconnectFromVcProject()));
	}

	@Test
	void createVcProjectRegistersLocationAndName() throws Exception
	{
		plugin.createVcProject("d", "proj", loc, null);
		assertEquals(Arrays.asList(loc + "proj.pj"), registered());
	}

	@Test
	void connectToVcProjectMakesTheUserTheAuthor() throws Exception
	{
		plugin.createVcProject("d", "proj", loc, null);
		// A blank password is accepted, and the connecting user becomes the author of what this
		// plug-in adds.
		plugin.connectToVcProject("d", "proj", loc, "carol", " ", null);
		plugin.addElement("t", "el", work.toString(), Arrays.asList("a.txt"), "first", null);
		assertEquals("carol", plugin.getVersionInfo("t", "el", "1.1.1", null, null).getUser());
	}

	@Test
	void callsAreRefusedAfterDisconnect() throws Exception
	{
		plugin = open("alice");
		plugin.disconnectFromVcProject();
		// After disconnect, the same plug-in refuses further calls with the not-connected message.
		assertEquals("Not connected to a server.", message(() -> plugin.addElement("t", "el", work.toString(), Arrays.asList("a.txt"), "c", null)));
	}

	@Test
	void addElementAddsTheListedFilesThatExist() throws Exception
	{
		addElement();
		plugin.checkoutElement("t", "el", "1.1.1", out.toString(), false, false, null);
		assertEquals("A1", Files.readString(out.resolve("a.txt")));
		assertEquals("B1", Files.readString(out.resolve("b.txt")));
		assertFalse(Files.exists(out.resolve("missing.txt")));
	}

	@Test
	void checkoutElementLocksOnlyWhenAsked() throws Exception
	{
		addElement();
		IVcPlugin bob = open("bob");
		// Order matters. Bob's unlocked checkout succeeds, then alice locks, then bob's locking
		// checkout is refused with alice named, and bob can still read without a lock.
		bob.checkoutElement("t", "el", "1.1.1", out.toString(), false, false, null);
		plugin.checkoutElement("t", "el", "1.1.1", out.toString(), true, false, null);
		assertTrue(message(() -> bob.checkoutElement("t", "el", "1.1.1", out.toString(), true, false, null)).contains("locked by alice"));
		bob.checkoutElement("t", "el", "1.1.1", dir.resolve("bob").toString(), false, false, null);
		assertEquals("A1", Files.readString(dir.resolve("bob/a.txt")));
	}

	@Test
	void checkinElementStoresTheFilesAndReleasesTheLock() throws Exception
	{
		addElement();
		plugin.checkoutElement("t", "el", "1.1.1", out.toString(), true, false, null);
		Files.writeString(out.resolve("a.txt"), "A2");
		plugin.checkinElement("t", "el", "1.1.2", out.toString(), Arrays.asList("a.txt", "b.txt"), "second", null);
		plugin.checkoutElement("t", "el", "1.1.2", dir.resolve("check").toString(), false, false, null);
		assertEquals("A2", Files.readString(dir.resolve("check/a.txt")));
		IVcPlugin bob = open("bob");
		bob.checkoutElement("t", "el", "1.1.2", dir.resolve("bob").toString(), false, false, null);
		// Bob checked out without a lock, so his check-in is refused. Alice's check-in released
		// her lock on 1.1.1, so bob can now lock it.
		assertEquals("No revision of a.txt is locked by bob.", message(() -> bob.checkinElement("t", "el", "1.1.3", dir.resolve("bob").toString(), Arrays.asList("a.txt"), "c", null)));
		bob.checkoutElement("t", "el", "1.1.1", dir.resolve("bob").toString(), true, false, null);
	}

	@Test
	void undoCheckoutElementReleasesTheLockAndDeletesTheFiles() throws Exception
	{
		addElement();
		plugin.checkoutElement("t", "el", "1.1.1", out.toString(), true, false, null);
		// isRemove true deletes the working files as well as releasing the lock, as the next
		// checks and bob's locking checkout show.
		plugin.undoCheckoutElement("t", "el", true, out.toString(), null);
		assertFalse(Files.exists(out.resolve("a.txt")));
		assertFalse(Files.exists(out.resolve("b.txt")));
		open("bob").checkoutElement("t", "el", "1.1.1", out.toString(), true, false, null);
	}

	@Test
	void getVersionsListsTrunkVersionsNewestFirst() throws Exception
	{
		addElement();
		// Two rounds, each from the newest version: lock 1.1.1 and check in 1.1.2, then lock 1.1.2
		// and check in 1.1.3.
		for (int i = 2; i <= 3; i++)
		{
			plugin.checkoutElement("t", "el", "1.1." + (i - 1), out.toString(), true, false, null);
			plugin.checkinElement("t", "el", "1.1." + i, out.toString(), Arrays.asList("a.txt"), "c", null);
		}
		assertEquals(Arrays.asList("1.1.3", "1.1.2", "1.1.1"), plugin.getVersions("t", "el", null, null));
	}

	@Test
	void getVersionInfoGivesDescriptionUserDateAndTime() throws Exception
	{
		addElement();
		IVcVersionInfo info = plugin.getVersionInfo("t", "el", "1.1.1", null, null);
		assertEquals("first", info.getDescription());
		assertEquals("alice", info.getUser());
		assertTrue(info.getDate().matches("\\d{4}/\\d\\d/\\d\\d"), info.getDate());
		assertTrue(info.getTime().matches("\\d\\d:\\d\\d:\\d\\d"), info.getTime());
	}

	@Test
	void applyLabelMakesTheLabelRemovable() throws Exception
	{
		addElement();
		// Removing a label that was never applied fails, and the message names the label.
		assertTrue(message(() -> plugin.removeLabel("t", "el", "rel", null)).contains("rel"));
		plugin.applyLabel("t", "el", "rel", null);
		plugin.removeLabel("t", "el", "rel", null);
	}

	@Test
	void removeLableRemovesTheLabelOnce() throws Exception
	{
		addElement();
		plugin.applyLabel("t", "el", "rel", null);
		plugin.removeLable("t", "el", "rel", null);
		// Once removed, the label cannot be removed a second time.
		assertThrows(CVcException.class, () -> plugin.removeLable("t", "el", "rel", null));
	}

	@Test
	void removeElementDropsTheElement() throws Exception
	{
		addElement();
		plugin.removeElement("t", "el", null);
		// After removal the element is unknown to later calls, and removing it again fails.
		assertEquals("Element name not found.", message(() -> plugin.getVersions("t", "el", null, null)));
		assertThrows(CVcException.class, () -> plugin.removeElement("t", "el", null));
	}

	@Test
	void deleteVcProjectDropsTheProjectAndItsElements() throws Exception
	{
		addElement();
		plugin.deleteVcProject("d", "proj", loc, null);
		// Deleting the project leaves no registered project and makes the element unknown.
		assertEquals(Arrays.asList(), registered());
		assertEquals("Element name not found.", message(() -> plugin.getVersions("t", "el", null, null)));
	}

	@Test
	void tdPropertiesPrefixReplacesTheDrive() throws Exception
	{
		// td.properties goes into the folder that start set as user.dir. With
		// TDProjectPath=/prefix, the location C:\work\ must register as /prefix/work/proj.pj: the
		// drive is replaced by the prefix and the backslashes become slashes.
		Files.writeString(dir.resolve("td.properties"), "TDProjectPath=/prefix");
		plugin.createVcProject("d", "proj", "C:\\work\\", null);
		assertEquals(Arrays.asList("/prefix/work/proj.pj"), registered());
		plugin.connectToVcProject("d", "proj", "C:\\work\\", "alice", null, null);
		plugin.addElement("t", "el", work.toString(), Arrays.asList("a.txt"), "first", null);
		plugin.removeElement("t", "el", null);
	}

	@Test
	void createVcProjectLeavesARegisteredProjectAlone() throws Exception
	{
		addElement();
		// Same project name in a different case; the element and its single version must survive.
		plugin.createVcProject("d", "PROJ", loc, null);
		assertEquals(Arrays.asList("1.1.1"), plugin.getVersions("t", "el", null, null));
	}

	@Test
	void checkinOfAnOlderLockedVersionGoesTheBranchWay() throws Exception
	{
		addElement();
		plugin.checkoutElement("t", "el", "1.1.1", out.toString(), true, false, null);
		plugin.checkinElement("t", "el", "1.1.2", out.toString(), Arrays.asList("a.txt"), "second", null);
		// Version 1.1.1 is locked again after 1.1.2 exists, so this check-in cannot continue the
		// trunk. The plug-in still reports it as 1.1.3, while the same content is also readable by
		// the branch number 1.1.1.1.1.
		plugin.checkoutElement("t", "el", "1.1.1", out.toString(), true, false, null);
		Files.writeString(out.resolve("a.txt"), "mine");
		plugin.checkinElement("t", "el", "1.1.3", out.toString(), Arrays.asList("a.txt"), "third", null);
		assertEquals(Arrays.asList("1.1.3", "1.1.2", "1.1.1"), plugin.getVersions("t", "el", null, null));
		plugin.checkoutElement("t", "el", "1.1.3", dir.resolve("check").toString(), false, false, null);
		assertEquals("mine", Files.readString(dir.resolve("check/a.txt")));
		plugin.checkoutElement("t", "el", "1.1.1.1.1", dir.resolve("branch").toString(), false, false, null);
		assertEquals("mine", Files.readString(dir.resolve("branch/a.txt")));
		plugin.checkoutElement("t", "el", "1.1.3", out.toString(), true, false, null);
		// The plug-in keeps its own numbering. After 1.1.10, a check-in from the locked 1.1.1 that
		// asks for 1.1.1 must be readable as 1.1.11, one past the highest version.
		plugin.checkinElement("t", "el", "1.1.10", out.toString(), Arrays.asList("a.txt"), "tenth", null);
		plugin.checkoutElement("t", "el", "1.1.1", out.toString(), true, false, null);
		Files.writeString(out.resolve("a.txt"), "old");
		plugin.checkinElement("t", "el", "1.1.1", out.toString(), Arrays.asList("a.txt"), "again", null);
		plugin.checkoutElement("t", "el", "1.1.11", dir.resolve("check").toString(), false, false, null);
		assertEquals("old", Files.readString(dir.resolve("check/a.txt")));
	}

	@Test
	void checkinAddsListedFilesThatAreNotMembers() throws Exception
	{
		addElement();
		plugin.checkoutElement("t", "el", "1.1.1", out.toString(), true, false, null);
		// c.txt is not yet a member of el. Listing it at check-in adds it, so version 1.1.2
		// carries it.
		Files.writeString(out.resolve("c.txt"), "C1");
		plugin.checkinElement("t", "el", "1.1.2", out.toString(), Arrays.asList("a.txt", "c.txt"), "second", null);
		plugin.checkoutElement("t", "el", "1.1.2", dir.resolve("check").toString(), false, false, null);
		assertEquals("C1", Files.readString(dir.resolve("check/c.txt")));
	}

	@Test
	void elementWithNoMembersIsNotFound() throws Exception
	{
		plugin = open("alice");
		// None of the listed files exist, so nothing is added and later calls do not find the
		// element.
		plugin.addElement("t", "el", work.toString(), Arrays.asList("missing.txt"), "first", null);
		assertEquals("Element name not found.", message(() -> plugin.checkoutElement("t", "el", "1.1.1", out.toString(), true, false, null)));
	}
}
