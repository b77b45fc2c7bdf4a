package se.zenmelia.phantom.common;

/**
 * One string of a WriteCache, in its list from oldest to newest, with the cache index it was
 * given.
 */
class CacheNode {
  final String key;
  int index;
  CacheNode newer;
  CacheNode older;

  CacheNode(String key) {
    this.key = key;
  }
}
