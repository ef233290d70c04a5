package com.qualara.ae.projectversioning;

import com.qualara.ae.pathservice.resolvers.ProjectFileResolver.PathType;
import com.qualara.ae.security.User;
import com.qualara.utilities.path.Path;

import java.util.Map;

/**
 * Resolves logical project paths, such as {@code project/.version.2/a.txt}, to
 * physical ones.
 */
public interface ProjectFileResolver {

  /**
   * @return The kind of the physical path.
   */
  PathType getPathType(User user, Path physicalPath);

  /**
   * @return True when the logical path is a folder.
   */
  boolean isDir(User user, Path logicalPath);

  /**
   * @return True when the logical path resolves into the link data.
   */
  boolean isLink(User user, Path logicalPath);

  /**
   * @return True when the logical path is in a metadata folder.
   */
  boolean isMetadataPath(User user, Path logicalPath);

  /**
   * @return True when the link data may hold files for the logical path.
   */
  boolean hasPotentialLinks(User user, Path logicalPath);

  /**
   * @return The physical path to read the logical path from.
   */
  Path resolveForRead(User user, Path logicalPath);

  /**
   * @return The physical path to write the logical path to.
   */
  Path resolveForWrite(User user, Path logicalPath);

  /**
   * @return The physical path to delete for the logical path.
   */
  Path resolveForDelete(User user, Path logicalPath);

  /**
   * @return The names in the logical folder, each with its physical path.
   */
  Map<String, Path> resolveFolderContent(User user, Path logicalPath);
}
