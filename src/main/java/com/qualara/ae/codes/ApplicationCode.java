package com.qualara.ae.codes;

/**
 * The codes of the errors and messages reported by the application. Each
 * message takes the arguments of its callers as {0}, {1}...
 */
public enum ApplicationCode {

  UNKNOWN_ERROR("An unknown error occurred."),
  PROJECT_NOT_FOUND("Project {0} was not found."),
  PROJECT_VERSION_NOT_FOUND("Version {1} of project {0} was not found."),
  PROJECT_CANNOT_LOCK_PROJECT_VERSION(
      "Version {1} of project {0} cannot be locked: the project is locked or in use."),
  PROJECT_NOT_LOCKED("Project {0} is not locked."),
  PROJECT_NOT_LOCKED_FOR_WRITE("Project {0} must be locked before it is written."),
  PROJECT_PATH_NOT_WRITEABLE(
      "Path {2} cannot be written: project {0} is locked by {1}."),
  PROJECT_VERSION_NOT_ALLOWED(
      "Path {0} cannot be written: only the locked version can be changed."),
  PROJECT_CANNOT_DELETE("The project cannot be deleted."),
  PROJECT_CANNOT_DELETE_FILES("{1} files of project {0} could not be deleted."),
  PROJECT_RENAME_FAILED("Project {0} could not be renamed."),
  PROJECT_FILE_MOVE_ERROR("File {0} could not be moved."),
  PROJECT_INVALID_VERSION_FOLDER("Project {0} holds {1}, which is not a version."),
  FILESYSTEM_FOLDER_ALREADY_EXISTS("Folder {0} already exists."),
  FILESYSTEM_FILE_ALREADY_EXISTS("File {0} already exists."),
  FILESYSTEM_FOLDER_NOT_FOUND("Folder {0} was not found."),
  FILESYSTEM_OBJECT_NOT_FOUND("{0} was not found."),
  FILESYSTEM_INVALID_PATH("The path leaves its consumer, project and version.");

  private final String message;

  private ApplicationCode(String message) {
    this.message = message;
  }

  /**
   * @return The code that identifies this constant.
   */
  public String getCode() {
    return name();
  }

  /**
   * @return The message pattern, whose {0}, {1}... take the arguments.
   */
  public String getMessage() {
    return message;
  }

  /**
   * @return The constant with the given code.
   */
  public static ApplicationCode fromCode(String code) {
    return valueOf(code);
  }
}
