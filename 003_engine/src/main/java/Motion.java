/**
 * Groups a key array with its key count and its largest key step.
 */
public class Motion {

	public KeyFrame[] keylist;
	public int keys;
	public int steps;

	public Motion(KeyFrame[] keylist, int keys,int steps){

		this.keylist = keylist;
		this.steps = steps;
		this.keys = keys;

	}

}
