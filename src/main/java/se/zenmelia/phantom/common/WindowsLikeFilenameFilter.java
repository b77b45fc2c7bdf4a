package se.zenmelia.phantom.common;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A filename wildcard filter that mimics the behavior of the Windows implementation by allowing '*'
 * and '?' as wildcards and '^' as escape character.
 */
public class WindowsLikeFilenameFilter implements FilenameFilter {
  private String filter;
  private boolean caseSensitive;

  /**
   * Construct a filename filter with a case-sensitive filter.
   *
   * @see java.io.File#list(FilenameFilter)
   */
  public WindowsLikeFilenameFilter(String filter) {
    this(filter, true);
  }
  /**
   * Construct a filename filter with a filter and case-sensitivity.
   *
   * @see java.io.File#list(FilenameFilter)
   */
  public WindowsLikeFilenameFilter(String filter, boolean caseSensitive) {
    this.filter = filter;
    this.caseSensitive = caseSensitive;
  }
  /** Set the filter to apply in {@link #accept}. */
  public void setFilter(String filter) {
    this.filter = filter;
  }
  /** Get the filter to apply in {@link #accept}. */
  public String getFilter() {
    return filter;
  }
  /** Set if the filter will be case-sensitive in {@link #accept}. */
  public void setCaseSensitivity(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }
  /** Get if the filter is case-sensitive in {@link #accept}. */
  public boolean getCaseSensitivity() {
    return caseSensitive;
  }
  /**
   * Implements the FilenameFilter's accept method to perform wildcard filtering.
   *
   * @see java.io.FilenameFilter
   */
  @Override
  public boolean accept(File dir, String name) {
    return isMatching(name, filter, caseSensitive);
  }
  /**
   * Checks if the filter matches the filename. This is a case-sensitive operation. This is a
   * convenience method for the {@link #isMatching(String, String, boolean)} method.
   */
  public static boolean isMatching(String filename, String filter) {
    return isMatching(filename, filter, true);
  }

  /**
   * Checks if the filter matches the filename, optionally ignoring case. A null filter matches
   * everything.
   */
  public static boolean isMatching(String filename, String filter, boolean caseSensitive) {
    // null filter matches everything
    if (filter == null) {
      return true;
    }
    // All files match "*.*"
    if (filter.equals("*.*")) {
      // "*.*" is treated as all files, including names without a dot, which the literal pattern
      // would reject.
      filter = "*";
    }
    return matchPattern(filename, 0, filter, 0, caseSensitive);
  }
  /**
   * Implements the wildcard matching mechanisms. The '*' wildcard matches any number of characters.
   * The '?' wildcard matches a single character. The '^' escape character escapes the next
   * character, including '*', '?', and '^'.
   *
   * @param filename the filename string to test the filter against.
   * @param fileOffset the offset to start checking in 'filename'.
   * @param filter the filter to test against. The wildcard characters are '*' and '?'.
   * @param wildOffset the offset to start checking in 'filter'.
   * @param caseSensitive if the matching should be case-sensitive or not.
   */
  private static boolean matchPattern(
      String filename, int fileOffset, String filter, int wildOffset, boolean caseSensitive) {
    if (!caseSensitive) {
      // Both strings are uppercased, so case-insensitive matching compares the uppercase forms.
      // Recursive calls receive the converted strings.
      filename = filename.toUpperCase();
      filter = filter.toUpperCase();
    }
    int wildLen = filter.length();
    int fileLen = filename.length();
    boolean escaped = false;
    for (int i = wildOffset; i < wildLen; i++) {
      char c = filter.charAt(i);
      // If this character is escaped it matches one on one
      if (escaped) {
        // Falls through to the literal compare below, so an escaped '*', '?' or '^' matches only
        // itself.
        escaped = false;
      } else if (c == '^') {
        // If the escape character is last then it matches nothing
        if (i == wildLen - 1) {
          return false;
        }
        escaped = true;
        continue;
      } else if (c == '?') {
        // If we are out of characters we are not matching
        if (fileOffset == fileLen) {
          return false;
        }
        // Else we match one character
        fileOffset++;
        continue;
      } else if (c == '*') {
        // Steps past the '*', so i now indexes the rest of the pattern.
        ++i;
        // If the wildcard is last we match anything that's left
        if (i == wildLen) {
          return true;
        }
        // For each remaining character check if the rest of the string works
        // NOTE: This blows up exponentially when the wildcard matches more
        // characters than it should.
        for (; fileOffset <= fileLen; fileOffset++) {
          if (matchPattern(filename, fileOffset, filter, i, caseSensitive)) {
            return true;
          }
        }
        return false;
      }
      // Try to match one character
      if (fileOffset == fileLen || c != filename.charAt(fileOffset)) {
        return false;
      }
      fileOffset++;
    }
    // Only return true if we matched all characters.
    return (fileOffset == fileLen);
  }
}
