package com.qualara.ae.filesystem;

import com.qualara.ae.codes.ApplicationCode;
import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.ae.security.User;
import com.qualara.utilities.path.Path;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * File operations on the local disk. Physical paths are absolute paths of the
 * local file system. The local disk has no per-user rights, so every instance
 * asked for is this provider.
 */
public class FileSystemProvider {

  /**
   * @return The provider working with the rights of the user.
   */
  public FileSystemProvider getInstance(User user) {
    // The local disk has no per-user rights, so every variant hands back this same provider.
    return this;
  }

  /**
   * @return The provider working with the rights of the system.
   */
  public FileSystemProvider getInstance() {
    return this;
  }

  /**
   * @return The provider working with privileges.
   */
  public FileSystemProvider getPriviledgedInstance() {
    return this;
  }

  private static java.nio.file.Path toFile(Path path) {
    return Paths.get(path.asString());
  }

  /**
   * Create a folder.
   * 
   * @param recursive
   *          True to create missing parents too and accept an existing folder.
   */
  public void createFolder(Path path, boolean recursive) {
    try {
      if (recursive) {
        Files.createDirectories(toFile(path));
      } else {
        // Without recursive, an existing folder or a missing parent throws and becomes
        // UNKNOWN_ERROR.
        Files.createDirectory(toFile(path));
      }
    } catch (IOException e) {
      throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
    }
  }

  /**
   * Set the POSIX permissions of the path.
   * 
   * @param mode
   *          The permission bits, 511 (0777) for all.
   */
  public void setPermission(Path path, short mode) {
    Set<PosixFilePermission> permissions = EnumSet
        .noneOf(PosixFilePermission.class);
    PosixFilePermission[] all = PosixFilePermission.values();
    for (int i = 0; i < all.length; i++) {
      // Bit i counts down from the top of the nine values, so OWNER_READ takes bit 8 (0400) and
      // OTHERS_EXECUTE takes bit 0. For example, 493 (0755) gives rwx to the owner and r-x to
      // group and others. Bits above 0777 are ignored.
      if ((mode & (1 << (all.length - 1 - i))) != 0) {
        permissions.add(all[i]);
      }
    }
    try {
      Files.setPosixFilePermissions(toFile(path), permissions);
    } catch (IOException e) {
      throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
    }
  }

  /**
   * @return True when the path exists.
   */
  public boolean exists(Path path) {
    return Files.exists(toFile(path));
  }

  /**
   * @return The names of the entries of the folder, sorted, each as a relative
   *         one-part path.
   */
  public List<Path> readFolder(Path path) {
    List<Path> result = new ArrayList<Path>();
    try (Stream<java.nio.file.Path> entries = Files.list(toFile(path))) {
      // Only the last name part is kept, and sorting is by string, so "10" comes before "2".
      entries.map(entry -> entry.getFileName().toString()).sorted()
          .forEach(name -> result.add(new Path(name)));
    } catch (NoSuchFileException | NotDirectoryException e) {
      throw new FileSystemException(
          ApplicationCode.FILESYSTEM_FOLDER_NOT_FOUND, path);
    } catch (IOException e) {
      throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
    }
    return result;
  }

  /**
   * Delete a file or a whole folder tree.
   * 
   * @return The paths that could not be deleted.
   */
  public List<Path> delete(Path path) {
    // Files.exists follows links, so a dangling link at the top is reported as not found.
    if (!exists(path)) {
      throw new FileSystemException(
          ApplicationCode.FILESYSTEM_OBJECT_NOT_FOUND, path);
    }
    List<Path> notDeleted = new ArrayList<Path>();
    delete(toFile(path), notDeleted);
    return notDeleted;
  }

