/**
 * Measures time between calls to sample, storing seconds since the previous call in a five-slot
 * ring. Once more than five calls have occurred, it returns the mean of the ring; until then it
 * returns 0.0001. It also counts calls per whole-second window for getFrameRate and counts total
 * calls since reset for getAverageFrameRate.
 */
public class U_Timer {
    private final int npoints = 5;
    private long tstart, t0, tr0;
    private int dframe, tframe;
    private float rate, delta;
    private float[] dpoints = new float[npoints];
    private boolean first;

    public U_Timer() {
        reset();
    }

    public final void reset() {
        dframe = 0;
        tframe = 0;
        delta = 0f;
        first = true;
        // Starts the clock here, so the constructor's call already counts as the first sample.
        sample();
    }

    public final float getAge() {
        return (System.currentTimeMillis() - tstart) / 1000f;
    }

    public final float getFrameRate() {
        return rate;
    }

    public final int getAverageFrameRate() {
        return (int) (tframe / getAge());
    }

    public final float getDelta() {
        return delta;
    }

    public final float sample() {
        long t = System.currentTimeMillis();

        if (first) {
            first = false;
            tr0 = t;
            t0 = t;
            tstart = t;
        }

        dframe++;
        tframe++;

        if (t - tr0 > 1000) {
            long f = (t - tr0) / 1000l;
            // Both operands are whole numbers, so 45 calls over 1.2 s gives f=1 and a rate of 45.
            rate = dframe / f;
            dframe = 0;
            tr0 = t;
        }

        float d = (t - t0) / 1000f;
        // tframe is incremented first, so the very first sample lands in slot 1 and slots are
        // reused every five calls.
        dpoints[tframe % dpoints.length] = d;

        if (tframe > dpoints.length) {
            delta = 0f;

            for (int i = 0; i < dpoints.length; i++) {
                delta += dpoints[i];
            }

            delta = delta / dpoints.length;
        }

        t0 = t;
        // Keeps the result nonzero, so the return during the first five calls is 0.0001.
        if (delta == 0) delta = 0.0001f;

        return delta;
    }
}
