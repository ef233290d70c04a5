package com.qualara.ae.projectversioning.filesystem;

import com.qualara.ae.codes.ApplicationCode;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.ae.locking.LockManager;
import com.qualara.ae.locking.MutexLock;
import com.qualara.ae.pathservice.resolvers.ProjectFileResolver.PathType;
import com.qualara.ae.projectversioning.ProjectFileManipulator;
import com.qualara.ae.projectversioning.ProjectFileResolver;
import com.qualara.ae.projectversioning.exception.ProjectVersioningException;
import com.qualara.ae.security.User;
import com.qualara.ae.servicedefs.ProjectScope;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.logging.CustomerLog;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The files on disk are laid out as root/consumer/project/{version number | .lock | .metadata |
 * .linkdata}. Regular files of locked versions live once in .linkdata under a timestamp suffix.
 * Version folders hold empty name-only .aelink files pointing to them.
 */
public class ProjectFileManipulatorImpl implements ProjectFileManipulator,
    ProjectFileResolver {

  private static final String TEMP = ".temp";

  private static final String CONFIG_ROOT_FOLDER = "root.folder.path";

  private static final String METADATA_FOLDER = ".metadata";

  private static final String METADATA_FILE = "versionMetadata.properties";

  private static final String LOCK_FOLDER = ".lock";

  private static final String USER_FOLDER = ".users";

  private static final String NO_VERSION = "NONE";

  private static final String DELETED_FOLDER = ".deleted";

  private static final String FIRST_VERSION = "1";

  protected static final String LINK_EXTENSION = ".aelink";

  protected static final String LINK_FOLDER = ".linkdata";

  private static final String LINKDATA_EXTENSION_PREFIX = ".ae";

  private static final String GUID_EXTENSION_FORMAT = "yyyyMMddHHmmss";

  private static final char GUID_RETRY_DELIMITER = '_';

  /**
   * Link files are empty, since all of their information is in the file name.
   */
  private static final byte[] LINK_FILE_CONTENTS = new byte[0];

  /**
   * 90 000 ms, the longest wait for a mutex before giving up.
   */
  private static final long DEFAULT_WAIT_TIME = 90 * 1000;

  /**
   * When set, this replaces the timestamp suffix for every lock. It also becomes the only marker
   * isLinkDataFile accepts.
   */
  protected String forceLinkSuffix = null;

  /**
   * Name of the locked project version
   */
  private static final String VERSION_LOCKED = "LOCKED";

  /**
   * Name of hidden folder used during locked project
   */
  private static final String VERSION_LOCK_FOLDER = ".lock";

  private static final String VERSION_PREFIX = ".version.";

  private static Path rootFolder = null;

  private static Path canonicalRoot = null;

  private static final Logger log = LogManager
      .getLogger(ProjectFileManipulatorImpl.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public void createProject(User user, String projectName) {

    Path physicalPath = project2Physical(user, projectName);
    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);
    if (log.isEnabled(Level.DEBUG)) {
      log.debug("Create project folder for " + projectName);
    }
    fs.createFolder(physicalPath, true);
    // 0777 is an octal literal granting read, write and execute to everyone.
    fs.setPermission(physicalPath, (short) 0777);

    Path metadataFolder = physicalPath.appendPart(METADATA_FOLDER);
    fs.createFolder(metadataFolder, true);

    // Create the initial version
    findLatestVersion(user, projectName);
  }

  @Override
  public void deleteProject(User user, String projectName) {

    Path physicalPath = project2Physical(user, projectName);
    moveToDeleted(physicalPath);
  }

  private void moveToDeleted(Path physicalPath) {

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance();

    if (fs.exists(physicalPath)) {

      Path deletedPath = getDeletedPath();
      fs.createFolder(deletedPath, true);

      String timeStamp = String.valueOf(System.currentTimeMillis());

      int tryNumber = 0;
      String uniqueSuffix = "";

      // The first attempt uses "<name>.<millis>". Each name clash retries with "_0", "_1", …
      // appended. Any other file system error is rethrown.
      for (;;) {
        // Move the folder to Deleted folder
        try {
          Path deleteTarget = deletedPath.appendPart(physicalPath.lastPart()
              + '.' + timeStamp + uniqueSuffix);
          if (fs.move(physicalPath, deleteTarget, false)) {
            if (log.isEnabled(Level.DEBUG)) {
              log.debug("Moved folder " + physicalPath
                  + " to deleted folder " + deleteTarget.lastPart());
            }
            break;
          } else {
            // Throw an error
            throw new ProjectVersioningException(
                ApplicationCode.PROJECT_CANNOT_DELETE);
          }
        } catch (FileSystemException e1) {
          // If there was a conflicting name try again
          if (e1.getError().getCode()
              .equals(ApplicationCode.FILESYSTEM_FOLDER_ALREADY_EXISTS.getCode())
              || e1.getError()
                  .getCode()
                  .equals(ApplicationCode.FILESYSTEM_FILE_ALREADY_EXISTS
                      .getCode())) {
            // Increment a suffix to try to get unique name
            uniqueSuffix = GUID_RETRY_DELIMITER + String.valueOf(tryNumber);
            ++tryNumber;
            // Try with different name
            continue;
          }
          throw e1;
        }

      }

    } else {
      if (log.isEnabled(Level.WARN)) {
        log.warn("The folder " + physicalPath.asString()
            + " does not exists so cannot be deleted.");
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void cleanProject(User user, String projectName) {

    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.cleanProject<user, projectName>: top - project="
          + projectName);
    }

    long start = System.currentTimeMillis();

    Path projectPath = project2Physical(user, projectName);

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getPriviledgedInstance();

    List<String> versionFolders = getProjectVersions(fs, user, projectName);

    // Versions are used as folder names when the references are scanned. LOCKED lives on disk as
    // .lock, so it is swapped in to keep files that only the lock references. getProjectVersions
    // sorts LOCKED first, so only index 0 needs checking.
    if (versionFolders.size() > 0 && versionFolders.get(0).equals(VERSION_LOCKED)) {
      // The LOCKED version is always checked but is not valid so let's
      // change it to the lock folder to avoid accidently sweeping it away.
      versionFolders.set(0, VERSION_LOCK_FOLDER);
    }

    int filesDeleted = recurseCheckLinkReferences(projectPath, new Path(),
        versionFolders);

    if (log.isInfoEnabled()) {
      long end = System.currentTimeMillis();

      StringBuffer msg = new StringBuffer();
      msg.append("Deleted ").append(filesDeleted)
          .append(" unreferenced link data files from ").append(projectName)
          .append(" in ").append((end - start) / 1000)
          .append(" seconds.");

      if (log.isEnabled(Level.INFO)) {
        log.info(msg.toString());
      }
    }

    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.cleanProject<user, projectName>: done - project="
          + projectName);
    }
  }

  public void cleanupDeleted() {

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getPriviledgedInstance();

    Path deletedPath = getDeletedPath();
    List<Path> folderContents = getFolderListing(fs, deletedPath);

    if ((folderContents != null) && !folderContents.isEmpty()) {
      if (log.isEnabled(Level.INFO)) {
        log.info("There are " + folderContents.size()
            + " deleted items that will be cleaned up.");
      }

      for (Path deletedItem : folderContents) {

        long start = System.currentTimeMillis();

        // The path is rebuilt under the deleted folder from the item's last part only.
        deleteFile(fs, deletedPath.appendPart(deletedItem.lastPart()));

        if (log.isDebugEnabled()) {
          long end = System.currentTimeMillis();
          StringBuffer msg = new StringBuffer();
          msg.append("Background delete of ").append(deletedItem.lastPart())
              .append(" took ").append((end - start) / 1000)
              .append(" seconds.");
          if (log.isEnabled(Level.DEBUG)) {
            log.debug(msg.toString());
          }
        }
      }
    } else {
      if (log.isEnabled(Level.INFO)) {
        log.info("No deleted items found for cleanup.");
      }
    }

  }

  @Override
  public void renameProject(User user, String oldProjectName,
      String newProjectName) {

    Path oldPhysicalPath = project2Physical(user, oldProjectName);
    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    if (log.isEnabled(Level.DEBUG)) {
      log.debug("Rename project folder old: " + oldProjectName + "; new: "
          + newProjectName);
    }

    // newProjectName is a plain folder name. The project stays under the same consumer folder.
    if (!fs.rename(oldPhysicalPath, newProjectName, true)) {
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_RENAME_FAILED, oldProjectName);
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean projectExists(User user, String projectName) {

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);
    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.projectExists<user, projectName>:");
    }
    return projectExists(fs, user, projectName);
  }

  @Override
  public List<String> getProjectVersions(User user, String projectName) {

    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.getProjectVersions<user, projectName>: top - user="
          + user.getName() + ", project=" + projectName);
    }
    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    return getProjectVersions(fs, user, projectName);
  }

  /**
   * Create capture the current version and lock it. From this point we will
   * write copies of data and modifications to a special entity known as the
   * locked version. This will be kept separate from the original locked version
   * of the project.<br/>
   * This method should be locked at the program level using a mutex. Failure to
   * lock could result in files being only partially copied, especially if the
   * project contains a lot of files and versions.
   * 
   * @param user
   *          The user for whom we lock the project.
   * @param projectName
   *          Project for which we lock an version.
   * @param version
   *          The version to use as the base of the locked version. If null then
   *          the most recent version is used as the base.
   */
  @Override
  public String lockProject(User user, String projectName, String version) {

    if (log.isEnabled(Level.TRACE)) {
      log.trace("top - user=" + user.getName() + ", project=" + projectName
          + ", version=" + version);
    }

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    Path physicalProjectPath = project2Physical(user, projectName);
    if (!fs.exists(physicalProjectPath)) {
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_NOT_FOUND, projectName);
    }

    // Get the latest project version
    if (null == version) {
      version = findLatestVersion(user, projectName);
      if (log.isEnabled(Level.TRACE)) {
        log.trace("Source version is " + version);
      }
    }

    Path physicalSource = physicalProjectPath.appendPart(version);
    if (!fs.exists(physicalSource)) {
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_VERSION_NOT_FOUND,
          projectName,
          version);
    }

    // Check project is not already locked
    Path physicalLockFolder = physicalProjectPath
        .appendPart(ProjectFileManipulatorImpl.LOCK_FOLDER);
    Path metadataFile = physicalLockFolder
        .appendPart(METADATA_FOLDER).appendPart(METADATA_FILE);

    // Lock order is lock folder, then source version, then whole project. The first two use
    // tryAcquire and fail at once if busy. The project mutex waits up to 90 s, because
    // cleanProject's folder removal only tries it briefly.
    MutexLock lockFolderResourceLock = createResourceLock(physicalLockFolder
        .asString());
    if (lockFolderResourceLock.tryAcquire()) {
      try {
        // Both the folder and its metadata must exist to count as locked. A .lock folder without
        // metadata is reused and filled again.
        if (fs.exists(physicalLockFolder) && fs.exists(metadataFile)) {
          if (log.isEnabled(Level.TRACE)) {
            log.trace("The project is already locked.");
          }
          throw new ProjectVersioningException(
              ApplicationCode.PROJECT_CANNOT_LOCK_PROJECT_VERSION, projectName,
              version);
        }

        // Make sure the version isn't being deleted at the same time
        MutexLock versionResourceLock = createResourceLock(physicalSource
            .asString());
        // deleteVersion holds this same mutex while deleting, so a version cannot be copied and
        // deleted at once.
        if (versionResourceLock.tryAcquire()) {

          try {
            // We will try to lock the full project (including all versions)
            // and wait for up to 90 seconds for it to be available.
            MutexLock projectResourceLock = createResourceLock(physicalProjectPath
                .asString());
            if (projectResourceLock.acquire(DEFAULT_WAIT_TIME)) {
              try {
                fs.createFolder(physicalLockFolder, true);
                // Every regular file of the source version moves into .linkdata. Both the source
                // version and the new lock folder then hold a .aelink pointing at the same data.
                copyFolderToLinks(fs, physicalSource, physicalLockFolder,
                    createLinkSuffix());
              } finally {
                projectResourceLock.release();
              }

            } else {
              throw new ProjectVersioningException(ApplicationCode.UNKNOWN_ERROR);
            }
          } finally {
            versionResourceLock.release();
          }

          // Write the metadata file

          Properties props = new Properties();
          props.setProperty("version.base.version", version);
          props.setProperty("version.create.user", user.getName());
          props.setProperty("version.create.time",
              String.valueOf(new Date().getTime()));

          // The metadata is written only after the copy succeeded, while the lock folder mutex is
          // still held. Until then other calls do not see the project as locked.
          setVersionProperties(user, projectName, VERSION_LOCKED, props);
        } else {
          if (log.isEnabled(Level.DEBUG)) {
            log.debug("Unable to lock the source version because it is being deleted. Lock aborted.");
          }
          throw new ProjectVersioningException(
              ApplicationCode.PROJECT_VERSION_NOT_FOUND,
              projectName,
              version);
        }

      } finally {
        // release the mutex acquired on the lock folder
        lockFolderResourceLock.release();
      }
    } else {
      if (log.isEnabled(Level.TRACE)) {
        log.trace("The project cannot be locked because it is in use.");
      }
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_CANNOT_LOCK_PROJECT_VERSION, projectName,
          version);
    }

    if (log.isEnabled(Level.TRACE)) {
      log.trace("done - user=" + user.getName() + ", project=" + projectName
          + ", version=" + version);
    }

    return version;
  }

  /**
   * Unlock the project and set the version number based on the last available
   * version. The project is locked at the library level so we will not allow
   * unlocking until we know wont be affecting a read or write process.
   * 
   * @return The new version number that represents the current lock. All future
   *         read or writes to files within the project will be relative to this
   *         version.
   */
  @Override
  public String unlockProject(User user, String projectName) {

    if (log.isEnabled(Level.TRACE)) {
      log.trace("top - user=" + user.getName() + ", project=" + projectName);
    }

    Path physicalProjectPath = project2Physical(user, projectName);

    Path physicalLockFolder = physicalProjectPath
        .appendPart(LOCK_FOLDER);

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    MutexLock lock = createResourceLock(physicalLockFolder.asString());
    if (lock.tryAcquire()) {
      Integer newVersion;
      try {
        if (!fs.exists(physicalLockFolder)) {
          if (log.isEnabled(Level.DEBUG)) {
            log.debug("The project is not locked.");
          }
          throw new ProjectVersioningException(
              ApplicationCode.PROJECT_NOT_LOCKED, projectName);
        }

        // Duplicate links are removed before the lock folder becomes a numbered version, so each
        // committed folder holds at most one entry per name.
        recurseEliminateExtraLinks(fs, physicalLockFolder);

        // .lock is a reserved name, so it is not counted here. If no numbered version exists, this
        // creates "1" and the lock becomes "2".
        String version = findLatestVersion(user, projectName);
        // Example: latest version "7" makes the committed lock folder "8".
        newVersion = Integer.parseInt(version) + 1;

        if (log.isEnabled(Level.TRACE)) {
          log.trace("Committing changes for " + projectName
              + " as version " + newVersion);
        }

        // The .lock folder becomes the new version, along with the metadata written when it was
        // locked.
        if (!fs
            .rename(physicalLockFolder, newVersion.toString(),
                true)) {
          if (log.isEnabled(Level.DEBUG)) {
            log.debug("Committing the project failed because rename failed.");
          }
          throw new ProjectVersioningException(
              ApplicationCode.PROJECT_RENAME_FAILED, projectName);
        }

        // write metadata file
        Path metadataFile = physicalProjectPath.appendPart(newVersion.toString()).appendPart(METADATA_FOLDER).appendPart(METADATA_FILE);

        // The commit fields are written straight to the file instead of through
        // setVersionProperties, because that method would keep any existing version.* values.
        Properties props = loadPropertiesFile(fs, metadataFile);

        props
            .setProperty(
                "version.commit.user",
                user.getName());
        props
            .setProperty(
                "version.commit.time",
                String.valueOf(new Date().getTime()));

        storePropertiesFile(fs, metadataFile, props);
      } finally {
        lock.release();
      }
      if (log.isEnabled(Level.TRACE)) {
        log.trace("done - user=" + user.getName() + ", project=" + projectName);
      }
      return newVersion.toString();
    } else {
      if (log.isEnabled(Level.TRACE)) {
        log.trace("The project cannot be unlocked because it is in use.");
      }
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_NOT_LOCKED, projectName);
    }
  }

  /**
   * Remove the project lock without committing the changes made.
   */
  @Override
  public void discardProjectLock(User user, String projectName) {

    if (log.isEnabled(Level.TRACE)) {
      log.trace("top - user=" + user.getName() + ", project=" + projectName);
    }

    Path physicalProjectPath = project2Physical(user, projectName);

    Path physicalLockFolder = physicalProjectPath
        .appendPart(ProjectFileManipulatorImpl.LOCK_FOLDER);

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    MutexLock lock = createResourceLock(physicalLockFolder.asString());
    if (lock.tryAcquire()) {
      try {
        if (!fs.exists(physicalLockFolder)) {
          if (log.isEnabled(Level.DEBUG)) {
            log.debug("Project lock folder not found.");
          }
          throw new ProjectVersioningException(
              ApplicationCode.PROJECT_NOT_LOCKED, projectName);
        }

        // Only the lock folder is removed. Link data it alone referenced remains in .linkdata
        // until cleanProject runs.
        List<Path> notDeleted = fs.delete(physicalLockFolder);
        if (notDeleted.size() > 0) {
          if (log.isEnabled(Level.DEBUG)) {
            log.debug("Project lock not fully discarded. Some files were not deleted.");
          }
          throw new ProjectVersioningException(
              ApplicationCode.PROJECT_CANNOT_DELETE_FILES, projectName,
              notDeleted.size());
        }
      } finally {
        lock.release();
      }
      if (log.isEnabled(Level.TRACE)) {
        log.trace("done - user=" + user.getName() + ", project=" + projectName);
      }
    } else {
      if (log.isEnabled(Level.TRACE)) {
        log.trace("The project lock cannot be discarded because it is in use.");
      }
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_NOT_LOCKED, projectName);
    }
  }

  /**
   * Delete a specific version of the project. This consists of removing the
   * folder.
   * 
   * @param user
   *          User for the project.
   * @param projectName
   *          Project to remove the specific version from.
   * @param version
   *          The version to remove. If null then the latest version is
   *          removed.
   * @return The version that was removed.
   */
  @Override
  public String deleteVersion(User user, String projectName, String version) {

    if (log.isEnabled(Level.TRACE)) {
      log.trace("top - user=" + user.getName() + ", project=" + projectName
          + ", version=" + version);
    }

    Path physicalProjectPath = project2Physical(user, projectName);

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    if (!fs.exists(physicalProjectPath)) {
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_NOT_FOUND, projectName);
    }

    if (null == version) {
      version = findLatestVersion(user, projectName);
    }

    Path physicalVersionFolder = physicalProjectPath.appendPart(version);
    if (!fs.exists(physicalVersionFolder)) {
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_VERSION_NOT_FOUND,
          projectName,
          version);
    }

    MutexLock lock = createResourceLock(physicalVersionFolder.asString());

    // This fails at once if lockProject is copying from this version.
    if (lock.tryAcquire()) {
      try {
        List<Path> notDeleted = fs.delete(physicalVersionFolder);
        if (notDeleted.size() > 0) {
          throw new ProjectVersioningException(
              ApplicationCode.PROJECT_CANNOT_DELETE_FILES, projectName,
              notDeleted.size());
        }
      } finally {
        lock.release();
      }

      if (log.isEnabled(Level.TRACE)) {
        log.trace("done - user=" + user.getName() + ", project=" + projectName
            + ", version=" + version);
      }
    } else {
      // The count 1 here stands for the version folder that could not be taken.
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_CANNOT_DELETE_FILES, projectName, 1);
    }

    return version;
  }

  /**
   * Get the metadata properties for a specific version of a project.
   * 
   * @param user
   *          The user associated with the version.
   * @param projectName
   *          Name of the project with the desired version.
   * @param version
   *          The version for which we are requesting the properties. This
   *          should be an absolute version number as a String or the constant
   *          "LOCKED" indicate the locked version. A null value indicates the
   *          last version prior to the locked version.
   * @return Properties object with the properties for the desired version.
   */
  @Override
  public Properties getVersionProperties(User user, String projectName,
      String version) {

    if (log.isEnabled(Level.TRACE)) {
      log.trace("top - user=" + user.getName() + ", project=" + projectName
          + ", version=" + version);
    }

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    Path versionPath = projectVersion2Physical(user, projectName, version);

    if (!fs.exists(versionPath)) {
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_VERSION_NOT_FOUND,
          projectName,
          version);
    }

    Path metadataPath = versionPath.appendPart(METADATA_FOLDER);
    // Reading the properties creates the .metadata folder as a side effect.
    fs.createFolder(metadataPath, true);

    Path metadataFile = metadataPath.appendPart(METADATA_FILE);

    Properties versionProperties = loadPropertiesFile(fs, metadataFile);

    String usedVersion = versionPath.lastPart();

    if (usedVersion.equals(VERSION_LOCK_FOLDER)) {
      usedVersion = VERSION_LOCKED;
    }
    versionProperties
        .setProperty("version.version",
            usedVersion);

    // Example for project p, version 3: version.path is "p/.version.3/" and version.metadata.path
    // is "p/.version.3/.metadata/.customMetaFiles".
    String relativeVersionPath = projectName + "/"
        + VERSION_PREFIX + usedVersion
        + "/";
    String relativeMetadataPath = getVersionMetadataPath(
        user,
        projectName,
        version).appendPart(".customMetaFiles").asString();

    versionProperties
        .setProperty("version.path",
            relativeVersionPath);

    versionProperties
        .setProperty(
            "version.metadata.path",
            relativeMetadataPath);

    if (log.isEnabled(Level.TRACE)) {
      log.trace("done - user=" + user.getName() + ", project=" + projectName
          + ", version=" + version);
    }

    return versionProperties;
  }

  /**
   * Set and store the given properties into the metadata file.
   * 
   * @param user
   *          The user associated to the version.
   * @param projectName
   *          The project associated to the version.
   * @param version
   *          The version related to the properties.
   * @param versionProperties
   *          The properties to store for the given version.
   * 
   * @return The version for which the properties were set.
   */
  @Override
  public String setVersionProperties(User user, String projectName,
      String version, Properties versionProperties) {

    if (log.isEnabled(Level.TRACE)) {
      log.trace("top - user=" + user.getName() + ", project=" + projectName
          + ", version=" + version);
    }

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    Path metadataPath = projectVersion2Physical(user, projectName, version);

    if (!fs.exists(metadataPath)) {
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_VERSION_NOT_FOUND,
          projectName,
          version);
    }

    String modifiedVersion = version;

    // Numeric and null versions report the folder name actually used, for example the latest
    // number for null. LOCKED is reported as LOCKED and not as .lock.
    if ((null == version) || !version.equals(VERSION_LOCKED)) {
      // Translate the version obtained from the version path.
      modifiedVersion = metadataPath.lastPart();
    }

    metadataPath = metadataPath.appendPart(METADATA_FOLDER);
    fs.createFolder(metadataPath, true);

    Path metadataFile = metadataPath.appendPart(METADATA_FILE);

    // Existing "version." properties are kept over the supplied ones
    Properties originalProperties = loadPropertiesFile(fs, metadataFile);
    // Existing version.* values in the file override the supplied ones, so creation and commit
    // fields cannot be replaced through this method. This loop also writes into the caller's
    // Properties. Keys in the file outside version.* that are not supplied are dropped, because
    // only versionProperties is stored.
    for (Object key : originalProperties.keySet()) {
      String keyStr = (String) key;
      if (keyStr.startsWith("version.")
          && (originalProperties.getProperty(keyStr) != null)) {
        versionProperties.setProperty(keyStr, originalProperties
            .getProperty(keyStr));
      }
    }

    storePropertiesFile(fs, metadataFile, versionProperties);

    if (log.isEnabled(Level.TRACE)) {
      log.trace("done - user=" + user.getName() + ", project=" + projectName
          + ", version=" + version);
    }

    return modifiedVersion;
  }

  /**
   * Load the properties from a specified file.
   * 
   * @param fs
   *          The FileSystemProvider to use for accessing the files.
   * @param metadataFile
   *          The full path of the file to read. (no version magic)
   */
  private Properties loadPropertiesFile(FileSystemProvider fs, Path metadataFile) {

    if (log.isEnabled(Level.TRACE)) {
      log.trace("top");
    }

    Properties versionProperties = new Properties();

    MutexLock lock = createResourceLock(metadataFile.asString());
    // This waits up to 90 s for the same per-path mutex used by storePropertiesFile. A missing
    // file yields an empty Properties and is not an error.
    if (lock.acquire(DEFAULT_WAIT_TIME)) {
      try {
        if (fs.exists(metadataFile)) {
          InputStream input = new BufferedInputStream(fs.readFile(metadataFile));
          try {
            versionProperties.load(input);
          } catch (IOException e) {
            throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
          } finally {
            IOUtils.close(input);
          }
        } else {
          if (log.isEnabled(Level.TRACE)) {
            log.trace("Metadata file was not found. File is " + metadataFile);
          }
        }
      } finally {
        lock.release();
      }

      if (log.isEnabled(Level.TRACE)) {
        log.trace("done");
      }

    } else {
      throw new ProjectVersioningException(ApplicationCode.UNKNOWN_ERROR);
    }

    return versionProperties;
  }

  /**
   * Save the specified property file.
   * 
   * @param fs
   *          The FileSystemProvider to use for accessing the files.
   * @param metadataFile
   *          The full path of the file to write. (no version magic)
   * @param versionProperties
   *          The properties to store in the file.
   */
  private void storePropertiesFile(FileSystemProvider fs, Path metadataFile,
      Properties versionProperties) {

    if (log.isEnabled(Level.TRACE)) {
      log.trace("top");
    }

    MutexLock lock = createResourceLock(metadataFile.asString());
    // The file is rewritten whole under the per-path mutex, so readers never see a partly written
    // file from this class.
    if (lock.acquire(DEFAULT_WAIT_TIME)) {
      try {
        OutputStream output = new BufferedOutputStream(fs.createFile(
            metadataFile, true));
        try {
          versionProperties.store(output, null);
        } catch (IOException e) {
          throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
        } finally {
          try {
            output.close();
          } catch (IOException e) {
            if (log.isEnabled(Level.WARN)) {
              log.warn(
                  "Unable to close output stream. Error will be ignored. ",
                  e);
            }
          }
        }
      } finally {
        lock.release();
      }

      if (log.isEnabled(Level.TRACE)) {
        log.trace("done");
      }

    } else {
      throw new ProjectVersioningException(ApplicationCode.UNKNOWN_ERROR);
    }
  }

  /**
   * Get the path to the metadata folder used for the Project. Note the caller
   * should *not* modify the contents of this folder but instead should add
   * content to a .customMetaFiles folder.
   */
  public Path getMetadataPath(User user, String projectName) {
    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.getMetadataPath<user, projectName>: "
          + "creating FileSystemProvider for user=" + user);
    }

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    return getMetadataPath(fs, user, projectName);

  }

  /**
   * Get the path to the metadata folder used for the specified Version of a
   * Project. Note the caller should *not* modify the contents of this folder
   * but instead should add content to a .customMetaFiles folder.
   */
  public Path getVersionMetadataPath(User user, String projectName,
      String version) {

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    Path metadataPath = projectVersion2Physical(user, projectName, version);

    if (!fs.exists(metadataPath)) {
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_VERSION_NOT_FOUND,
          projectName,
          version);
    }

    String usedVersion = version;

    if ((null == version) || !version.equals(VERSION_LOCKED)) {
      // Translate the version obtained from the version path.
      usedVersion = metadataPath.lastPart();
    }

    metadataPath = metadataPath.appendPart(METADATA_FOLDER);
    fs.createFolder(metadataPath, true);

    Path relativePath = new Path(projectName).appendPart(
        VERSION_PREFIX + usedVersion).appendPart(METADATA_FOLDER);

    return relativePath;
  }

  @Override
  public PathType getPathType(User user, Path physicalPath) {
    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.getPathType: Entry with user="
          + user + ", and Path=" + physicalPath);
    }
    // The type is determined strictly from the path.
    Path root = getRootPath().appendPart(user.getConsumer().getName());
    if (physicalPath.asAbsolute().startsWith(root.asAbsolute())) {

      Path path = physicalPath.subPath(root.size());
      if (log.isEnabled(Level.DEBUG)) {
        log.debug("ProjectFileManipulatorImpl.getPathType: path=" + path);
      }
      if ((path != null) && (path.size() > 0)) {
        String pathAsString = path.asString();
        if (pathAsString.startsWith(USER_FOLDER)) {
          path = physicalPath.subPath(root.size() + 2);
          pathAsString = path.asString();
          if (log.isEnabled(Level.DEBUG)) {
            log.debug("ProjectFileManipulatorImpl.getPathType: fixed path="
                + path);
          }
        }
        // Execution folders are treated as temporary
        if (pathAsString.startsWith("/.executions")
            || pathAsString.startsWith(".executions")) {
          if (log.isEnabled(Level.DEBUG)) {
            log.debug("ProjectFileManipulatorImpl.getPathType: returning TEMP");
          }
          return PathType.TEMP;
        }
        if (pathAsString.startsWith("/.datasource")
            || pathAsString.startsWith(".datasource")) {
          if (log.isEnabled(Level.DEBUG)) {
            log.debug("ProjectFileManipulatorImpl.getPathType: returning DATASOURCE");
          }
          return PathType.DATASOURCE;
        }
        if (path.size() >= 2) {
          if (log.isEnabled(Level.DEBUG)) {
            log.debug("ProjectFileManipulatorImpl.getPathType: returning PROJECT");
          }
          return PathType.PROJECT;
        }
      }
    }
    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.getPathType: returning ABSOLUTE");
    }
    return PathType.ABSOLUTE;
  }

  /**
   * Determine whether the supplied path is a file or folder.
   */
  @Override
  public boolean isDir(User user, Path logicalPath) {

    // This goes through resolveForRead, so a file stored as a link reports the type of its
    // .linkdata target.
    Path readPath = resolveForRead(user, logicalPath);

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    return fs.getMetaData(readPath).isDir();
  }

  /**
   * Determine whether or not the supplied path is a link. Links are paths that
   * resolve into the .linkdata folder.
   */
  @Override
  public boolean isLink(User user, Path logicalPath) {
    Path readPath = resolveForRead(user, logicalPath);
    Path linkPath = physical2LinkData(readPath);
    // The two paths are equal only when the version part is already .linkdata, meaning
    // resolveForRead fell back to link data.
    return readPath.equals(linkPath);
  }

  /**
   * Check if this path was meant for metadata access.
   * 
   * @param logicalPath
   *          A logical path of the type returned by extractRelativePath method.
   */
  @Override
  public boolean isMetadataPath(User user, Path logicalPath) {

    // Check the passed in root level item (no version allowed so only check
    // first item)
    int metaPos = logicalPath.findFirstPart(METADATA_FOLDER);

    String version = extractVersion(logicalPath);

    // Position 1 means project-level metadata ("p/.metadata/…"). Position 2 is accepted only after
    // a ".version.N" part ("p/.version.3/.metadata/…"). extractVersion throws on a malformed
    // version part.
    return (metaPos == 1) || ((version != null) && (metaPos == 2));
  }

  /**
   * Determines whether the logical path describes a location that might have
   * links stored in the .linkdata filesystem.
   */
  @Override
  public boolean hasPotentialLinks(User user, Path logicalPath) {

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    String projectName = getProjectName(fs, user, logicalPath);

    Path subPath = logicalPath.dropFirst();
    // The project part and any ".version.N" or LOCKED part are stripped, leaving the path below
    // the version inside .linkdata.
    if ((logicalPath.size() >= 2)
        && (logicalPath.getPart(1).startsWith(VERSION_PREFIX) || logicalPath
            .getPart(1).equals(VERSION_LOCKED))) {
      subPath = subPath.dropFirst();
    }

    Path projectPath = project2Physical(user, projectName);

    Path linkDataFolder = projectPath.appendPart(LINK_FOLDER).concat(subPath);
    boolean hasPotentialLinks = fs.exists(linkDataFolder);
    // At the project level, an empty .linkdata folder counts as having no links.
    if (hasPotentialLinks && (subPath.size() == 0)) {
      hasPotentialLinks = !fs.readFolder(linkDataFolder).isEmpty();
    }

    return hasPotentialLinks;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Path resolveForRead(User user, Path logicalPath) {
    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.resolveForRead<user, logicalPath>:top - user="
          + user.getName() + ", path=" + logicalPath);
    }
    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    return resolveForRead(fs, user, logicalPath);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Path resolveForWrite(User user, Path logicalPath) {
    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.resolveForWrite<user, logicalPath>: top - user="
          + user.getName() + ", path=" + logicalPath);
    }
    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    return resolveForWrite(fs, user, logicalPath);
  }

  /**
   * Check if the project is locked.
   * 
   * @param user
   *          The user associated to the project.
   * @param projectName
   *          The project to check.
   * 
   * @return True is the project is locked, False otherwise.
   */
  @Override
  public boolean isProjectLocked(User user, String projectName) {

    Path physicalPath = projectVersion2Physical(user, projectName,
        VERSION_LOCKED);

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    if (!fs.exists(physicalPath)) {
      return false;
    }

    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Path resolveForDelete(User user, Path logicalPath) {

    // We can only delete from the locked version

    if (logicalPath.isAbsolute()) {
      return logicalPath.asAbsolute();
    }
    if ((logicalPath.size() > 0) && logicalPath.getPart(0).equals(TEMP)) {
      return getRootPath().appendPart(user.getConsumer().getName()).concat(
          logicalPath);
    }

    // This throws unless the project is locked by this user, so deletes are confined to the
    // caller's own lock.
    Path physicalPath = resolveForWrite(user, logicalPath);

    // Metadata files can be deleted 'for real'
    if (((logicalPath.size() > 1) && logicalPath.getPart(1).equals(
        METADATA_FOLDER))
        || ((logicalPath.size() > 2) && logicalPath.getPart(2).equals(
            METADATA_FOLDER))) {
      return physicalPath;
    }

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    // attempt to delete physical file
    // - 'for real' delete files that were created fresh during the lock
    // sequence
    // - remove the link reference for any files that existed in the version
    // path before the lock

    boolean fileExists = fs.exists(physicalPath);

    // If the file exists, delete its link file; otherwise the link file is the
    // path to delete.
    String linkFileName = findLinkReference(fs, logicalPath.lastPart(),
        physicalPath.dropLast());
    // The write path is inside .lock. If the real file exists there, its link is deleted now, and
    // the real file is returned for the caller to delete. Otherwise the link file itself is
    // returned, so deleting it drops only the reference. The data in .linkdata stays for
    // cleanProject to remove.
    if (linkFileName != null) {
      Path linkPath = physicalPath.dropLast().appendPart(
          linkFileName + LINK_EXTENSION);
      if (fileExists) {
        fs.delete(linkPath);
      } else {
        physicalPath = linkPath;
      }
    }

    return physicalPath.asAbsolute();
  }

  /**
   * Obtain a map containing the physical absolute path name for every file and
   * folder in the specified {@code logicalPath}.
   * 
   * @param user
   *          The user associated with the logical path.
   * @param logicalPath
   *          The project relative path to the folder that is to be resolved.
   * 
   * @return Map with the filename of the item as the Key and the physical
   *         absolute path as the Value.
   */
  @Override
  public Map<String, Path> resolveFolderContent(User user, Path logicalPath) {

    Path absoluteVersionPath = resolveForRead(user, logicalPath);

    // Outside project paths there is no .linkdata, so links would resolve beside the folder
    // itself.
    Path absoluteLinkDataPath = isProjectPath(user, absoluteVersionPath) ? physical2LinkData(absoluteVersionPath)
        : absoluteVersionPath;

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    List<Path> fsContentList = fs.readFolder(absoluteVersionPath);

    LinkedHashMap<String, Path> list = new LinkedHashMap<String, Path>(
        fsContentList.size());

    for (Path curPath : fsContentList) {

      String fileName = curPath.lastPart();

      if (!isReservedName(fileName)) {
        if (isLink(fileName)) {

          String baseName = extractLinkBaseName(fileName);

          // Only the first link for a base name is used
          if (!list.containsKey(baseName)) {
            Path actualPath = absoluteLinkDataPath
                .appendPart(extractLinkVersionedName(fileName));
            list.put(baseName, actualPath.asAbsolute());
          }
        } else {
          // Add the absolute path for the item
          Path actualPath = absoluteVersionPath.appendPart(fileName);
          list.put(fileName, actualPath.asAbsolute());
        }
      }
    }
    return list;
  }

  /**
   * Extract a relative URL path (as used by the path provider) from an
   * absolutely referenced file path.
   */
  public Path extractRelativePath(User user, Path physicalPath) {

    Path dummyProjectPath = project2Physical(user, "");
    String suffix = physicalPath.toString().substring(
        dummyProjectPath.toString().length());
    Path logicalPath = new Path(suffix);

    // Inside .linkdata the last part has no .aelink extension. Only the timestamp suffix is
    // stripped, so "a.txt.aeNNNNNNNNNNNNNN" becomes "a.txt".
    if ((logicalPath.size() > 1)
        && logicalPath.getPart(1).equals(ProjectFileManipulatorImpl.LINK_FOLDER)) {
      // .linkdata folders can be recognized at this point, so just strip the
      // extension
      String fileName = extractLinkBaseName(logicalPath.lastPart());

      logicalPath = logicalPath.dropLast().appendPart(fileName);
    } else if (isLink(logicalPath.lastPart())) {
      // Get the true file name
      String baseName = extractLinkBaseName(logicalPath.lastPart());

      logicalPath = logicalPath.dropLast().appendPart(baseName);
    }

    // Drop the version part.
    logicalPath = logicalPath.drop(1);

    return logicalPath;
  }

  /**
   * Check if a file, version stamped or otherwise is a reserved name. This
   * includes folders such as .metadata as well as link folders.
   */
  protected boolean isReservedName(String folderName) {
    // .lock is never listed to the client but rather substituted in as the
    // LOCKED version.
    if (folderName.equals(VERSION_LOCK_FOLDER)) {
      return true;
    }
    if (folderName.equals(METADATA_FOLDER)) {
      return true;
    }
    if (folderName.equals(METADATA_FILE)) {
      return true;
    }
    if (folderName.equals(LINK_FOLDER)) {
      return true;
    }
    if (folderName.equals(USER_FOLDER)) {
      return true;
    }
    return false;
  }

  /**
   * Make sure that the .customMetaFiles folder exists if written to. This
   * prevents needless checks each time a file is read.
   */
  private void ensureMetadataFolderExists(FileSystemProvider fs,
      Path physicalPath) {

    // Index root.size() + 2 is the version slot, which holds .metadata for project-level metadata.
    // One further is .metadata inside a version folder.
    int metadataFolderPos = getRootPath().size() + 2;
    int foundPos = -1;
    if ((physicalPath.size() > metadataFolderPos)
        && physicalPath.getPart(metadataFolderPos).equals(METADATA_FOLDER)) {
      foundPos = metadataFolderPos;
    } else if ((physicalPath.size() > (metadataFolderPos + 1))
        && physicalPath.getPart(metadataFolderPos + 1).equals(METADATA_FOLDER)) {
      foundPos = metadataFolderPos + 1;
    }
    if (foundPos > 0) {
      // Make fake metadata path
      Path metadataPath = physicalPath.subPath(0, foundPos).appendPart(
          METADATA_FOLDER).appendPart(
          ".customMetaFiles");
      fs.createFolder(metadataPath, true);
    }
  }

  /**
   * Recursively check the filesystem startign at subpath to see if volumes in
   * .linkdata are still in use.
   * 
   * @param projectPath
   *          Project folder holding the versions and the .linkdata folder.
   * @param subFolder
   *          Subfolder being tested, relative to the project.
   * @param versions
   *          List of valid verions to look for consumers of the .linkdata
   *          volumes.
   * @return The number of link data files deleted.
   */
  private int recurseCheckLinkReferences(Path projectPath, Path subFolder,
      List<String> versions) {

    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getPriviledgedInstance();

    // We need a copy of the version array to prevent modification of the
    // original while passing it down to subfolders.
    List<String> validVersions = new ArrayList<String>(versions);

    Path linkDataFolder = projectPath.appendPart(LINK_FOLDER).concat(subFolder);

    List<Path> folderContents = getFolderListing(fs, linkDataFolder);

    if (folderContents == null) {
      // The folder or something above wasn't found so just indicate nothing was
      // removed
      if (log.isEnabled(Level.DEBUG)) {
        log.debug("Folder not found during cleanup. Folder will be ignored: "
            + linkDataFolder);
      }
      return 0;
    }

    if (folderContents.isEmpty()) {
      // If this direectory is not the root (empty project) then try to get
      // the lock and remove it if still empty.
      MutexLock lock = createResourceLock(projectPath.asString());
      // The top-level .linkdata folder (empty subFolder) is never removed. A folder is removed
      // only if the project mutex is free right now; otherwise it is left for a later run.
      if ((subFolder.size() > 0) && lock.tryAcquire()) {
        try {
          // Listed again under the project mutex, because lockProject may have moved files in
          // since the first listing.
          folderContents = getFolderListing(fs, linkDataFolder);
          if ((folderContents != null) && folderContents.isEmpty()) {
            if (log.isEnabled(Level.DEBUG)) {
              log.debug("Deleting empty link data folder " + linkDataFolder);
            }
            deleteFile(fs, linkDataFolder);
          } else {
            if (log.isEnabled(Level.DEBUG)) {
              log.debug("Link data folder appeared empty, but was not reachable, or not empty. Folder will be ignored: "
                  + linkDataFolder);
            }
          }
        } finally {
          lock.release();
        }
      }
      return 0;
    }

    // Scan though contents and separate out files into a set and folders into
    // a list
    HashSet<String> linkDataFiles = new HashSet<String>();
    ArrayList<String> subFolders = new ArrayList<String>();

    for (Path thisItem : folderContents) {
      String fileName = thisItem.lastPart();
      // Anything in .linkdata that does not look like link data is treated as a subfolder and
      // recursed into.
      if (isLinkDataFile(fileName)) {
        linkDataFiles.add(fileName);
      } else {
        subFolders.add(fileName);
      }
    }

    // Iterate through all valid versions and the files they contain and extract
    // a list of all files referenced to the given version or it's locked
    // predecessor (remove those referenced entries from the linkDataFiles list
    Iterator<String> versionItr = versions.iterator();
    // The scan stops as soon as every link data file here has been found to be referenced.
    while ((linkDataFiles.size() > 0) && versionItr.hasNext()) {
      String version = versionItr.next();

      // Find the volume
      Path versionFolder = projectPath.appendPart(version).concat(subFolder);
      List<Path> versionFiles = getFolderListing(fs, versionFolder);

      if (versionFiles != null) {

        // Check each item and eliminate from the .linkdata list any files that
        // indicate they are referenced by this .version folder
        Iterator<Path> versionFileItr = versionFiles.iterator();
        while ((linkDataFiles.size() > 0) && versionFileItr.hasNext()) {
          String fileName = versionFileItr.next().lastPart();
          if (isLink(fileName)) {
            String dataFileName = extractLinkVersionedName(fileName);
            linkDataFiles.remove(dataFileName);
          }
        }
      } else {
        // This is a folder reference that doesn't exist. This could happen if
        // project versions are erased from the filesystem directly. We will
        // remove the version from the list of valid versions and otherwise
        // ignore it.
        if (log.isEnabled(Level.DEBUG)) {
          log.debug("Cleanup did not find version subdirectory. It will be ignored. Path: "
              + versionFolder);
        }
        validVersions.remove(version);
      }
    }

    // Anything left in the linkDataFiles list will not be referenced in any
    // surviving verions so we will cleanup and remove those files.
    for (String linkFile : linkDataFiles) {
      Path fullFilePath = linkDataFolder.appendPart(linkFile);
      if (log.isEnabled(Level.DEBUG)) {
        log.debug("Deleting unused link data file: " + fullFilePath);
      }
      deleteFile(fs, fullFilePath);
    }

    // Keep track of how many files are removed.
    int totalDeleted = linkDataFiles.size();

    // Recurse into any nested directories
    for (String folder : subFolders) {
      int deleteCount = recurseCheckLinkReferences(
          projectPath,
          subFolder.appendPart(folder),
          validVersions);
      totalDeleted += deleteCount;
    }

    return totalDeleted;
  }

  private List<Path> getFolderListing(FileSystemProvider fs, Path folder) {
    try {
      List<Path> folderContents = fs.readFolder(folder);
      return folderContents;
    } catch (FileSystemException e1) {
      // Not-found returns null, while an empty folder returns an empty list. Callers use this
      // difference.
      ApplicationCode code = ApplicationCode.fromCode(e1.getError().getCode());
      if ((code == ApplicationCode.FILESYSTEM_FOLDER_NOT_FOUND)
          || (code == ApplicationCode.FILESYSTEM_OBJECT_NOT_FOUND)) {
        return null;
      }
      throw e1;
    }
  }

  private void deleteFile(FileSystemProvider fs, Path filePath) {
    try {
      List<Path> notDeleted = fs.delete(filePath);
      if (notDeleted.size() > 0) {
        if (log.isEnabled(Level.WARN)) {
          log.warn("Cleanup was not able to delete a file. File will be ignored: "
              + filePath);
        }
      }
    } catch (FileSystemException e1) {
      // Only not-found is tolerated. Partial failures are logged and not thrown, so a cleanup pass
      // keeps going.
      if (ApplicationCode.FILESYSTEM_OBJECT_NOT_FOUND != ApplicationCode
          .fromCode(e1.getError().getCode())) {
        throw e1;
      }
      if (log.isEnabled(Level.DEBUG)) {
        log.debug("File not found during cleanup. File will be ignored: "
            + filePath);
      }
    }
  }

  /**
   * Get the project name from the first part of the logical path, falling back
   * to the scoped project if that project does not exist.
   */
  private String getProjectName(FileSystemProvider fs, User user,
      Path logicalPath) {
    if (logicalPath.size() == 0) {
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_NOT_FOUND, logicalPath);
    }
    String projectName = logicalPath.getPart(0);

    // Check that this a valid project
    if (!projectExists(fs, user, projectName)) {
      if (log.isEnabled(Level.WARN)) {
        log.warn("Unknown project " + projectName + " from path " + logicalPath);
      }
      // If the first part is not an existing project, the scoped project is used when one is set.
      // Otherwise the unknown name is returned unchanged.
      if (ProjectScope.get().getValue() != null) {
        projectName = (String) ProjectScope.get().getValue();
        if (log.isEnabled(Level.WARN)) {
          log.warn("Usng scoped project " + projectName + " for path "
              + logicalPath);
        }
      }
    }
    return projectName;
  }

  /**
   * @return The path for the absolute root that is applied to all consumers.
   */
  private Path getRootPath() {
    // Both roots are cached in static fields for the life of the class, so later configuration
    // changes are not seen.
    if (rootFolder == null) {
      rootFolder = new Path(Config.getString(CONFIG_ROOT_FOLDER));
    }
    return rootFolder;
  }

  /**
   * @return Path for the root used to store Projects and content. This path
   *         will have local links resolved if necessary.
   */
  private Path getCanonicalRoot() {
    if (canonicalRoot == null) {
      FileSystemProvider fs = ServiceRegistrar.get()
          .getService(FileSystemProvider.class).getInstance();

      canonicalRoot = fs.getMetaData(getRootPath()).getCanonicalPath();
    }
    return canonicalRoot;
  }

  /**
   * @return The path used to hold deleted projects.
   */
  private Path getDeletedPath() {
    return getRootPath().appendPart(DELETED_FOLDER);
  }

  /**
   * The the project ignoring any version
   * 
   * @param user
   *          The user that is associated to the project.
   * @param projectName
   *          Name of the project to resolve.
   */
  private Path project2Physical(User user, String projectName) {
    // First get the Root path
    Path physicalPath = getRootPath();

    // Now the consumer specific root
    physicalPath = physicalPath.appendPart(user.getConsumer()
        .getName());

    // Project path
    physicalPath = physicalPath.appendPart(projectName);

    return physicalPath;
  }

  private Path physical2LinkData(Path physicalPath) {
    // Physical paths are root/consumer/project/version/…, so the part at index root.size() + 2 is
    // the version folder. Replacing it with .linkdata maps a versioned file to the project-wide
    // link data tree. Example: root/c/p/3/dir/f becomes root/c/p/.linkdata/dir/f.
    int versionIndex = getRootPath().size() + 2;
    Path linkPath = physicalPath.setPart(versionIndex, LINK_FOLDER);
    return linkPath;
  }

  private Path projectVersion2Physical(User user, String projectName,
      String version) {
    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);

    Path projectPath = project2Physical(user, projectName);

    if (!fs.exists(projectPath)) {
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_NOT_FOUND, projectName);
    }

    String versionFolder = version;

    // A null version may create version "1" through findLatestVersion. Other strings are appended
    // without validation.
    if (null == version) {
      versionFolder = version = findLatestVersion(user, projectName);
    } else if (version.equals(VERSION_LOCKED)) {
      versionFolder = VERSION_LOCK_FOLDER;
    }

    Path absolutePath = projectPath.appendPart(versionFolder);

    return absolutePath;
  }

  /**
   * Determine the version from the supplied logical path. Returns null if the
   * path has no version part and throws if the version part is not valid.
   */
  private String extractVersion(Path logical) {
    String version = null;
    // Only a part starting with ".version." counts. NONE and LOCKED pass through, and numbers are
    // normalised, so ".version.007" gives "7".
    if ((logical.size() >= 2) && logical.getPart(1).startsWith(VERSION_PREFIX)) {

      String requestedVersion = logical.getPart(1).substring(
          VERSION_PREFIX.length());

      // Client is requesting a standard project version
      version = validateVersion(requestedVersion);

      if (version == null) {
        throw new ProjectVersioningException(
            ApplicationCode.PROJECT_VERSION_NOT_FOUND,
            logical.getPart(0),
            requestedVersion);
      }
    }

    return version;
  }

  private String findLatestVersion(User user, String projectName) {
    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.findLatestVersion: Entry, projectName="
          + projectName);
    }
    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance(user);
    Path physicalProjectPath = project2Physical(user, projectName);

    List<Path> contents = fs.readFolder(physicalProjectPath);
    int max = -1;

    for (Path path : contents) {
      if (!isReservedName(path.lastPart())) {
        try {
          int cur = Integer.parseInt(path.lastPart());
          if (cur > max) {
            max = cur;
          }
        } catch (Exception e) {
          CustomerLog.warn(new LocMsg(
              ApplicationCode.PROJECT_INVALID_VERSION_FOLDER,
              projectName, path));
        }
      }
    }

    // This method is not read-only. With no numeric folder it creates version "1" with creation
    // and commit metadata, which createProject relies on. Non-numeric folders are reported to the
    // customer log and skipped.
    if (max == -1) {
      if (log.isEnabled(Level.WARN)) {
        log.warn("Project " + projectName
            + " does not have any version folders. A default version folder "
            + "will be created. ");
      }

      max = Integer.parseInt(FIRST_VERSION);

      // Create an empty Version 1 folder
      Path firstVersionFolder = physicalProjectPath.appendPart(FIRST_VERSION);
      fs.createFolder(firstVersionFolder, true);

      // Create an empty metadata file
      Properties props = new Properties();
      props.setProperty(
          "version.create.user",
          user.getName());
      props.setProperty(
          "version.commit.user",
          user.getName());
      String curTime = String.valueOf(new Date().getTime());
      props.setProperty("version.create.time",
          curTime);
      props.setProperty("version.commit.time",
          curTime);

      setVersionProperties(user, projectName, FIRST_VERSION, props);

    }
    return Integer.valueOf(max).toString();
  }

  private String validateVersion(String version) {
    if (!version.equals(NO_VERSION) && !version.equals(VERSION_LOCKED)) {
      int num = -1;
      try {
        num = Integer.parseInt(version);
      } catch (Exception e) {
        // Igore the exception since num will be negative and count as invalid
      }
      // A negative or non-numeric number leaves num below zero and is rejected, for example "-3"
      // or "abc".
      if (num < 0) {
        return null;
      }
      version = String.valueOf(num);
    }
    return version;
  }

  private void validateProjectPath(FileSystemProvider fs, Path physicalPath) {

    // Resolve the passed in path and check that it resolves to the
    // appropriate root/consumer/project/version. If it doesn't then
    // prevent the caller from accessing the location.

    Path resolved = fs.getMetaData(physicalPath).getCanonicalPath();
    Path root = getRootPath();

    Path canonicalRoot = getCanonicalRoot();

    // Indexes into physicalPath use the configured root's size, while indexes into resolved use
    // the canonical root's size, because the two roots may differ in length.
    if (resolved.startsWith(canonicalRoot) && (resolved.size() >= (canonicalRoot
        .size() + 3))
        && physicalPath.getPart(root.size() + 0).equals(
            resolved.getPart(canonicalRoot.size() + 0))
        && physicalPath.getPart(root.size() + 1).equals(
            resolved.getPart(canonicalRoot.size() + 1))
        && physicalPath.getPart(root.size() + 2).equals(
            resolved.getPart(canonicalRoot.size() + 2))) {
      return;
    }
    if (log.isEnabled(Level.WARN)) {
      log.warn("The project path '" + physicalPath + " resolves to '"
          + resolved + "' which is outsides the original consumer, "
          + "project and version.");
    }
    throw new ProjectVersioningException(
        ApplicationCode.FILESYSTEM_INVALID_PATH);
  }

  /**
   * 
   * @param fileName
   *          filename of the file we want to know it's reference
   * @param sourceFolder
   *          the folder where we expect the file and reference to be
   * @return The reference to the given filename in the given source folder
   */
  String findLinkReference(FileSystemProvider fs, String fileName,
      Path sourceFolder) {

    try {
      // Returns the first matching link in listing order, without the .aelink extension. An
      // unreadable or missing folder gives null.
      List<Path> files = fs.readFolder(sourceFolder);
      for (Path sourceContent : files) {
        String thisFileName = sourceContent.lastPart();

        // match on link file name but ommit metadata folder
        if (!thisFileName.equals(METADATA_FOLDER) && isLink(thisFileName)
            && extractLinkBaseName(thisFileName).equals(fileName)) {
          return extractLinkVersionedName(thisFileName);
        }
      }
    } catch (FileSystemException e) {
      if (log.isEnabled(Level.WARN)) {
        log.warn("Could not read " + sourceFolder
            + ". This is normal condition when the folder does not exist. "
            + "Reason: " + (e.getError().getCode()));
      }

      return null;
    }
    return null;
  }

  private void copyFolderToLinks(FileSystemProvider fs, Path sourceFolder,
      Path targetFolder, String linkSuffix) {

    // Storing files in the .linkdata section instead of the version folders
    // can occur more than once per file. So for safety keep track of the
    // first instance with the suffix and increment the suffix for each conflict
    // and retry the process.
    Path linkTargetFolder = physical2LinkData(sourceFolder);

    // The .linkdata folder for this level is created only when a regular file actually needs
    // moving.
    boolean linkTargetCreated = false;
    fs.createFolder(targetFolder, true);
    HashMap<String, String> sourceContents = eliminateExtraLinks(fs,
        sourceFolder);

    for (Map.Entry<String, String> sourceEntry : sourceContents.entrySet()) {
      String baseFileName = sourceEntry.getKey();
      String linkFileName = sourceEntry.getValue();

      // Existing links are only recreated in the lock folder. Their data is already in .linkdata
      // and is shared.
      if (linkFileName != null) {
        // this item is already a link, so we just need to copy it into the lock
        // folder
        createLinkFile(targetFolder.appendPart(linkFileName));
      } else {
        if (fs.getMetaData(sourceFolder.appendPart(baseFileName)).isDir()) {
          copyFolderToLinks(fs, sourceFolder.appendPart(baseFileName),
              targetFolder.appendPart(baseFileName), linkSuffix);
        } else {
          if (!linkTargetCreated) {
            fs.createFolder(linkTargetFolder, true);
            linkTargetCreated = true;
          }

          String uniqueSuffix = linkSuffix;
          int retryCount = 0;
          // Each retry adds "_0", "_1", … after the lock's suffix until the move finds a free name
          // in .linkdata. moveToLinkData returns false only when the target already exists and
          // throws for any other error, so the loop cannot spin on a different failure. The link
          // file name must use the suffix that finally worked.
          while (!moveToLinkData(fs, sourceFolder, linkTargetFolder,
              baseFileName, uniqueSuffix)) {
            uniqueSuffix = linkSuffix + GUID_RETRY_DELIMITER + retryCount;
            ++retryCount;
          }
          createLinkFile(targetFolder.appendPart(baseFileName + uniqueSuffix
              + LINK_EXTENSION));
        }
      }
    }
  }

  private void recurseEliminateExtraLinks(FileSystemProvider fs,
      Path sourceFolder) {
    HashMap<String, String> sourceContents = eliminateExtraLinks(fs,
        sourceFolder);

    for (Map.Entry<String, String> sourceEntry : sourceContents.entrySet()) {
      String baseFileName = sourceEntry.getKey();
      String linkFileName = sourceEntry.getValue();

      if (linkFileName == null) {
        if (fs.getMetaData(sourceFolder.appendPart(baseFileName)).isDir()) {
          recurseEliminateExtraLinks(fs, sourceFolder.appendPart(baseFileName));
        }
      }
    }
  }

  /**
   * Returns base name -> link file name for links, and base name -> null for real files and
   * folders. A real file or folder always wins over a link with the same base name. Among several
   * links, the first one in listing order wins. Every losing link is deleted from disk. .metadata
   * and .temp are left out, so they are never copied into a lock or recursed into.
   */
  private HashMap<String, String> eliminateExtraLinks(FileSystemProvider fs,
      Path sourceFolder) {

    HashMap<String, String> nonDupFiles = new HashMap<String, String>();
    ArrayList<String> extraLinkFiles = new ArrayList<String>();

    List<Path> files = fs.readFolder(sourceFolder);
    for (Path sourceContent : files) {
      String fileName = sourceContent.lastPart();
      if (!fileName.equals(METADATA_FOLDER) && !fileName.equals(TEMP)) {
        if (isLink(fileName)) {
          String baseFileName = extractLinkBaseName(fileName);
          if (nonDupFiles.containsKey(baseFileName)) {
            // file is repdundant so add it to the delete list
            extraLinkFiles.add(fileName);
          } else {
            nonDupFiles.put(baseFileName, fileName);
          }
        } else {
          // item is a file, or folder so get it on the list
          String linkFile = nonDupFiles.put(fileName, null);
          if (linkFile != null) {
            // A link by that name was already listed, so the file/folder
            // replaces it and the link is deleted
            extraLinkFiles.add(linkFile);
          }
        }
      }
    }

    // remove the extra links.
    for (String fileName : extraLinkFiles) {
      fs.delete(sourceFolder.appendPart(fileName));
    }

    return nonDupFiles;
  }

  /**
   * Move a single file to a specific location in .linkdata.
   * 
   * @param fs
   *          FileSystemProvider to use for IO.
   * @param sourceFolder
   *          Folder from which to move the file.
   * @param linkTargetFolder
   *          Folder to move the file into and report the filename.
   * @param filename
   *          File to move.
   * @param uniqueSuffix
   *          Extension to add to the file name after the move.
   * 
   * @return Returns true if the move was successful. If the target file
   *         already exists then it will return false. If any other error
   *         occurs then an exception will be thrown.
   */
  private boolean moveToLinkData(FileSystemProvider fs, Path sourceFolder,
      Path linkTargetFolder, String filename, String uniqueSuffix) {

    // The link file is created before the move, so the source folder always holds either the real
    // file or a link to it. resolveForRead falls back to the link once the real file is gone. If
    // the move fails, the link is removed again, so a failed attempt leaves the folder as it was.
    Path linkFile = sourceFolder.appendPart(filename + uniqueSuffix
        + LINK_EXTENSION);
    createLinkFile(linkFile);

    Path sourceFile = sourceFolder.appendPart(filename);
    Path linkDataTarget = linkTargetFolder
        .appendPart(filename + uniqueSuffix);

    boolean alreadyExists = false;
    try {
      if (fs.move(sourceFile, linkDataTarget, false)) {
        return true;
      }
    } catch (FileSystemException e) {
      if (e.getError().getCode()
          .equals(ApplicationCode.FILESYSTEM_FILE_ALREADY_EXISTS.getCode())) {
        // File already exists so we will try again with a different suffix
        alreadyExists = true;
      } else {
        throw e;
      }
    }

    // This runs both when the target already exists (the caller retries with a new suffix) and
    // when move returned false (an error is thrown below).
    fs.delete(linkFile);
    if (alreadyExists) {
      return false;
    }

    throw new ProjectVersioningException(
        ApplicationCode.PROJECT_FILE_MOVE_ERROR, filename);
  }

  private void createLinkFile(Path physicalLinkPath) {
    // Link files are always written through the default provider instance, not the caller's.
    FileSystemProvider fs = ServiceRegistrar.get()
        .getService(FileSystemProvider.class).getInstance();
    fs.createFile(new ByteArrayInputStream(LINK_FILE_CONTENTS), physicalLinkPath, true);
  }

  /**
   * Check that the passed in file is a valid link.
   * 
   * @param fileName
   *          File to check.
   * @return True if the file should be recognized as a .aelink file.
   */
  private boolean isLink(String fileName) {
    boolean result = false;
    if (fileName.endsWith(LINK_EXTENSION)) {
      // Remove the link extension to get the version specific versioned name
      // then do a standard data file check
      String versionFileName = extractLinkVersionedName(fileName);
      result = isLinkDataFile(versionFileName);
    }
    return result;
  }

  /**
   * Check the file name for the correct extension and format that matches that
   * of a .linkdata file. These should always have ".ae<guid>" where the
   * extension has the length of the datetime format, optionally followed by a
   * retry suffix.
   */
  private boolean isLinkDataFile(String fileName) {
    int extensionIndex = fileName.lastIndexOf('.');
    // A leading dot (index 0) is not treated as an extension, so names such as ".metadata" are
    // never taken for link data.
    if (extensionIndex <= 0) {
      // no extension
      return false;
    }

    String versionMarker = fileName.substring(extensionIndex);

    // If this extension has a retry appended then trim it out
    int retryPos = versionMarker.lastIndexOf(GUID_RETRY_DELIMITER);
    // A '_' in first or last position of the marker is not taken as a retry delimiter.
    if ((retryPos > 0) && (retryPos < (versionMarker.length() - 1))) {
      versionMarker = versionMarker.substring(0, retryPos);
    }

    int expectedMarkerLength = (forceLinkSuffix != null) ? forceLinkSuffix
        .length() : ((LINKDATA_EXTENSION_PREFIX.length() + GUID_EXTENSION_FORMAT
        .length()));
    String expectedSuffix = (forceLinkSuffix != null) ? forceLinkSuffix : LINKDATA_EXTENSION_PREFIX;

    if (versionMarker.length() != expectedMarkerLength) {
      return false;
    }

    if (!versionMarker.startsWith(expectedSuffix)) {
      return false;
    }

    return true;
  }

  /**
   * Remove the .aelink extension from a file name.
   */
  private String extractLinkVersionedName(String fileName) {
    // Example: "a.txt.aeNNNNNNNNNNNNNN.aelink" gives "a.txt.aeNNNNNNNNNNNNNN", which is the file's
    // name inside .linkdata. The caller must ensure the name ends with .aelink.
    return fileName.substring(0, fileName.length()
        - LINK_EXTENSION.length());
  }

  /**
   * Remove the version extension from a file name. Note that the file name may
   * included the .aelink extension. If so then it is removed first so that the
   * real original base name is returned.
   */
  private String extractLinkBaseName(String fileName) {
    String versionedName = fileName;
    if (fileName.endsWith(LINK_EXTENSION)) {
      versionedName = extractLinkVersionedName(fileName);
    }
    // Everything from the last dot is dropped, so "a.txt.aeNNNNNNNNNNNNNN_1" gives "a.txt". A name
    // with no dot makes substring throw.
    return versionedName
        .substring(0, versionedName.lastIndexOf('.'));
  }

  /**
   * Use the current time stamp or forced suffix to create unique timestamp
   * based the suffix for symlink links.
   */
  private String createLinkSuffix() {

    // If a suffix has been forced then use it, otherwise create a
    // time stamp based suffix
    if (forceLinkSuffix != null) {
      return forceLinkSuffix;
    }
    SimpleDateFormat formatter = new SimpleDateFormat(GUID_EXTENSION_FORMAT);
    return LINKDATA_EXTENSION_PREFIX + formatter.format(new Date());
  }

  private MutexLock createResourceLock(String path) {
    // Mutexes are keyed by the path string, so a folder must be spelled the same way wherever it
    // is locked.
    LockManager lockManager = ServiceRegistrar.get().getService(
        LockManager.class);
    MutexLock lock = lockManager.getMutexLock(path);
    return lock;
  }

  // ----------------------------------------------------------------------
  // Service method overloads. These are required since the permission
  // routines may already have an existing FileSystemProvider.
  // ----------------------------------------------------------------------

  public boolean isProjectPath(User user, Path physicalPath) {
    return getPathType(user, physicalPath) == PathType.PROJECT;
  }

  public Path getMetadataPath(FileSystemProvider fs, User user,
      String projectName) {

    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.getMetadataPath<fs, user, projectName>:");
    }

    Path projectPath = project2Physical(user, projectName);

    Path absolutePath = projectPath.appendPart(METADATA_FOLDER);

    fs.createFolder(absolutePath, true);

    Path relativePath = new Path(projectName).appendPart(
        VERSION_PREFIX + NO_VERSION).appendPart(METADATA_FOLDER);

    return relativePath;
  }

  public Path resolveForWrite(FileSystemProvider fs, User user,
      Path logicalPath) {
    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.resolveForWrite<fs, user, logicalPath>: top - user="
          + user.getName() + ", path=" + logicalPath);
    }

    // If an absolute path is specified then we may be working on a temp file be
    // since it is abolute we are not going to try modifying it. The external
    // resolver will pick up any ACL checks that need to expand or change.
    if (logicalPath.isAbsolute()) {
      return logicalPath.asAbsolute();
    }

    // Temp files don't need to worry about project lock or version checks.
    if ((logicalPath.size() > 0) && logicalPath.getPart(0).equals(TEMP)) {
      return getRootPath().appendPart(user.getConsumer().getName()).concat(
          logicalPath);
    }

    // Except for metadata which is allowed to add
    if ((logicalPath.size() > 2) && logicalPath.getPart(2).equals(METADATA_FOLDER)) {
      return resolveForRead(fs, user, logicalPath);
    }

    String version = extractVersion(logicalPath);

    // Only the lock can be written to. Any explicit numbered version, or NONE, is refused.
    if ((version != null) && !version.equals(VERSION_LOCKED)) {
      // If we request a version other than LOCKED then fail the request.
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_VERSION_NOT_ALLOWED, logicalPath);
    }

    String projectName = getProjectName(fs, user, logicalPath);

    boolean locked = isProjectLocked(user, projectName);

    if (!locked) {
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_NOT_LOCKED_FOR_WRITE, projectName);
    }

    // project is locked so use it

    Path physicalPath = projectVersion2Physical(user, projectName,
        VERSION_LOCKED);

    Path metadataFile = physicalPath
        .appendPart(METADATA_FOLDER)
        .appendPart(METADATA_FILE);
    Properties props = loadPropertiesFile(fs, metadataFile);
    String username = props.getProperty("version.create.user");

    // Only the user recorded as the lock's creator may write into it. Anyone else gets
    // PROJECT_PATH_NOT_WRITEABLE.
    if ((username != null) && username.equals(user.getName())) {
      // User is allowed access to modify files

      // Append the path below the project name

      if (logicalPath.size() > 1) {
        physicalPath = physicalPath.concat(logicalPath.subPath(1));
      }

      // Final check that we haven't left our designated project area

      validateProjectPath(fs, physicalPath);

      ensureMetadataFolderExists(fs, physicalPath);

      if (log.isEnabled(Level.DEBUG)) {
        log.debug("ProjectFileManipulatorImpl.resolveForWrite<fs, user, logicalPath>: done - user="
            + user.getName() + ", path=" + logicalPath);
      }

      return physicalPath.asAbsolute();
    }

    throw new ProjectVersioningException(
        ApplicationCode.PROJECT_PATH_NOT_WRITEABLE, projectName, username,
        logicalPath);
  }

  public Path resolveForRead(FileSystemProvider fs, User user, Path logicalPath) {
    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.resolveForRead<fs, user, logicalPath>: top - user="
          + user.getName() + ", path=" + logicalPath);
    }
    // An absolute path is returned as given, without the containment check.
    if (logicalPath.isAbsolute()) {
      return logicalPath;
    }

    // Temp files don't need to worry about project lock or version checks.
    if ((logicalPath.size() > 0) && logicalPath.getPart(0).equals(TEMP)) {
      return getRootPath().appendPart(user.getConsumer().getName()).concat(
          logicalPath);
    }

    String projectName = getProjectName(fs, user, logicalPath);

    Path physicalPath = project2Physical(user, projectName);

    // Validate version is valid, exists and warn/throw if they don't match.
    int nextPos = 2;

    String versionPart = extractVersion(logicalPath);

    // If no version is specified then use the lock if this user holds it,
    // otherwise the latest version

    if (null == versionPart) {

      Path metadataPath = projectVersion2Physical(user, projectName,
          VERSION_LOCKED);

      Path metadataFile = metadataPath
          .appendPart(METADATA_FOLDER)
          .appendPart(METADATA_FILE);
      Properties props = loadPropertiesFile(fs, metadataFile);
      String username = props.getProperty("version.create.user");

      if ((username != null) && username.equals(user.getName())) {
        versionPart = VERSION_LOCK_FOLDER;
      }
      if (null == versionPart) {
        versionPart = findLatestVersion(user, projectName);
      }
      nextPos = 1;
    }

    if (versionPart.equals(VERSION_LOCKED)) {
      physicalPath = physicalPath.appendPart(VERSION_LOCK_FOLDER);
    } else if (!versionPart.equals(NO_VERSION)) {
      physicalPath = physicalPath.appendPart(versionPart);
    }

    if (!fs.exists(physicalPath)) {
      throw new ProjectVersioningException(
          ApplicationCode.PROJECT_VERSION_NOT_FOUND, projectName, versionPart);
    }

    if (logicalPath.size() > nextPos) {
      physicalPath = physicalPath.concat(logicalPath.subPath(nextPos));

      // If this is a metadata file or the physical path exists then use as is
      // else hunt in the .linkdata to see if there is an encoded file.
      if (!((logicalPath.size() > 2) && logicalPath.getPart(2).equals(
          METADATA_FOLDER)) && !fs.exists(physicalPath)) {

        // Check for potential link replacement, but not if in a metadata
        // folder.

        String linkFile = findLinkReference(fs, logicalPath.lastPart(),
            physicalPath.dropLast());
        // The real file is missing, so the sibling .aelink file is looked up. Example:
        // root/c/p/3/dir/a.txt becomes root/c/p/.linkdata/dir/a.txt.aeNNNNNNNNNNNNNN.
        if (linkFile != null) {
          physicalPath = physical2LinkData(physicalPath).dropLast().appendPart(
              linkFile);
        }
      }
      // The containment check runs after any link substitution, so the final target is validated.
      // It runs only when the logical path goes below the version folder.
      validateProjectPath(fs, physicalPath);

      ensureMetadataFolderExists(fs, physicalPath);
    }
    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.resolveForRead<fs, user, logicalPath>: done - user="
          + user.getName() + ", path=" + logicalPath);
    }
    return physicalPath.asAbsolute();
  }

  @Override
  public boolean projectExists(FileSystemProvider fs, User user,
      String projectName) {

    Path physicalPath = project2Physical(user, projectName);
    boolean exists = fs.exists(physicalPath);
    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.projectExists<fs, user, projectName>: Project folder for "
          + projectName + " exists = " + exists);
    }
    return exists;
  }

  /**
   * Determine the list of all project verions.
   */
  @Override
  public List<String> getProjectVersions(FileSystemProvider fs, User user,
      String projectName) {
    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.getProjectVersions<fs, user, projectName>: top - user="
          + user.getName() + ", project=" + projectName);
    }
    Path physicalPath = project2Physical(user, projectName);

    List<Path> versionFolders = fs.readFolder(physicalPath);

    ArrayList<String> result = new ArrayList<String>(versionFolders.size());

    for (Path path : versionFolders) {
      String possibleVersion = path.lastPart();

      // Special handling for LOCKED version folder being mapped to '.lock'
      // while keeping '.lock' off the list for unreserved versions.
      if (possibleVersion.equals(VERSION_LOCK_FOLDER)) {
        result.add(VERSION_LOCKED);
        continue;
      }

      if (!isReservedName(possibleVersion)) {
        String version = validateVersion(possibleVersion);
        if (version != null) {
          result.add(version);
        } else {
          CustomerLog.warn(new LocMsg(
              ApplicationCode.PROJECT_INVALID_VERSION_FOLDER,
              projectName, path));
        }
      }
    }

    // Sort with LOCKED first, then in descending version order
    Collections.sort(result, new Comparator<String>() {
      @Override
      public int compare(String object1, String object2) {
        if (object1.equals(VERSION_LOCKED)) {
          return -1;
        } else if (object2.equals(VERSION_LOCKED)) {
          return 1;
        } else {
          return -Integer.valueOf(object1).compareTo(Integer.valueOf(object2));
        }
      }
    });

    if (log.isEnabled(Level.DEBUG)) {
      log.debug("ProjectFileManipulatorImpl.getProjectVersions<fs, user, projectName>: done - user="
          + user.getName() + ", project=" + projectName);
    }
    return result;
  }

}
