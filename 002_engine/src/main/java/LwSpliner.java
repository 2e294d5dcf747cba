/**
 * Evaluates a keyframed motion at a given step. It finds the two keys around the step and scales
 * the position between them to 0..1. Each channel is then either interpolated linearly or blended
 * with cubic Hermite weights, using tangents built from the neighbouring keys' tension, continuity
 * and bias.
 */
public class LwSpliner {
	
	/**
	 * Returns the four cubic Hermite weights for t in 0..1; for t = 0.5, aux = 0.75 - 0.25 = 0.5,
	 * giving 0.5, 0.5, 0.125 and -0.125.
	 */
	private float[] Hermite(float t) {		
		float t2 = t*t;
		float t3 = t*t2;
		float aux = 3*t2 - t3 - t3;			
		float[] hermite = new float[4];

		hermite[0] = 1.0f - aux;	// P1 
		hermite[1] = aux; 	  		// P2
		hermite[2] = t3 - t2 - t2 + t; 	// T1
		hermite[3] = t3 - t2;  		// T2
		
		return hermite;	
	}
	
	
	public float[] calcStep (Motion motion, float step, int valueMc) {	
		KeyFrame pkey, ckey;
		float cdif, now;
		float[] values = new float[valueMc];


		// static motion
		if(motion.keys==1) {
			for(int c=0; c<valueMc; c++) {
				values[c]  = motion.keylist[0].cv[c];				
			}
			return values;
		}
		
		// search keyframes
		int pkeyIndex=0;
		ckey = motion.keylist[pkeyIndex+1];
		// Stops at the first later key whose step is not below step, so keys must be in ascending
		// step order and step must not exceed the last key's.
		while ((step > ckey.step)) {
			pkeyIndex++;
			ckey = motion.keylist[pkeyIndex+1];
		}	
		pkey = motion.keylist[pkeyIndex];
		
		// calculate time & differential
		now = step-pkey.step;
		cdif = ckey.step-pkey.step;
		now = now / cdif;
			
		float[] hermite = null;
		float p0 = 0; float p1 = 0;
		float p2 = 0; float p3 = 0;	
		float m0, m1;
		m0 = m1 = 0;	
		
		float mtd0 = 0;
		float mtd1 = 0;
		float mtd2 = 0;
		float mtd3 = 0;
		
		// interval ratios against the neighbouring keys
		float adj0 = 0;
		float adj1 = 0;
		
		KeyFrame ppkey = null;
		KeyFrame pckey = null;

		if(!ckey.linear) {
			hermite = Hermite(now);	
			p0 = hermite[0];	
			p1 = hermite[1];
			p2 = hermite[2];
			p3 = hermite[3];

			mtd0 = (1-pkey.tens) * (1+pkey.cont) * (1+pkey.bias);
			mtd1 = (1-pkey.tens) * (1-pkey.cont) * (1-pkey.bias);	

			mtd2 = (1-ckey.tens) * (1-ckey.cont) * (1+ckey.bias);
			mtd3 = (1-ckey.tens) * (1+ckey.cont) * (1-ckey.bias);
		
			// A previous key exists only when pkey is not the first key.
			if (pkeyIndex != 0) {
				ppkey = motion.keylist[pkeyIndex-1];
				adj0 = cdif/(ckey.step-ppkey.step);
			}
		
			// motion.steps holds the largest key step, so the key after ckey is read only when
			// ckey is not the last.
			if (ckey.step != motion.steps) {
				pckey = motion.keylist[pkeyIndex+2];
				adj1 = cdif/(pckey.step-pkey.step);			
			}
		}
		
		// compute...
		for(int c=0; c<valueMc; c++) {
			float difcal = ckey.cv[c] - pkey.cv[c];

			if (!ckey.linear) {
				if (pkeyIndex == 0) {
					m0 = 0.5f * (mtd0 + mtd1) * difcal;
				} else {
					float pdifcal = pkey.cv[c] - ppkey.cv[c];
					m0 = adj0 * ((mtd0 * pdifcal) + (mtd1 * difcal));
				}

				if (ckey.step == motion.steps) {
					m1 = 0.5f * (mtd2 + mtd3) * difcal;
				} else {
					float cdifcal = pckey.cv[c] - ckey.cv[c];
					m1 = adj1 * ((mtd2 * difcal) + (mtd3 * cdifcal));
				}

				values[c]  = pkey.cv[c] * p0 + ckey.cv[c] * p1 + m0 * p2 + m1 * p3;
			} else { // unspline
				// With keys at 10 and 20 holding 2 and 6, step 15 gives now 0.5 and a value of 4.
				values[c] = pkey.cv[c] + (now * difcal);
			}
		}
		
		return values;
	}
}// e-o-c
