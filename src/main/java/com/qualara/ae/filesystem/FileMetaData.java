package com.qualara.ae.filesystem;

import com.qualara.utilities.path.Path;

/**
 * What the file system tells of a path.
 */
public class FileMetaData {

  private final boolean dir;

  private final Path canonicalPath;

  /**
   * @param dir
   *          Whether the path is a folder.
   * @param canonicalPath
   *          The path with links and relative parts resolved.
   */
  public FileMetaData(boolean dir, Path canonicalPath) {
    this.dir = dir;
    this.canonicalPath = canonicalPath;
  }

  /**
   * @return True when the path is a folder.
   */
  public boolean isDir() {
    return dir;
  }

  /**
   * @return The path with links and relative parts resolved.
   */
  public Path getCanonicalPath() {
    return canonicalPath;
  }
}
