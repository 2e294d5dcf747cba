/*
 * Pairs a renderer light with the Motion that animates its position.
 */
import com.calronor.engine.sumealight;

public class SceneLight {

	public sumealight light;
	public Motion motion;

	public SceneLight(Motion motion,sumealight light){
		this.motion = motion;
		this.light = light;
	}

}