  private void delete(java.nio.file.Path file, List<Path> notDeleted) {
    try {
      // NOFOLLOW_LINKS makes a link to a folder get deleted as a link, so the tree it points to is
      // never entered.
      if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) {
        try (Stream<java.nio.file.Path> entries = Files.list(file)) {
          entries.forEach(entry -> delete(entry, notDeleted));
        }
      }
      // A child that failed leaves its folder non-empty, so that folder fails here too and both
      // end up in the list.
      Files.delete(file);
    } catch (IOException e) {
      // Failures are collected, not thrown, so one entry that can't be removed doesn't stop the
      // rest of the tree.
      notDeleted.add(new Path(file.toString()));
    }
  }

  /**
   * Move a file or folder.
   * 
   * @param overwrite
   *          True to replace an existing target.
   * @return True once moved, false when the move failed.
   * @throws FileSystemException
   *           FILESYSTEM_FOLDER_ALREADY_EXISTS or
   *           FILESYSTEM_FILE_ALREADY_EXISTS when the target exists and is not
   *           to be overwritten.
   */
  public boolean move(Path from, Path to, boolean overwrite) {
    java.nio.file.Path target = toFile(to);
    if (!overwrite && Files.exists(target)) {
      throw new FileSystemException(Files.isDirectory(target)
          ? ApplicationCode.FILESYSTEM_FOLDER_ALREADY_EXISTS
          : ApplicationCode.FILESYSTEM_FILE_ALREADY_EXISTS, to);
    }
    try {
      if (overwrite) {
        // REPLACE_EXISTING still cannot replace a non-empty folder; that IOException turns into
        // false.
        Files.move(toFile(from), target, StandardCopyOption.REPLACE_EXISTING);
      } else {
        Files.move(toFile(from), target);
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Rename a file or folder within its folder.
   * 
   * @param atomic
   *          True to rename in one atomic step.
   * @return False, renaming nothing, when the path is missing, the new name
   *         is taken or the rename failed.
   */
  public boolean rename(Path path, String newName, boolean atomic) {
    java.nio.file.Path source = toFile(path);
    // resolveSibling keeps the parent folder, so newName is taken as a name inside the same
    // folder.
    java.nio.file.Path target = source.resolveSibling(newName);
    if (!Files.exists(source) || Files.exists(target)) {
      return false;
    }
    try {
      if (atomic) {
        // Where the file system can't move atomically, the move throws and false is returned;
        // there is no fallback to a plain move.
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
      } else {
        Files.move(source, target);
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * @return A stream of the file's content.
   */
  public InputStream readFile(Path path) {
    try {
      return Files.newInputStream(toFile(path));
    } catch (NoSuchFileException e) {
      throw new FileSystemException(
          ApplicationCode.FILESYSTEM_OBJECT_NOT_FOUND, path);
    } catch (IOException e) {
      throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
    }
  }

  /**
   * @param overwrite
   *          True to replace an existing file.
   * @return A stream that writes the file.
   */
  public OutputStream createFile(Path path, boolean overwrite) {
    if (!overwrite && exists(path)) {
      throw new FileSystemException(
          ApplicationCode.FILESYSTEM_FILE_ALREADY_EXISTS, path);
    }
    try {
      // The default options create or truncate, so with overwrite an existing file is emptied
      // first. The caller must close the stream.
      return Files.newOutputStream(toFile(path));
    } catch (IOException e) {
      throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
    }
  }

  /**
   * Write the bytes of the stream to the file.
   * 
   * @param overwrite
   *          True to replace an existing file.
   */
  public void createFile(InputStream content, Path path, boolean overwrite) {
    // Only the output is closed here; the input stays open for the caller.
    try (OutputStream output = createFile(path, overwrite)) {
      content.transferTo(output);
    } catch (IOException e) {
      throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
    }
  }

  /**
   * @return What the file system tells of the path, which need not exist.
   */
  public FileMetaData getMetaData(Path path) {
    try {
      // A missing path gives false for folder; getCanonicalPath resolves ".." and links wherever
      // they exist.
      return new FileMetaData(Files.isDirectory(toFile(path)), new Path(
          new File(path.asString()).getCanonicalPath()));
    } catch (IOException e) {
      throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
    }
  }
}
