/**
 * Holds one animation key: the channel values cv reached at frame step, plus tension, continuity
 * and bias for spline tangents and a flag that makes the segment ending here linear.
 */
public class KeyFrame{

	public float[] cv;
	public int step;
	public boolean linear=false;
	public float tens=0,cont=0,bias=0;

	public KeyFrame(int len,int step){
		cv = new float[len];
		this.step = step;
	}

	public KeyFrame(float[] cv,int step){
		this.cv = cv;
		this.step = step;
	}

	public void printMe(){

		System.out.print("key : "+step + " >> ");
		for(int i=0;i<cv.length;i++){
			System.out.print(cv[i] + " ");
		}

		System.out.println("<< tens " + tens + " " + cont + " " + bias + " linear " + linear);

	}



}
