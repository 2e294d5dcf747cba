/*
 * Pairs a renderer object with the Motion driving its position and rotation.
 */
import com.calronor.engine.sumeaobject;

public class SceneObject {

	public Motion motion;
	public sumeaobject obj;

	public SceneObject(Motion motion,sumeaobject obj){
		this.motion = motion;
		this.obj = obj;
	}

}
