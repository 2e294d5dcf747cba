/*
 * Applet that loads an animated scene from a binary file at its code base and plays it on a
 * background thread. start loads images, reads parameters, builds the renderer, engine and camera,
 * calls loadScene, links lights to name-matching objects and launches run. Each run pass poses
 * objects, lights and camera through parseFrame and LwSpliner, renders, and repaints. currentFrame
 * and cameraFrame advance by elapsed time times fps, wrapping within startFrame..endFrame. Mouse
 * handlers switch playMode and turn the untargeted camera. Until loading is cleared, paint shows a
 * loading bar.
 */
import com.calronor.engine.sumeacamera;
import com.calronor.engine.sumeaengine;
import com.calronor.engine.sumealight;
import com.calronor.engine.sumeamesh;
import com.calronor.engine.sumeaobject;
import com.calronor.engine.sumearender;
import com.calronor.engine.sumearenderZ24B;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;

public class SscPlayback extends Applet implements Runnable {

	/**
	 * playMode only steers cameraFrame; objects and lights keep advancing forward in every mode.
	 */
	private static int MODE_STILL = 0, MODE_FORWARD = 1, MODE_REVERSE = 2;

	private Image frameImage = null;
	private sumearender renderer;
	private sumeaengine engine;
	private float fov = 300;

	private float nearClip = 500, farClip = 1000000;
	private float fps = 30f;

	/**
	 * currentFrame poses objects and lights; cameraFrame poses the camera and follows playMode.
	 */
	private float currentFrame;
	private float cameraFrame = 0;
	private Scene scene;
	/**
	 * Key rotations are stored in degrees and divided by this before reaching the engine.
	 */
	private static float degPerRad = 57.295776f;
	private LwSpliner spliner;
	private Thread thread;
	private U_Timer timer;
	private int mouseX = 0, mouseY = 0, width, height;
	private Image logoImage, ditherImage;
	private Image loadBarImage;
	private boolean loading = true;
	private int playMode = MODE_FORWARD, loadStep = 0;

	/**
	 * Radian offsets from mouse drags, added to the first two camera rotation channels when the
	 * camera has no target.
	 */
	private float yawOffset = 0, pitchOffset = 0;

	private sumeacamera  camera;

	public void init() {
		setLayout(null);

	   	 width = size().width;
		height = size().height;


	}

	public void start() {

		logoImage = loadImage("logo.gif");
		ditherImage = loadImage("dither.gif");

		// Keeps paint drawing the loading bar while meshes load; nextLoadFrame repaints it after
		// each new mesh.
		loading = true;
		resize(width, height);
		invalidate();

		show();


		loadBarImage = createImage(93, 8);
		nextLoadFrame();

		renderer = new sumearenderZ24B();

	   	 // The renderer, engine and camera are built before loadScene, which calls
	   	 // renderer.initLight, engine.loadMesh and camera.setTarget.
	   	 engine = new sumeaengine(renderer, width, height, 50000, this);

		// Parameters share one try, so a missing or non-numeric fov skips nearclip and farclip
		// too, leaving their defaults.
		try {
			fov = Integer.parseInt(getParameter("fov"));
			nearClip = Integer.parseInt(getParameter("nearclip"));
			farClip = Integer.parseInt(getParameter("farclip"));
		} catch (Exception e){}

		// Float division keeps the fraction: 640x480 gives 1.333.
		float aspect = (float)width/height;

	  	  camera = new sumeacamera(1.6f,aspect,nearClip, farClip, "name");

	    	// loadScene returns a Scene even when reading fails partway, with whatever fields were
	    	// filled.
	    	scene = loadScene(getParameter("scene"));

		// objects whose name starts with a light's name are lit by that light
		if (scene.sLights != null) {
			for(int i = 0; i < scene.sLights.length; i++) {
				sumealight lt = scene.sLights[i].light;
				String ln = lt.name;
				for(int j = 0; j < scene.sObjects.length; j++) {
					sumeaobject obj = scene.sObjects[j].obj;
					// Matching is by name prefix, so a light named Lamp also claims an object
					// named Lamp2.
					if(obj.name.startsWith(ln)) obj.setTargetLight(lt);
				}
			}
		}


		spliner = new LwSpliner();

		// These parameters override the range read from the camera block; a failing startframe
		// leaves endframe as read.
		try {
			scene.startFrame = Integer.parseInt(getParameter("startframe"));
			scene.endFrame = Integer.parseInt(getParameter("endframe"));
		} catch (Exception e){}

		try {
			fps = Integer.parseInt(getParameter("fps"));
		} catch (Exception e){}

	    	currentFrame = scene.startFrame;
	    	cameraFrame = scene.startFrame;

		// From here paint draws rendered frames instead of the loading bar.
		loading = false;

		timer = new U_Timer();
		// Sets the timer's baseline so the first delta in run measures from this point.
		timer.sample();
		thread = new Thread(this);
		thread.start();
	}



