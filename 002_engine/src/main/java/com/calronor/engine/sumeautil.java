/*
 * Sorts an int key array in place with a three-way quicksort, repeating every swap in a parallel
 * id array so each id stays with its key. sortFB is the entry point. sort partitions around a
 * pivot chosen with med3, moves blocks with vecswap, and recurses. splitMesh does no work.
 */
package com.calronor.engine;

public class sumeautil {

    // Sorts the first len entries of fb ascending, permuting id alongside.
    public static void sortFB(int fb[], int id[], int len) {
        if (len > 0) {
            sort(fb, id, 0, len);
        }
    }

    /**
     * Sorts fb[off..off+len) recursively. Entries equal to the pivot end up in the middle and are
     * never recursed into, so a run of duplicates costs a single pass.
     */
    private static void sort(int fb[], int id[], int off, int len) {
        // Short ranges use insertion sort, moving each entry left while its left neighbour is
        // larger.
        if (len < 7) {
            for (int i = off; i < len + off; i++) {
                for (int j = i; j > off && (fb[j - 1] > fb[j]); j--) {
                    int k = fb[j];
                    fb[j] = fb[j - 1];
                    fb[j - 1] = k;
                    k = id[j];
                    id[j] = id[j - 1];
                    id[j - 1] = k;
                }
            }
            return;
        }

        int m = off + (len >> 1);
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            // Above 40 entries the pivot is the median of three medians of evenly spaced samples.
            // With len 50, s is 6, so the samples are off, off+6, off+12; off+19, off+25, off+31;
            // and off+37, off+43, off+49.
            if (len > 40) {
                int s = len >> 3;
                l = med3(fb, l, l + s, l + 2 * s);
                m = med3(fb, m - s, m, m + s);
                n = med3(fb, n - 2 * s, n - s, n);
            }
            m = med3(fb, l, m, n);
        }

        int v = fb[m];
        int a = off;
        int b = a;
        int c = off + len - 1;
        int d = c;
        // Invariant: [off,a) and (d,end] hold keys equal to v, [a,b) holds keys less than v, and
        // (c,d] holds keys greater than v. b and c move inward until they cross.
        while (true) {
            while (b <= c && fb[b] <= v) {
                if (fb[b] == v) {
                    int k = fb[b];
                    fb[b] = fb[a];
                    fb[a] = k;
                    k = id[b];
                    id[b] = id[a];
                    id[a++] = k;
                }
                b++;
            }
            while (c >= b && fb[c] >= v) {
                if (fb[c] == v) {
                    int k = fb[c];
                    fb[c] = fb[d];
                    fb[d] = k;
                    k = id[c];
                    id[c] = id[d];
                    id[d--] = k;
                }
                c--;
            }

            if (b > c) {
                break;
            }


            int k = fb[b];
            fb[b] = fb[c];
            fb[c] = k;
            k = id[b];
            id[b++] = id[c];
            id[c--] = k;
        }

        int s;
        int n = off + len;
        // Moves the equal blocks from both ends into the middle, swapping only as many entries as
        // the shorter neighbouring block needs.
        s = min(a - off, b - a);
        vecswap(fb, id, off, b - s, s);
        s = min(d - c, n - d - 1);
        vecswap(fb, id, b, n - s, s);

        // The less-than part now spans b-a entries from off, and the greater-than part spans d-c
        // entries ending at n. Parts of one entry are already in place.
        if ((s = b - a) > 1) {
            sort(fb, id, off, s);
        }

        if ((s = d - c) > 1) {
            sort(fb, id, n - s, s);
        }
    }

    private static int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    private static void vecswap(int fb[], int id[], int a, int b, int n) {
        for (int i = 0, k; i < n; i++, a++, b++) {
            k = fb[a];
            fb[a] = fb[b];
            fb[b] = k;
            k = id[a];
            id[a] = id[b];
            id[b] = k;
        }
    }

    private static int med3(int fb[], int a, int b, int c) {
        return (fb[a] < fb[b]
                ? (fb[b] < fb[c] ? b : fb[a] < fb[c] ? c : a)
                : (fb[b] > fb[c] ? b : fb[a] > fb[c] ? c : a));
    }

    // Not implemented; always returns null.
    protected sumeaobject[] splitMesh(sumeamesh mesh, int N, int triCnt, int newVerCnt, int newFaceCnt) {
        return null;
    }
}
