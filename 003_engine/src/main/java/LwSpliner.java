/**
 * Interpolates a Motion's channel values at a fractional frame, using Hermite curves with
 * tension/continuity/bias tangents, or a straight line when the key ending the segment is flagged
 * linear. calcStep finds the segment around the frame, normalises the position within it to 0..1,
 * takes weights from basis, and builds each channel's tangents from the neighbouring keys.
 */
public class LwSpliner {

	public LwSpliner() {
	}

	// Hermite basis weights for the normalised position d in the segment
	private float[] basis(float d) {
		// Worked case d=0.5: f=0.25, f1=0.125, f2=0.5, giving weights 0.5, 0.5, 0.125, -0.125, so
		// both keys pull equally while the start tangent adds and the end tangent subtracts.
		float f = d * d;
		float f1 = f * d;
		float f2 = 3f * f - f1 - f1;

		float[] b = new float[4];

		b[0] = 1 - f2;
		b[1] = f2;
		b[2] = f1 - f - f + d;
		b[3] = f1 - f;



		return b;
	}

	public float[] calcStep(Motion motion, float currentFrame, int channels) {

		float[] v = new float[channels];

		// A single key yields its values unchanged for every frame.
		if (motion.keys == 1) {
			for (int i = 0; i < channels; i++) {
				v[i] = motion.keylist[0].cv[i];
			}

			return v;
		}


		int stepFrom = 0;
		KeyFrame ks2 = motion.keylist[1];
		// Walks forward until ks2.step is at or past the frame. With keys at 0, 10, 20 and frame
		// 15, this stops with ks1 at 10 and ks2 at 20, so f becomes 0.5. The frame must not exceed
		// the last key's step.
		while (currentFrame > ks2.step) {
			stepFrom++;
			ks2 = motion.keylist[stepFrom + 1];
		}

		KeyFrame ks1 = motion.keylist[stepFrom];

		float f = currentFrame - ks1.step;
		float dur = ks2.step - ks1.step;
		f = f / dur;

		float c1 = 0, c2 = 0, c3 = 0, c4 = 0,
		prePostDelta1 = 0, prePostDelta2 = 0,
		f1 = 0, f2 = 0, f3 = 0, f4 = 0;

		KeyFrame e0 = null, e3 = null;

		if (!ks2.linear) {


			float[] b = basis(f);
			f1 = b[0];
			f2 = b[1];
			f3 = b[2];
			f4 = b[3];

			// tension / continuity / bias factors of the incoming and outgoing tangents
			c1 = (1 - ks1.tens) * (1 + ks1.cont) * (1 + ks1.bias);
			c2 = (1 - ks1.tens) * (1 - ks1.cont) * (1 - ks1.bias);
			c3 = (1 - ks2.tens) * (1 - ks2.cont) * (1 + ks2.bias);
			c4 = (1 - ks2.tens) * (1 + ks2.cont) * (1 - ks2.bias);
			// A segment that starts at the first key has no previous key, so its tangent falls
			// back to half the segment delta.
			if (stepFrom != 0) {
				e0 = motion.keylist[stepFrom - 1];
				prePostDelta1 = dur / (ks2.step - e0.step);
			}

			// ks2 is the last key exactly when its step equals motion.steps, the largest step. In
			// that case there is no following key, and the end tangent falls back to half the
			// delta.
			if (ks2.step != motion.steps) {
				e3 = motion.keylist[stepFrom + 2];
				prePostDelta2 = dur / (e3.step - ks1.step);
			}
		}

		for (int i = 0; i < channels; i++) {
			float ddeg = ks2.cv[i] - ks1.cv[i];
			if (ks2.linear) {
				v[i] = ks1.cv[i] + f * ddeg;
			} else {



				float d2 = 0;
				if (stepFrom == 0) {
					d2 = (c1 + c2) * ddeg * 0.5f;
				} else {
					// With tension, continuity and bias at zero, c1=c2=1. For keys at 0, 10, 20 on
					// segment 10..20, prePostDelta1 is 10/20=0.5, averaging the previous and
					// current deltas.
					d2 = prePostDelta1 * (c1 * (ks1.cv[i] - e0.cv[i]) + c2 * ddeg);
				}

				float d3 = 0;
				if (ks2.step == motion.steps) {
					d3 = (c3 + c4) * ddeg * 0.5f;
				} else {
					d3 = prePostDelta2 * (c3 * ddeg + c4 * (e3.cv[i] - ks2.cv[i]));
				}

				v[i] = f1 * ks1.cv[i] + f2 * ks2.cv[i] + f3 * d2 + f4 * d3;
			}
		}

		return v;



	}

}
