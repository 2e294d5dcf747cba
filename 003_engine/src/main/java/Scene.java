/*
 * Gathers what the player loaded: objects with motions, lights, an optional camera motion and
 * target, meshes cached by name, the frame range, and per-kind channel counts.
 */
import com.calronor.engine.sumeaobject;

import java.util.Hashtable;

public class Scene {

	public Motion cameraMotion = null;
	public int camTarget=0;

	public sumeaobject[] objects;
	public Hashtable meshes;
	public SceneObject[] sObjects;
	public SceneLight[] sLights = null;

	public float startFrame,endFrame;

	public int objectMc,lightMc,cameraMc;

	public Scene(){
		meshes = new Hashtable();
	}
}
