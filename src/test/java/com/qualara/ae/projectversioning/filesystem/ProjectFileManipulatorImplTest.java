/*
 * Exercises the project versioning store end to end against the real local disk under the folder
 * named by the root.folder.path system property. Each test drives a new ProjectFileManipulatorImpl
 * through create, lock, write, commit or discard, then checks what reads, writes and deletes
 * resolve to and what lands on disk. The disk tree, the registry services and the thread's project
 * scope are shared by all tests, so each test works on a project name of its own. Files are
 * written and read with java.nio directly on the physical paths that the resolver returns.
 */
package com.qualara.ae.projectversioning.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.codes.ApplicationCode;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.locking.LockManager;
import com.qualara.ae.locking.MutexLock;
import com.qualara.ae.pathservice.resolvers.ProjectFileResolver.PathType;
import com.qualara.ae.projectversioning.exception.ProjectVersioningException;
import com.qualara.ae.security.Consumer;
import com.qualara.ae.security.User;
import com.qualara.ae.servicedefs.ProjectScope;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ProjectFileManipulatorImplTest {

  /**
   * The owner of the locks in most tests; BOB shares ALICE's consumer, so both see the same
   * projects, and he checks what a user who does not hold the lock sees.
   */
  private static final User ALICE = new User("alice", new Consumer("acme"));

  private static final User BOB = new User("bob", ALICE.getConsumer());

  /**
   * Class setup throws a NullPointerException if the property is unset, because Path splits the
   * string it is given.
   */
  private static final Path ROOT = new Path(
      System.getProperty("root.folder.path"));

  /**
   * The consumer folder, so a project named p lives at ROOT/acme/p; the tests build expected
   * physical paths from it.
   */
  private static final Path CONSUMER = ROOT.appendPart("acme");

  /**
   * Static so the BeforeAll method can register it and other tests can restore it after swapping
   * the provider.
   */
  private static FileSystemProvider fs = new FileSystemProvider();

  private final ProjectFileManipulatorImpl projects = new ProjectFileManipulatorImpl();

  @BeforeAll
  static void registerServices() {
    // Clears what earlier runs left, so projectExists and the version lists start from nothing;
    // fs.delete throws when the path is missing, hence the check.
    if (fs.exists(ROOT)) {
      fs.delete(ROOT);
    }
    // Registered once for the whole class; the manipulator built in each test instance relies on
    // the registry holding both services.
    ServiceRegistrar.get().registerService(FileSystemProvider.class, fs);
    ServiceRegistrar.get().registerService(LockManager.class,
        new LockManager());
  }

  /**
   * Writes as ALICE only, so the project must already be locked by her, otherwise resolveForWrite
   * fails.
   */
  private void write(String logicalPath, String text) throws IOException {
    Files.writeString(Paths.get(projects.resolveForWrite(ALICE,
        new Path(logicalPath)).asString()), text);
  }

  private String read(User user, String logicalPath) throws IOException {
    return Files.readString(Paths.get(projects.resolveForRead(user,
        new Path(logicalPath)).asString()));
  }

  /** Creates the project and commits a.txt with the text as version 2. */
  private void createWithFile(String project, String text) throws IOException {
    projects.createProject(ALICE, project);
    projects.lockProject(ALICE, project, null);
    write(project + "/a.txt", text);
    projects.unlockProject(ALICE, project);
  }

  /**
   * Fails the test unless the call throws a ProjectVersioningException with exactly this code; any
   * other exception type also fails it.
   */
  private static void assertFails(ApplicationCode code, Executable call) {
    assertEquals(code, assertThrows(ProjectVersioningException.class, call)
        .getError());
  }

  @Test
  void createProjectMakesVersionOne() {
    assertFalse(projects.projectExists(ALICE, "create"));
    projects.createProject(ALICE, "create");

    assertTrue(projects.projectExists(ALICE, "create"));
    Properties props = projects.getVersionProperties(ALICE, "create", "1");
    // The first version records the creating user as both the create and the commit user.
    assertEquals("alice", props.getProperty("version.create.user"));
    assertEquals("alice", props.getProperty("version.commit.user"));
  }

  @Test
  void versionsListLockedFirstThenNewestAndSkipOtherFolders()
      throws IOException {
    createWithFile("versions", "one");
    projects.lockProject(ALICE, "versions", null);
    // A folder whose name is neither a number nor the lock must not appear in the list.
    fs.createFolder(CONSUMER.appendPart("versions").appendPart("draft"), true);

    // Expected order from a committed version 2 plus an open lock: LOCKED first, then 2 and 1,
    // newest first.
    assertEquals(List.of("LOCKED", "2", "1"),
        projects.getProjectVersions(ALICE, "versions"));
  }

  @Test
  void lockReadsBaseVersionFilesThroughLinkData() throws IOException {
    createWithFile("lock", "one");

    assertEquals("2", projects.lockProject(ALICE, "lock", null));
    assertTrue(projects.isProjectLocked(ALICE, "lock"));
    Path read = projects.resolveForRead(ALICE, new Path("lock/a.txt"));
    // ROOT's parts come first, then the consumer at index ROOT.size() and the project at
    // ROOT.size() + 1, so this index is the folder right under the project; with ROOT /tmp/ae that
    // is index 4, giving /tmp/ae/acme/lock/.linkdata/....
    assertEquals(".linkdata", read.getPart(ROOT.size() + 2));
    assertEquals("one", read(ALICE, "lock/a.txt"));
    assertEquals("one", read(ALICE, "lock/.version.2/a.txt"));
  }

  @Test
  void commitMakesNextVersionAndKeepsEarlierContent() throws IOException {
    createWithFile("commit", "one");
    projects.lockProject(ALICE, "commit", null);
    write("commit/a.txt", "two");

    // The lock was based on version 2, so committing it yields 3, and version 2 keeps its old
    // text.
    assertEquals("3", projects.unlockProject(ALICE, "commit"));
    assertFalse(projects.isProjectLocked(ALICE, "commit"));
    assertEquals("two", read(ALICE, "commit/.version.3/a.txt"));
    assertEquals("one", read(ALICE, "commit/.version.2/a.txt"));
  }

  @Test
  void discardDropsLockAndItsWrites() throws IOException {
    createWithFile("discard", "one");
    projects.lockProject(ALICE, "discard", null);
    write("discard/a.txt", "two");
    write("discard/b.txt", "new");

    projects.discardProjectLock(ALICE, "discard");
    assertFalse(projects.isProjectLocked(ALICE, "discard"));
    // The discarded lock adds no version, and a.txt reads as the base version again.
    assertEquals(List.of("2", "1"),
        projects.getProjectVersions(ALICE, "discard"));
    assertEquals("one", read(ALICE, "discard/a.txt"));
  }

  @Test
  void deleteVersionRemovesLatestByDefault() throws IOException {
    createWithFile("delversion", "one");

    // A symbolic link inside version folder 2 points at a folder outside the project; deleting the
    // version must remove the link without emptying the folder it points to.
    java.nio.file.Path outside = Files.createTempDirectory("outside");
    Files.writeString(outside.resolve("keep.txt"), "kept");
    Files.createSymbolicLink(Paths.get(CONSUMER.appendPart("delversion")
        .appendPart("2").appendPart("shared").asString()), outside);

    // With a null version the latest one, 2, is deleted, leaving only 1.
    assertEquals("2", projects.deleteVersion(ALICE, "delversion", null));
    assertEquals(List.of("1"), projects.getProjectVersions(ALICE, "delversion"));
    assertEquals("kept", Files.readString(outside.resolve("keep.txt")));
  }

  @Test
  void versionPropertiesKeepExistingVersionKeys() {
    projects.createProject(ALICE, "props");
    Properties props = new Properties();
    props.setProperty("custom", "x");
    // A caller's "version." key is dropped, so the stored create user stays alice.
    props.setProperty("version.create.user", "mallory");
    // A null version means the latest, 1 for a new project.
    assertEquals("1", projects.setVersionProperties(ALICE, "props", null, props));

    Properties stored = projects.getVersionProperties(ALICE, "props", "1");
    assertEquals("x", stored.getProperty("custom"));
    assertEquals("alice", stored.getProperty("version.create.user"));
    // The store derives these keys from the project and version: version 1 of props gives
    // props/.version.1/ and that path plus .metadata/.customMetaFiles.
    assertEquals("1", stored.getProperty("version.version"));
    assertEquals("props/.version.1/", stored.getProperty("version.path"));
    assertEquals("props/.version.1/.metadata/.customMetaFiles",
        stored.getProperty("version.metadata.path"));
  }

  @Test
  void readResolvesLockVersionsMetadataTempAndScope() throws IOException {
    createWithFile("read", "one");
    projects.lockProject(ALICE, "read", null);
    write("read/a.txt", "two");
    Path project = CONSUMER.appendPart("read");

    assertEquals("two", read(ALICE, "read/a.txt"));
    // BOB does not hold the lock, so he sees the committed version 2; naming .version.LOCKED shows
    // him the lock's content.
    assertEquals("one", read(BOB, "read/a.txt"));
    assertEquals("two", read(BOB, "read/.version.LOCKED/a.txt"));
    // The NONE version maps metadata to the project's own .metadata folder, not to a version
    // folder.
    assertEquals(project.appendPart(".metadata").appendPart("m.txt"),
        projects.resolveForRead(ALICE, new Path("read/.version.NONE/.metadata/m.txt")));
    // A .temp path maps straight under the consumer folder, with no project part.
    assertEquals(CONSUMER.appendPart(".temp").appendPart("t.txt"),
        projects.resolveForRead(ALICE, new Path(".temp/t.txt")));
    // With a project set in this thread's scope, a first part that names no project still resolves
    // into that project.
    ProjectScope.get().setValue("read");
    try {
      assertEquals("two", read(ALICE, "unknown/a.txt"));
    } finally {
      // The scope is thread-local and outlives the test, so it is cleared even when the assertion
      // fails.
      ProjectScope.get().setValue(null);
    }
  }

  @Test
  void writeResolvesIntoLockForHolder() {
    projects.createProject(ALICE, "write");
    projects.lockProject(ALICE, "write", null);

    // The lock holder's writes go into the project's .lock folder, keeping the subfolders of the
    // logical path.
    assertEquals(CONSUMER.appendPart("write").appendPart(".lock")
        .appendPart("dir").appendPart("b.txt"),
        projects.resolveForWrite(ALICE, new Path("write/dir/b.txt")));
  }

  @Test
  void deleteGivesLinkFileOrWrittenFile() throws IOException {
    createWithFile("delete", "one");
    projects.lockProject(ALICE, "delete", null);
    Path linked = projects.resolveForDelete(ALICE, new Path("delete/a.txt"));
    // Before any write, deleting a.txt in the lock targets a link file whose name starts with the
    // base name and ends in .aelink.
    assertTrue(linked.lastPart().startsWith("a.txt.ae"));
    assertTrue(linked.lastPart().endsWith(".aelink"));
    assertTrue(fs.exists(linked));

    // Writing the file replaces the link: the delete now targets the written file and the link
    // file is gone.
    write("delete/a.txt", "two");
    assertEquals(CONSUMER.appendPart("delete").appendPart(".lock")
        .appendPart("a.txt"),
        projects.resolveForDelete(ALICE, new Path("delete/a.txt")));
    assertFalse(fs.exists(linked));
  }

  @Test
  void folderContentShowsLinksUnderBaseNames() throws IOException {
    createWithFile("content", "one");
    projects.lockProject(ALICE, "content", null);
    write("content/b.txt", "new");

    Map<String, Path> content = projects.resolveFolderContent(ALICE,
        new Path("content"));
    // Compared as a list, so the key order is checked too: a.txt from the base version, then b.txt
    // written in the lock.
    assertEquals(List.of("a.txt", "b.txt"), List.copyOf(content.keySet()));
    assertEquals(".linkdata", content.get("a.txt").getPart(ROOT.size() + 2));
    assertEquals("one", Files.readString(Paths.get(content.get("a.txt")
        .asString())));
    assertEquals(CONSUMER.appendPart("content").appendPart(".lock")
        .appendPart("b.txt"), content.get("b.txt"));

    // A provider whose folder read gives full entry paths lists the same.
    ServiceRegistrar.get().registerService(FileSystemProvider.class,
        new FileSystemProvider() {
          // Returns each entry as the full path under the folder rather than a bare name; the
          // listing must come out the same either way.
          @Override
          public List<Path> readFolder(Path path) {
            return super.readFolder(path).stream()
                .map(name -> path.appendPart(name.asString())).toList();
          }
        });
    try {
      assertEquals(content, projects.resolveFolderContent(ALICE,
          new Path("content")));
    } finally {
      // Puts the shared provider back even if the assertion fails, since the registry is global to
      // every test.
      ServiceRegistrar.get().registerService(FileSystemProvider.class, fs);
    }
  }

  @Test
  void classifiesPaths() throws IOException {
    createWithFile("classify", "one");
    // Before any lock the project has no link data, so no links are expected.
    assertFalse(projects.hasPotentialLinks(ALICE, new Path("classify")));
    projects.lockProject(ALICE, "classify", null);
    write("classify/b.txt", "new");

    assertEquals(PathType.PROJECT,
        projects.getPathType(ALICE, CONSUMER.appendPart("classify").appendPart("2")));
    assertEquals(PathType.TEMP, projects.getPathType(ALICE,
        CONSUMER.concat(new Path(".users/bob/.executions/run"))));
    assertEquals(PathType.DATASOURCE, projects.getPathType(ALICE,
        CONSUMER.appendPart(".datasource").appendPart("d")));
    assertEquals(PathType.ABSOLUTE,
        projects.getPathType(ALICE, new Path("/elsewhere/classify/2")));

    assertTrue(projects.isDir(ALICE, new Path("classify")));
    assertFalse(projects.isDir(ALICE, new Path("classify/b.txt")));
    // a.txt comes from the base version through link data; b.txt was written in the lock, so it is
    // not a link.
    assertTrue(projects.isLink(ALICE, new Path("classify/a.txt")));
    assertFalse(projects.isLink(ALICE, new Path("classify/b.txt")));
    assertTrue(projects.isMetadataPath(ALICE, new Path("classify/.metadata/m")));
    assertTrue(projects.isMetadataPath(ALICE,
        new Path("classify/.version.2/.metadata/m")));
    assertFalse(projects.isMetadataPath(ALICE, new Path("classify/a.txt")));
    assertTrue(projects.hasPotentialLinks(ALICE, new Path("classify")));
  }

  @Test
  void extractRelativePathFromVersionAndLinkData() throws IOException {
    createWithFile("relative", "one");
    // The physical version folder 2 drops out, leaving the logical project path relative/a.txt.
    Path inVersion = CONSUMER.concat(new Path("relative/2/a.txt"));
    assertEquals(new Path("relative/a.txt"),
        projects.extractRelativePath(ALICE, inVersion));

    projects.lockProject(ALICE, "relative", null);
    // A path into the link data maps back to the same logical path.
    Path inLinkData = projects.resolveForRead(ALICE, new Path("relative/a.txt"));
    assertEquals(new Path("relative/a.txt"),
        projects.extractRelativePath(ALICE, inLinkData));
  }

  @Test
  void metadataPathsAreCreated() {
    projects.createProject(ALICE, "meta");

    assertEquals(new Path("meta/.version.NONE/.metadata"),
        projects.getMetadataPath(ALICE, "meta"));
    // A null version means the latest, 1, and its metadata folder already exists on disk after
    // creation.
    assertEquals(new Path("meta/.version.1/.metadata"),
        projects.getVersionMetadataPath(ALICE, "meta", null));
    assertTrue(fs.exists(CONSUMER.concat(new Path("meta/1/.metadata"))));
  }

  @Test
  void renameProjectRefusesTakenName() {
    projects.createProject(ALICE, "rename");
    projects.createProject(ALICE, "taken");

    projects.renameProject(ALICE, "rename", "renamed");
    assertFalse(projects.projectExists(ALICE, "rename"));
    assertEquals(List.of("1"), projects.getProjectVersions(ALICE, "renamed"));
    // Renaming onto an existing project fails rather than merging or replacing it.
    assertFails(ApplicationCode.PROJECT_RENAME_FAILED,
        () -> projects.renameProject(ALICE, "renamed", "taken"));
  }

  @Test
  void deleteProjectThenPurge() {
    projects.createProject(ALICE, "gone");

    projects.deleteProject(ALICE, "gone");
    assertFalse(projects.projectExists(ALICE, "gone"));
    // Deleted projects go to a .deleted folder under the root, not under the consumer, with
    // entries named from the project name and a dot.
    Path deleted = ROOT.appendPart(".deleted");
    assertTrue(fs.readFolder(deleted).stream()
        .anyMatch(p -> p.asString().startsWith("gone.")));

    // The purge empties the whole .deleted folder.
    projects.cleanupDeleted();
    assertTrue(fs.readFolder(deleted).isEmpty());
  }

  @Test
  void cleanRemovesOnlyUnreferencedLinkData() throws IOException {
    createWithFile("clean", "one");
    projects.lockProject(ALICE, "clean", null);
    write("clean/b.txt", "b");
    projects.unlockProject(ALICE, "clean");
    projects.lockProject(ALICE, "clean", null);
    write("clean/b.txt", "b2");
    projects.unlockProject(ALICE, "clean");
    Path linkData = CONSUMER.concat(new Path("clean/.linkdata"));
    // After two commits, the link data holds two entries.
    assertEquals(2, fs.readFolder(linkData).size());

    // Deleting version 3 and cleaning leaves just the link data of a.txt that a remaining version
    // still references.
    projects.deleteVersion(ALICE, "clean", "3");
    projects.cleanProject(ALICE, "clean");
    List<Path> left = fs.readFolder(linkData);
    assertEquals(1, left.size());
    assertTrue(left.get(0).asString().startsWith("a.txt."));
    assertEquals("one", read(ALICE, "clean/a.txt"));
  }

  @Test
  void lockErrors() throws IOException {
    createWithFile("lockerr", "one");
    assertFails(ApplicationCode.PROJECT_NOT_FOUND,
        () -> projects.lockProject(ALICE, "missing", null));
    assertFails(ApplicationCode.PROJECT_VERSION_NOT_FOUND,
        () -> projects.lockProject(ALICE, "lockerr", "7"));

    // The mutex is found by the string of the project's .lock physical path; because MutexLock is
    // not reentrant, holding it here on the test thread makes the locking call fail.
    MutexLock mutex = ServiceRegistrar.get().getService(LockManager.class)
        .getMutexLock(CONSUMER.appendPart("lockerr").appendPart(".lock")
            .asString());
    assertTrue(mutex.tryAcquire());
    try {
      assertFails(ApplicationCode.PROJECT_CANNOT_LOCK_PROJECT_VERSION,
          () -> projects.lockProject(ALICE, "lockerr", null));
    } finally {
      // Released so the next lock by ALICE can succeed.
      mutex.release();
    }

    projects.lockProject(ALICE, "lockerr", null);
    // Once ALICE holds the lock, BOB's attempt fails with the same code.
    assertFails(ApplicationCode.PROJECT_CANNOT_LOCK_PROJECT_VERSION,
        () -> projects.lockProject(BOB, "lockerr", null));
  }

  @Test
  void unlockAndDiscardNeedLock() {
    projects.createProject(ALICE, "nolock");
    assertFails(ApplicationCode.PROJECT_NOT_LOCKED,
        () -> projects.unlockProject(ALICE, "nolock"));
    assertFails(ApplicationCode.PROJECT_NOT_LOCKED,
        () -> projects.discardProjectLock(ALICE, "nolock"));
  }

  @Test
  void writeErrors() {
    projects.createProject(ALICE, "writeerr");
    assertFails(ApplicationCode.PROJECT_NOT_LOCKED_FOR_WRITE,
        () -> projects.resolveForWrite(ALICE, new Path("writeerr/a.txt")));

    projects.lockProject(ALICE, "writeerr", null);
    // BOB may not write while ALICE holds the lock, and even the holder may not write into a
    // numbered version.
    assertFails(ApplicationCode.PROJECT_PATH_NOT_WRITEABLE,
        () -> projects.resolveForWrite(BOB, new Path("writeerr/a.txt")));
    assertFails(ApplicationCode.PROJECT_VERSION_NOT_ALLOWED,
        () -> projects.resolveForWrite(ALICE, new Path("writeerr/.version.1/a.txt")));
  }

  @Test
  void readOfUnknownVersionFails() {
    projects.createProject(ALICE, "readerr");
    assertFails(ApplicationCode.PROJECT_VERSION_NOT_FOUND,
        () -> projects.resolveForRead(ALICE, new Path("readerr/.version.9/a.txt")));
    // A missing numbered version and a non-numeric one both count as version not found.
    assertFails(ApplicationCode.PROJECT_VERSION_NOT_FOUND,
        () -> projects.resolveForRead(ALICE, new Path("readerr/.version.x/a.txt")));
  }

  @Test
  void linkDataNameTakenGetsRetrySuffix() throws IOException {
    // A fixed suffix makes link data for the same file name collide across locks; the test expects
    // the later one to get _0 appended while both versions still read their own text.
    projects.forceLinkSuffix = ".aetest";
    createWithFile("retry", "one");
    projects.lockProject(ALICE, "retry", null);
    write("retry/a.txt", "two");
    projects.unlockProject(ALICE, "retry");

    projects.lockProject(ALICE, "retry", null);
    assertEquals("a.txt.aetest_0", projects.resolveForRead(ALICE,
        new Path("retry/a.txt")).lastPart());
    assertEquals("one", read(ALICE, "retry/.version.2/a.txt"));
    assertEquals("two", read(ALICE, "retry/.version.3/a.txt"));
  }
}