	/**
	 * Reads, in order: a short version that must be 20; an object block with a count, a byte
	 * channel count and per object two strings, a short parent, a tcb flag, a short key count and
	 * keys; a light block of the same shape with a name, three int colours, a short spot and a
	 * short target; then a short camera type which, if nonzero, is followed by an int frame range,
	 * a short target, a byte channel count, a tcb flag and keys.
	 */
	private Scene loadScene(String filename) {
		Scene s = new Scene();

		// Any read error is printed and the partly filled Scene returned; try-with-resources
		// closes the stream either way.
		try (DataInputStream in = new DataInputStream(new URL(getCodeBase(), filename).openStream())) {

			int version = in.readShort();
			System.out.println(version);

			if (version == 20) {

				short ob = in.readShort();
				System.out.println("numObjs " + ob);
				int so = 0;
				if (ob > 0) {
					s.objects = new sumeaobject[ob];
					s.sObjects = new SceneObject[ob];
					// One channel count serves every object; parseFrame reads six channels, so it
					// must be at least 6.
					s.objectMc = in.readByte();

					System.out.println("objMc " + s.objectMc);

					for (int i = 0; i < ob; i++) {

						String meshn = in.readUTF();
						String filen = in.readUTF();

						System.out.println("mesh name " + meshn + " LW filename " + filen);

						sumeamesh[] m = null;
						// Objects naming the same mesh share one mesh array, loaded once; the
						// second string is only printed.
						if (!s.meshes.containsKey(meshn)) {
	    					m = loadMesh(meshn);
							s.meshes.put(meshn, m);
	     			    	nextLoadFrame();
						} else {
	    					m = (sumeamesh[]) s.meshes.get(meshn);
						}

	     	   	 		short parent = in.readShort();
						sumeaobject obj = new sumeaobject(m, 0, meshn);
	        	    		// Parent is a 1-based index into objects already read, with 0 meaning
	        	    		// none.
	        	    		if(parent!=0) obj.setParent(s.objects[parent-1]);

						boolean tcb = in.readBoolean();
		System.out.println("tcb " + tcb);

						short nk = in.readShort();
						System.out.println("keys " + nk);
						KeyFrame[] k = new KeyFrame[nk];
						// steps ends as the largest key step, which LwSpliner uses to recognise
						// the last key.
						int steps = 0;
						for (int j = 0; j < nk; j++) {
				        		k[j] = loadKey(in, s.objectMc, tcb);
		        					if (k[j].step > steps) steps = k[j].step;
								k[j].printMe();
						}

						Motion mot = new Motion(k, nk, steps);
						SceneObject sObj = new SceneObject(mot, obj);

						s.objects[so] = obj;
						s.sObjects[so] = sObj;

						so++;
					}

				}

				ob = in.readShort();
				System.out.println("numLights " + ob);
				int lt = 0;
				if (ob > 0) {

					s.sLights = new SceneLight[ob];
					s.lightMc = in.readByte();
					System.out.println("lightMc " + s.lightMc);

					for (int i = 0; i < ob; i++) {
						String lname = in.readUTF();
						int c1 = in.readInt();
						int c2 = in.readInt();
						int c3 = in.readInt();

						// The stored value is inverted: 55 becomes 200, passed below as 200/255,
						// about 0.784.
						int spot = 255 - in.readShort();

				System.out.println("Light colors " + c1 + "  " + c2 + " " + c3 + " spot " + spot);

				 		sumealight light = new sumealight(0, 0, 0, c3, c2, c1, spot / 255f, lname);
						renderer.initLight(light);

						short t = in.readShort();
	    		System.out.println("target " + t);
						if (t != 0) {
        					// Target is 1-based into objects, all of which are already read before
        					// the light block.
        					s.objects[t - 1].setTargetLight(light);
						}

						boolean tcb = in.readBoolean();
	        				System.out.println("tcb " + tcb);

						short nk = in.readShort();
				System.out.println("keys " + nk);
				KeyFrame[] k = new KeyFrame[nk];
						int steps = 0;
						for (int j = 0; j < nk; j++) {
	            					k[j] = loadKey(in, s.lightMc, tcb);
		        					if (k[j].step > steps) steps = k[j].step;
     						k[j].printMe();
						}

						Motion mot = new Motion(k, nk, steps);
						SceneLight sLight = new SceneLight(mot, light);
						s.sLights[lt++] = sLight;
					}

				}

				short camType = in.readShort();
				System.out.println("camtype " + camType);
				// Camera type 0 leaves cameraMotion null and the frame range at 0 unless
				// parameters set it.
				if(camType != 0){
					s.startFrame = in.readInt();
					s.endFrame = in.readInt();

	// A nonzero camera target makes parseFrame skip posing the camera.
	s.camTarget = in.readShort();
		System.out.println("Camera target : " + s.camTarget);
		if(s.camTarget != 0) {
        		sumeaobject obj = s.objects[s.camTarget-1];
       	 		camera.setTarget(obj);
		}

	s.cameraMc = in.readByte();
	boolean tcb = in.readBoolean();

	short nk = in.readShort();
	System.out.println("Camera keys " + nk);
	KeyFrame[] k = new KeyFrame[nk];
	int steps = 0;

	for (int j = 0; j < nk; j++) {
                 k[j] = loadKey(in, s.cameraMc, tcb);
	         if (k[j].step > steps) steps = k[j].step;
		 k[j].printMe();
	}

	Motion mot = new Motion(k, nk, steps);
	s.cameraMotion = mot;

				}

			} else System.out.println("Error loading scene!! Version mismatch.");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}


	/**
	 * Each record is an int step, len floats, three floats when tcb is set, and a boolean linear
	 * flag, so len=6 with tcb takes 41 bytes. It returns null on a read error.
	 */
	public KeyFrame loadKey(DataInputStream in, int len, boolean tcb) {
		try {
			int stepTo = in.readInt();

			float[] v = new float[len];
			int v1 = 0;
			while (v1 < len) {
				v[v1++] = in.readFloat();
			}

			KeyFrame k = new KeyFrame(v, stepTo);

			if (tcb) {
				k.tens = in.readFloat();
				k.cont = in.readFloat();
				k.bias = in.readFloat();
			}

			k.linear = in.readBoolean();

			return k;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A one-element array whose element stays null if the mesh fails to load.
	 */
	public sumeamesh[] loadMesh(String file) {
		sumeamesh[] m = new sumeamesh[1];

		try {
			URL url = new URL(getCodeBase(), file);
			InputStream in = url.openStream();
			m[0] = engine.loadMesh(in);
		} catch (Exception e) {

			e.printStackTrace();
		}

		return m;

	}


	/**
	 * Object channels 0..2 are position and 3..5 rotation in degrees; lights use only the first
	 * three. The camera is posed at the cameraFrame field, not at frame.
	 */
	public void parseFrame(Scene scene, float frame) {

		SceneObject[] sObjs = scene.sObjects;

		for (int i = 0; i < sObjs.length; i++) {
			SceneObject sObj = sObjs[i];
	    		float[] f = spliner.calcStep(sObj.motion, frame, scene.objectMc);
			sObj.obj.setBoth(f[0], f[1], f[2], f[3] / degPerRad, f[4] / degPerRad, f[5] / degPerRad);
		}

		SceneLight[] sLts = scene.sLights;
		if(sLts != null){
			for(int i = 0; i < sLts.length; i++) {
				SceneLight sLt = sLts[i];
				float[] f = spliner.calcStep(sLt.motion, frame, scene.lightMc);
				sLt.light.setPos(f[0], f[1], f[2]);
			}
		}

		if(scene.cameraMotion != null){

			float[] f = spliner.calcStep(scene.cameraMotion, cameraFrame, scene.cameraMc);

			if(scene.camTarget == 0){
               	 // Drag offsets are added after the degree-to-radian conversion, so they are in
               	 // radians.
               	 float rx = f[3] / degPerRad + yawOffset; float ry = f[4] / degPerRad + pitchOffset;
	    		camera.setBoth(f[0], f[1], f[2], rx, ry, f[5] / degPerRad);
			}

		}


	}

	/**
	 * The 18 steps cycle the dither offset in paint: step 17 shifts it 204 pixels left.
	 */
	public void nextLoadFrame() {
		loadStep = (loadStep + 1) % 18;
		repaint();
	}

	/**
	 * Blocks until the image is loaded; returns null if waiting is interrupted.
	 */
	private Image loadImage(String name) {
		Image myImage = getImage(getCodeBase(), name);
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(myImage, 0);
		try {
			tracker.waitForAll();
		} catch (Exception e) {
			myImage = null;
			e.printStackTrace();
		}

		return myImage;
	}

	public void run() {
		// Loops until stop ends the thread; the 1 ms sleep yields each pass.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		while (true) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {}

			// Seconds elapsed times fps gives frames to advance: an averaged delta of 0.033 s at
			// 30 fps is about one frame.
			float tm = timer.sample() * fps;
			// Objects are posed at whole frames, before currentFrame advances, while the camera
			// uses fractional cameraFrame.
			int sf = (int) currentFrame;
			parseFrame(scene, sf);

			currentFrame += tm;

			if(playMode == MODE_FORWARD) {
			cameraFrame += tm;
				if(cameraFrame > scene.endFrame) {
					// Wraps by one range length: with range 0..100, 101.5 becomes 1.5.
					cameraFrame -= (scene.endFrame - scene.startFrame);
				}
			}
			else if(playMode == MODE_REVERSE) {
				cameraFrame -= tm;
				if(cameraFrame < scene.startFrame) {
					cameraFrame += (scene.endFrame - scene.startFrame);
				}
			}

			if(currentFrame > scene.endFrame) {
				currentFrame -= (scene.endFrame - scene.startFrame);
			}

			if (scene != null) {
				engine.preRender(3);
				engine.renderObjects(camera, scene.objects, 4);
				engine.postRender(240);
			}

			// The rasterized image is kept in frameImage for paint, and repaint schedules drawing
			// it.
			frameImage = renderer.rasterize();
			repaint();

		}
	}

	/**
	 * Records the press as the drag origin; a meta press reverses the camera and any other press
	 * freezes it.
	 */
	public boolean mouseDown(Event evt, int x, int y) {
		mouseX = x;
		mouseY = y;

		if(evt.metaDown()) {
			playMode = MODE_REVERSE;
		}
		else {
			playMode = MODE_STILL;
		}
		return true;
	}

	public synchronized boolean mouseDrag(Event evt, int x, int y) {
		if(evt.metaDown()) {
			playMode = MODE_REVERSE;
		}
		else {
			// Dragging 50 pixels left, from x=200 to x=150, gives a yawStep of 0.5 and lowers
			// yawOffset by 0.5 radians.
			float yawStep = (mouseX - x) / 100.0f;
			float pitchStep = (mouseY - y) / 100.0f;

			yawOffset -= yawStep;
			pitchOffset -= pitchStep;
			playMode = MODE_STILL;
		}
		mouseX = x;
		mouseY = y;

		return true;
	}

	public boolean mouseUp(Event evt, int x, int y) {
		mouseX = x;
		mouseY = y;
		// Releasing any button resumes forward camera playback.
		playMode = MODE_FORWARD;
		return true;
	}

	public void update(Graphics screenGraphics) {
		// Skips the default background clear, so each frame is drawn straight over the last.
		paint(screenGraphics);
	}

	public void paint(Graphics screenGraphics) {
		if (loading) {
			Graphics imageGraphics = loadBarImage.getGraphics();
			imageGraphics.clipRect(0, 0, 93, 8);
			// Shows a 93-pixel window of the dither strip, shifted 12 pixels per loadStep, to
			// animate the bar.
			imageGraphics.drawImage(ditherImage, -(loadStep * 12), 0, this);

			screenGraphics.drawImage(logoImage, width - 107, height - 77, this);
			screenGraphics.drawImage(loadBarImage, width - 108, height - 31, this);

			imageGraphics.dispose();
		}
		else {
			if (frameImage != null) screenGraphics.drawImage(frameImage, 0, 0, this);

			screenGraphics.setColor(Color.red);
			// Shows calls per second counted over the timer's last whole-second window.
			screenGraphics.drawString("FPS : " + timer.getFrameRate(), 10, 20);

		}

	}

	public void stop() {
		thread.stop();
	}


	/**
	 * Reads 256 three-byte entries packed as 0xRRGGBB, so bytes 0x12 0x34 0x56 give 0x123456.
	 * Returns null if the read fails.
	 */
	public int[] loadPalette(String filename) {
		int[] palette = new int[256];

		try (InputStream inp = new URL(getCodeBase(), filename).openStream()) {
			DataInputStream in = new DataInputStream(inp);

			for (int i = 0; i < 256; i++) {
				palette[i] = ((in.readByte() & 0xff) << 16) + ((in.readByte() & 0xff) << 8) + (in.readByte() & 0xff);
			}

		} catch (Exception e) {

			e.printStackTrace();
			return null;
		}

		return palette;
	}


}
