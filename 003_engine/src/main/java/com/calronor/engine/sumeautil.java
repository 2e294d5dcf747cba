/*
 * Sorts an int key array ascending and applies every key swap to a parallel value array, so each
 * value stays with its key. sortRange is a recursive three-way quicksort: short ranges use
 * insertion sort, longer ones choose a pivot by median-of-three, and keys equal to the pivot are
 * parked at both ends while partitioning. Those keys are then swapped into the middle, so only the
 * strictly smaller and larger parts recurse.
 */
package com.calronor.engine;

/*
 *  Sorts a key array together with a parallel value array
 */
  
  public class sumeautil {
    
    /**
     * Sorts only the first len entries; len of zero or less does nothing. Example: keys {5,2,9}
     * with values {50,20,90} become {2,5,9} and {20,50,90}.
     */
    public static void sortFB(int[] key, int[] value, int len) {
          if (len > 0){
            sortRange(key, value, 0, len);
          }
    }
    
    private static void sortRange(int[] key, int[] value, int off, int len) {
        int m = off + (len >> 1);
        // Ranges shorter than 7 are finished by insertion sort over off to off+len-1.
        if (len < 7) {
            for (int i=off; i<len+off; i++) {
                for (int j=i; j>off && ((key[j-1]) > (key[j])); j--) {
                    int tmp = key[j];
                    key[j] = key[j-1];
                    key[j-1]  = tmp;
                    tmp = value[j];
                    value[j] = value[j-1];
                    value[j-1] = tmp;
                }
            }
            return;
        }
        // A length of exactly 7 keeps the middle element as pivot; above 7 the pivot is the median
        // of first, middle and last, and above 40 each of those three is itself a median of
        // samples s = len/8 apart, e.g. 48 entries sample every 6.
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) {
                int s = len >> 3;
                l = medianOf3(key, l, l + s, l + (s + s));
                m = medianOf3(key, m - s,  m, m + s);
                n = medianOf3(key, n - (s + s), n - s, n);
            }
            m = medianOf3(key, l, m, n);
        }
        int v = key[m];
        int a = off, b = a, c = off + len - 1, d = c;
        // Invariant: keys equal to v sit in [off,a) and (d,off+len-1], smaller keys in [a,b),
        // larger keys in (c,d]; the loop ends once b passes c.
        while(true) {
            while (b <= c && (key[b]) <= (v)) {
                if ((key[b]) == (v)) {
                    int tmp = key[b];
                    key[b] = key[a];
                    key[a] = tmp;
                    tmp = value[b];
                    value[b] = value[a];
                    value[a++] = tmp;
                }
                b++;
            }
            while (c >= b && (key[c]) >= (v)) {
                if ((key[c]) == (v)) {
                    int tmp = key[c];
                    key[c] = key[d];
                    key[d] = tmp;
                    tmp = value[c];
                    value[c] = value[d];
                    value[d--] = tmp;
                }
                c--;
            }
            if (b > c){
              break;
            }
            int tmp = key[b];
            key[b] = key[c];
            key[c] = tmp;
            tmp = value[b];
            value[b++] = value[c];
            value[c--] = tmp;
        }
        int s, t=off + len;
        // Each min picks the shorter of an equal block and its neighbouring block, which is all
        // swapRange needs to exchange them and bring the equal keys to the middle.
        s = min(a - off, b - a  ); swapRange(key, value, off, b-s, s);
        s = min(d - c,   t - d-1); swapRange(key, value, b,   t-s, s);
        // b-a counts keys below the pivot, now at the front; d-c counts keys above it, now at the
        // back.
        if ((s = b - a) > 1)
            sortRange(key, value, off, s);
        if ((s = d - c) > 1)
            sortRange(key, value, t - s, s);
    }
    
    private static int min(int a, int b) {
        if(a<b)
          return a;
        else
          return b;
    }
    
    /**
     * Swaps n entries starting at a with n entries starting at b, in both arrays at once.
     */
    private static void swapRange(int[] arr, int[] varr, int a, int b, int n) {
        for (int i=0; i<n; i++, a++, b++) {
            int t = arr[a];
            arr[a] = arr[b];
            arr[b] = t;
            t = varr[a];
            varr[a] = varr[b];
            varr[b] = t;
        }
    }
    
    /**
     * Returns the index, not the value, of the middle of three keys. Ties resolve by comparison
     * order, e.g. keys 4, 4, 1 return b.
     */
    private static int medianOf3(int[] x, int a, int b, int c) {
        if ((x[a]) < (x[b])) {
           if ((x[b]) < (x[c])){
               return b;
           } else if ((x[a]) < (x[c])){
              return c;
           } else {
              return a;
           }
        } else {
           if ((x[b]) > (x[c])){
               return b;
            } else if ((x[a]) > (x[c])){
               return c;
            } else {
               return a;
            }
        }
    }  
    
    protected sumeaobject[] splitMesh(sumeamesh m, int inverted, int splitSurf, int splitSmth, int smoothangle) {
      return null;

    }
    
    
}
