package com.qualara.ae.projectversioning;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.locking.LockManager;
import com.qualara.ae.projectversioning.filesystem.ProjectFileManipulatorImpl;
import com.qualara.ae.security.Consumer;
import com.qualara.ae.security.User;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Example: creates a project, commits two locks that write a file, then prints
 * the versions and the file as each version holds it. Run with
 * {@code -Droot.folder.path=<absolute folder>}; the first argument, if given,
 * names the project.
 */
public final class ProjectVersioningExample {

  private ProjectVersioningExample() {
  }

  /**
   * Run the example.
   */
  public static void main(String[] args) throws IOException {
    ServiceRegistrar.get().registerService(FileSystemProvider.class,
        new FileSystemProvider());
    ServiceRegistrar.get().registerService(LockManager.class,
        new LockManager());
    ProjectFileManipulatorImpl projects = new ProjectFileManipulatorImpl();

    User user = new User("alice", new Consumer("acme"));
    String project = (args.length > 0) ? args[0] : "demo";
    Path file = new Path(project).appendPart("notes.txt");

    projects.createProject(user, project);
    for (String text : new String[] { "first text", "changed text" }) {
      projects.lockProject(user, project, null);
      Files.writeString(Paths.get(projects.resolveForWrite(user, file)
          .asString()), text);
      projects.unlockProject(user, project);
    }

    for (String version : projects.getProjectVersions(user, project)) {
      java.nio.file.Path read = Paths.get(projects.resolveForRead(user,
          new Path(project + "/.version." + version + "/notes.txt")).asString());
      System.out.println("version " + version
          + (Files.exists(read) ? ": " + Files.readString(read) : ""));
    }
  }
}
