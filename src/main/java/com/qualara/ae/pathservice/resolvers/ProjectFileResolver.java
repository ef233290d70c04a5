package com.qualara.ae.pathservice.resolvers;

/**
 * The path service's view of project files.
 */
public interface ProjectFileResolver {

  /**
   * The kinds of physical paths.
   */
  enum PathType {
    /** A path outside the projects. */
    ABSOLUTE,
    /** A path inside a project. */
    PROJECT,
    /** A temporary path, such as an execution folder. */
    TEMP,
    /** A path of a data source. */
    DATASOURCE
  }
}
