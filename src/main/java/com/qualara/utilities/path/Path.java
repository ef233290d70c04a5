package com.qualara.utilities.path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An immutable path made of parts separated by '/', either relative or
 * absolute. Every operation returns a new Path.
 */
public class Path {

  private static final String SEPARATOR = "/";

  private final List<String> parts;

  private final boolean absolute;

  /**
   * Create an empty relative path.
   */
  public Path() {
    this(Collections.<String> emptyList(), false);
  }

  /**
   * Create a path from its string form. Empty segments are skipped and the
   * path is absolute when the string starts with '/'.
   */
  public Path(String path) {
    this(split(path), path.startsWith(SEPARATOR));
  }

  private Path(List<String> parts, boolean absolute) {
    this.parts = Collections.unmodifiableList(parts);
    this.absolute = absolute;
  }

  private static List<String> split(String path) {
    List<String> result = new ArrayList<String>();
    for (String part : path.split(SEPARATOR)) {
      if (!part.isEmpty()) {
        result.add(part);
      }
    }
    return result;
  }

  /**
   * @return The number of parts.
   */
  public int size() {
    return parts.size();
  }

  /**
   * @return The part at the given index.
   */
  public String getPart(int index) {
    return parts.get(index);
  }

  /**
   * @return The last part.
   */
  public String lastPart() {
    return parts.get(parts.size() - 1);
  }

  /**
   * @return This path with the given part added at its end, even when empty.
   */
  public Path appendPart(String part) {
    List<String> result = new ArrayList<String>(parts);
    result.add(part);
    return new Path(result, absolute);
  }

  /**
   * @return This path with the parts of the other path added at its end.
   */
  public Path concat(Path other) {
    List<String> result = new ArrayList<String>(parts);
    result.addAll(other.parts);
    return new Path(result, absolute);
  }

  /**
   * @return The parts from {@code start} to the end; relative unless it starts
   *         at 0.
   */
  public Path subPath(int start) {
    return subPath(start, parts.size());
  }

  /**
   * @return The parts from {@code start} up to {@code end} (exclusive);
   *         relative unless it starts at 0.
   */
  public Path subPath(int start, int end) {
    return new Path(new ArrayList<String>(parts.subList(start, end)),
        absolute && (start == 0));
  }

  /**
   * @return This path without its first part, as a relative path.
   */
  public Path dropFirst() {
    return subPath(1);
  }

  /**
   * @return This path without its last part.
   */
  public Path dropLast() {
    return subPath(0, parts.size() - 1);
  }

  /**
   * @return This path without the part at the given index.
   */
  public Path drop(int index) {
    List<String> result = new ArrayList<String>(parts);
    result.remove(index);
    return new Path(result, absolute);
  }

  /**
   * @return This path with the part at the given index replaced.
   */
  public Path setPart(int index, String part) {
    List<String> result = new ArrayList<String>(parts);
    result.set(index, part);
    return new Path(result, absolute);
  }

  /**
   * @return The index of the first part equal to the given one, or -1.
   */
  public int findFirstPart(String part) {
    return parts.indexOf(part);
  }

  /**
   * @return True when both are absolute or both relative, and the parts of
   *         this path begin with all the parts of the other.
   */
  public boolean startsWith(Path other) {
    return (absolute == other.absolute) && (parts.size() >= other.size())
        && parts.subList(0, other.size()).equals(other.parts);
  }

  /**
   * @return True when the path starts at the root.
   */
  public boolean isAbsolute() {
    return absolute;
  }

  /**
   * @return This path as an absolute path.
   */
  public Path asAbsolute() {
    return new Path(parts, true);
  }

  /**
   * @return The parts joined by '/', with a leading '/' when absolute.
   */
  public String asString() {
    return (absolute ? SEPARATOR : "") + String.join(SEPARATOR, parts);
  }

  @Override
  public String toString() {
    return asString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Path)) {
      return false;
    }
    Path other = (Path) obj;
    return (absolute == other.absolute) && parts.equals(other.parts);
  }

  @Override
  public int hashCode() {
    return Objects.hash(absolute, parts);
  }
}
