/*
 * Gives each string a small cache index. A HashMap finds the string's node, and a doubly linked
 * list orders the nodes from oldest to newest use. addString moves a known string to the newest
 * end. A new string gets the next free index until maxEntries is reached, after which the oldest
 * entry is evicted and its index is reused. A non-positive maxEntries leaves the map null, so
 * isCached and addString need a positive maxEntries.
 */
package se.zenmelia.phantom.common;

import java.util.HashMap;

public class WriteCache {
  private final HashMap<String, CacheNode> index;
  private final int maxEntries;
  private final int minStringLength;
  private final int maxStringLength;

  private CacheNode newest;
  private CacheNode oldest;

  public WriteCache(int maxEntries, int minStringLength, int maxStringLength) {
    // Clamps the minimum to 7..64 and the maximum to minimum+1..256; for example, arguments 3 and
    // 1000 give 7 and 256.
    minStringLength = Math.max(Math.min(minStringLength, 64), 7);
    maxStringLength = Math.max(Math.min(maxStringLength, 256), minStringLength + 1);

    int ne;
    if (maxEntries <= 0) {
      ne = 0;
      index = null;
    } else {
      // For example, 5 becomes 10 and 20000 becomes 8192.
      ne = Math.max(Math.min(maxEntries, 8192), 10);
      index = new HashMap<>(ne);
    }

    this.maxEntries = ne;
    this.minStringLength = minStringLength;
    this.maxStringLength = maxStringLength;
  }

  /**
   * totalLen is the encoded byte count and strLen is the character count. With a minimum of 7, a
   * 5-character two-byte string (10 bytes) qualifies.
   */
  boolean isCandidate(int strLen, int totalLen) {
    return totalLen >= minStringLength && strLen <= maxStringLength;
  }

  boolean isCached(String str) {
    return (index.get(str) != null);
  }

  int addString(String str) {
    CacheNode node = index.get(str);
    if (node != null) {
      if (oldest == node) {
        CacheNode o = node.newer;
        if (o != null) {
          oldest = o;
          o.older = null;
        }
      } else if (node != newest) {
        // unlink the node from the middle of the list
        CacheNode n = node.newer;
        CacheNode o = node.older;
        if (n != null) {
          n.older = o;
        }
        if (o != null) {
          o.newer = n;
        }
      }
    } else {
      node = new CacheNode(str);
      if (oldest == null) {
        oldest = node;
      } else {
        int i = index.size();
        if (i >= maxEntries) {
          // evict the oldest entry and reuse its cache index
          if (index.remove(oldest.key) == null) {
            throw new InternalError("Old?");
          }
          // Reusing the evicted index keeps every index below maxEntries.
          node.index = oldest.index;
          oldest = oldest.newer;
          oldest.older = null;
        } else {
          node.index = i;
        }
      }
      index.put(str, node);
    }
    if (newest != node) {
      if (newest != null) {
        newest.newer = node;
      }
      node.older = newest;
      newest = node;
    }
    node.newer = null;
    return node.index;
  }
}
