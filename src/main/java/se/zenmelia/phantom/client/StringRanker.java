/*
 * Ranks a list of strings by the shared locale collator and keeps the result in both directions:
 * rankings maps each string's index to its rank, and order maps each rank back to an index.
 * sortedOrder must run before getRank or getElementAt, which read those arrays.
 */
package se.zenmelia.phantom.client;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Vector;

import se.zenmelia.phantom.common.LocaleInfo;

class StringRanker
  { private int[] rankings;
    private int[] order;
    private Collator cmp=LocaleInfo.collator;
    
    /**
     * Returns rankings, not a list of indices. Sort mode 1 (descendingRanks) gives rank 0 to the
     * smallest key, and any other mode gives rank 0 to the largest. For "b", "a", "c" the result
     * is {1, 0, 2} with mode 1 and {1, 2, 0} with mode 0.
     */
    int[] sortedOrder(Vector<String> strings,int sortMode)
      { CollationKey[] keys=new CollationKey[strings.size()];
        for (int i=0;i<keys.length;i++)
          { String string=strings.elementAt(i);
            keys[i]=cmp.getCollationKey(string);
          }

        int[] ordering=null;
        if (sortMode==1)
          { ordering=descendingRanks(keys);
          }
        else
          { ordering=ascendingRanks(keys);
          }
        return ordering;
      }
    
    private int[] ascendingRanks(CollationKey[] keys)
      { int n=keys.length;
        rankings=new int[n];
        order=new int[n];
        for (int i=0;i<n;i++) rankings[i]=0;
        // Each rank counts the keys that sort after keys[i], plus equal keys at earlier indices,
        // so tied strings keep their list order and each rank from 0 to n-1 is used exactly once.
        // The cost grows with the square of the list size.
        for (int i=0;i<n;i++)
          { int rank=0;
            for (int j=0;j<n;j++)
              { if (keys[i].compareTo(keys[j])<0) rank++;
                else if (keys[i].compareTo(keys[j])==0 && j<i) rank++;
              }
            rankings[i]=rank;
            order[rank]=i;
          }
        return rankings;
      }

    /**
     * Counts the keys that sort before keys[i], plus equal keys at later indices, so tied strings
     * take ranks in reverse list order.
     */
    private int[] descendingRanks(CollationKey[] keys)
      { int n=keys.length;
        rankings=new int[n];
        order=new int[n];
        for (int i=0;i<n;i++) rankings[i]=0;
        for (int i=0;i<n;i++)
          { int rank=0;
            for (int j=0;j<n;j++)
              { if (keys[i].compareTo(keys[j])>0) rank++;
                else if (keys[i].compareTo(keys[j])==0 && j>i) rank++;
              }
            rankings[i]=rank;
            order[rank]=i;
          }
        return rankings;
      }

    /**
     * Finds the rank by searching order for index, and returns -1 for an index outside the list.
     */
    int getRank(int index)
      { if (index<0 || index>=order.length) return -1;
        for (int i=0;i<order.length;i++)
          { if (order[i]==index) return i;
          }
        return -1;
      }

    /**
     * Returns the index that holds rank, or -1 when rank lies outside 0 to n-1.
     */
    int getElementAt(int rank)
      { if (rank<0 || rank>=rankings.length) return -1;
        for (int i=0;i<order.length;i++)
          { if (rankings[i]==rank) return i;
          }
        return -1;
      }

  }


/*
vim:ts=4:sw=4:et
*/
