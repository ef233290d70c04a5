package com.qualara.ae.projectversioning;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.security.User;

import java.util.List;
import java.util.Properties;

/**
 * Creates, versions, locks and removes the projects of a consumer.
 */
public interface ProjectFileManipulator {

  /**
   * Create the project folder with its first version.
   */
  void createProject(User user, String projectName);

  /**
   * Move the project to the deleted folder.
   */
  void deleteProject(User user, String projectName);

  /**
   * Remove the link data files that no version references any more.
   */
  void cleanProject(User user, String projectName);

  /**
   * Rename the project.
   */
  void renameProject(User user, String oldProjectName, String newProjectName);

  /**
   * @return True when the project exists.
   */
  boolean projectExists(User user, String projectName);

  /**
   * @return True when the project exists, checked through the given provider.
   */
  boolean projectExists(FileSystemProvider fs, User user, String projectName);

  /**
   * @return The versions of the project: LOCKED first, then the numbers newest
   *         first.
   */
  List<String> getProjectVersions(User user, String projectName);

  /**
   * @return The versions of the project, read through the given provider.
   */
  List<String> getProjectVersions(FileSystemProvider fs, User user,
      String projectName);

  /**
   * Lock the project for the user, based on the given version or the latest
   * one when null.
   * 
   * @return The base version of the lock.
   */
  String lockProject(User user, String projectName, String version);

  /**
   * Commit the lock as the next version.
   * 
   * @return The new version.
   */
  String unlockProject(User user, String projectName);

  /**
   * Remove the lock without committing it.
   */
  void discardProjectLock(User user, String projectName);

  /**
   * Delete the given version, or the latest one when null.
   * 
   * @return The version deleted.
   */
  String deleteVersion(User user, String projectName, String version);

  /**
   * @return The metadata properties of the version.
   */
  Properties getVersionProperties(User user, String projectName,
      String version);

  /**
   * Store the properties of the version, keeping its existing "version."
   * properties.
   * 
   * @return The version for which the properties were set.
   */
  String setVersionProperties(User user, String projectName, String version,
      Properties versionProperties);

  /**
   * @return True when the project is locked.
   */
  boolean isProjectLocked(User user, String projectName);
}
