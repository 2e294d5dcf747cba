/*
 * Plays back a keyframed 3D scene inside an applet. start loads images, the renderer, engine and
 * camera, then reads a binary scene file and its meshes from the code base, and then starts a
 * thread. The thread's run loop advances the frame counters by elapsed time times fps, evaluates
 * every motion through LwSpliner in parseFrame, renders and repaints. The camera must exist before
 * loadScene, which attaches a camera target and registers lights with the renderer. The run thread
 * and the mouse handlers share cameraFrm and moveCam: while the button is down, dragging scrubs
 * the camera frame instead of time advancing it.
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
     * Key channels store rotations in degrees, and parseFrame divides by this to pass radians.
     */
    private static float degPerRad = 57.295776f;

    private Image  screenimage = null;
	private sumearender rend;
	private sumeaengine eng;
	private float fov = 300.0f;
	private float nearClip = 500.0f;
	private float farClip = 1000000.0f;
	private float fps = 30.0f;
	private float cameraFrm = 0.0f;
	private boolean moveCam = false;
	private float frame;
	private Scene scene;
	private LwSpliner lws; 
	private Thread pth;
	private U_Timer timer;
	private int omx = 0;
	private int omy = 0;
	private int width;
	private int height;
	private Image logo;
	private Image dither;
	private Image barClip;
	private boolean loading = true;
	private int loadFrame = 0;
	private sumeacamera camera;

	
	public void init( )	{	
		setLayout(null);
		width = size().width;
		height = size().height;		
	}
	
	public void start()	{
		logo = loadImage("logo.gif");
		dither = loadImage("dither.gif");
		loading = true;
		resize(width,height);
		invalidate();
		show();
		// Offscreen 93 by 8 strip into which paint clips the scrolling dither to draw the loading
		// bar.
		barClip = createImage(93,8);
		
		nextLoadFrame();
		rend = new sumearenderZ24B();
		eng = new sumeaengine(rend,width,height,50000,this);

		// The three values share one try, so if fov is missing or not an integer, nearclip and
		// farclip are not read either and keep their defaults.
		try	{
			fov = Integer.parseInt(getParameter("fov"));
			nearClip = Integer.parseInt(getParameter("nearclip"));
			farClip = Integer.parseInt(getParameter("farclip"));
		} catch(Exception e) {
		}
		
		float aspect = (float)width / height;
		camera = new sumeacamera(1.6f,aspect,nearClip,farClip,"name");
		
		scene = loadScene(getParameter("scene"));
		// Each object whose name starts with a light's name gets that light as its target light,
		// in addition to any target the scene file assigns.
		if(scene.sLights != null) {
			for(int i = 0;i < scene.sLights.length;i++) {
				sumealight light = scene.sLights[i].light;
				String name = light.name;
				for(int i2 = 0;i2 < scene.sObjects.length;i2++) {
					sumeaobject obj = scene.sObjects[i2].obj;
					if(obj.name.startsWith(name)) {
						obj.setTargetLight(light);
					}
				}
			}
		}
		lws = new LwSpliner();
		// If startframe fails, endframe is skipped too, and the values from the scene file remain.
		try	{
			scene.startFrame =  Integer.parseInt(getParameter("startframe"));
			scene.endFrame =  Integer.parseInt(getParameter("endframe"));
		}	catch(Exception e)	{	}
		try	{
			fps =  Integer.parseInt(getParameter("fps"));
		}   catch(Exception e)	{	}
		frame = scene.startFrame;
		cameraFrm = scene.startFrame;
		loading = false;
		timer = new U_Timer();
		timer.sample();
		pth = new Thread(this);
		pth.start();
	}
	
	private Scene loadScene(String name) {
		Scene scene = new Scene();
		try (DataInputStream in = new DataInputStream((new URL(getCodeBase(), name)).openStream())) {
			short version = in.readShort();
			System.out.println(version);
				
			// Only version 20 is read; any other version leaves the returned Scene empty.
			if(version == 20) {
			
				short numObjs = in.readShort();
				System.out.println("numObjs " + numObjs);
				int count = 0;
				if(numObjs > 0) {
					scene.objects = new sumeaobject[numObjs];
					scene.sObjects = new SceneObject[numObjs];
					scene.objectMc = in.readByte();
					System.out.println("objMc " + scene.objectMc);
					
					for(int i=0;i < numObjs;i++) {
						String meshName = in.readUTF();
						String lwFileName = in.readUTF();
						System.out.println("mesh name " + meshName + " LW filename " + lwFileName);
						
						sumeamesh[] mesh = null;
						// Meshes are cached by file name, so objects with the same mesh name load
						// it once and share the same array.
						if(!scene.meshes.containsKey(meshName)) {
						    mesh = loadMesh(meshName);
						    scene.meshes.put(meshName, mesh);			    
						    nextLoadFrame();
						} else {
						    mesh = (sumeamesh[])scene.meshes.get(meshName);
						}
						
						short parIndex = in.readShort();
						sumeaobject obj = new sumeaobject(mesh, 0, meshName);
						// Parent indices are 1-based, with 0 meaning none, and must point to
						// objects already read, since scene.objects is filled in file order.
						if(parIndex != 0) {
							obj.setParent(scene.objects[parIndex - 1]);
						}
						
						boolean tcb = in.readBoolean();
						System.out.println("tcb " + tcb);
						
						KeyFrame[] key;
						short keys = in.readShort();
						System.out.println("keys " + keys);
						key = new KeyFrame[keys];
						int maxSteps;	
						maxSteps = 0;
						for(int j = 0; j < keys; j++) {
							key[j] = loadKey(in, scene.objectMc, tcb);
							// The largest key step becomes the Motion's step count, which
							// LwSpliner compares against to detect the last key.
							if (key[j].step > maxSteps) {
								maxSteps = key[j].step;
							}
							key[j].printMe();
						}
						
						Motion motion = new Motion(key, keys, maxSteps);
						SceneObject sObj = new SceneObject(motion, obj);
						scene.objects[count] = obj;
						scene.sObjects[count++] = sObj;
					} 					
					
				}
				
				short numLights = in.readShort();
				System.out.println("numLights " + numLights);
				count = 0;
				if(numLights > 0) {
					scene.sLights = new SceneLight[numLights];
					scene.lightMc = in.readByte();
					System.out.println("lightMc " + scene.lightMc);
					
					for(int i = 0;i < numLights;i++) {
						String lightName = in.readUTF();
						int r = in.readInt();
						int g = in.readInt();
						int b = in.readInt();
						// The stored value is inverted and scaled to 0..1: a stored 55 gives 200,
						// and 200 / 255 is about 0.78.
						int spot = 255 - in.readShort();
						System.out.println("Light colors " + r + "  " + g + " " + b + " spot " + spot);
						sumealight light = new sumealight(0,0,0,b,g,r,spot / 255f,lightName);
						rend.initLight(light);
						short target = in.readShort();
						System.out.println("target " + target);
						// Target is a 1-based object index, so 1 means scene.objects[0] and 0
						// means none.
						if(target != 0) {
							scene.objects[target - 1].setTargetLight(light);
						}
							
						boolean tcb = in.readBoolean();
						System.out.println("tcb " + tcb);
						
						KeyFrame[] key;
						short keys = in.readShort();
						System.out.println("keys " + keys);
						key = new KeyFrame[keys];
						int maxSteps;	
						maxSteps = 0;
						for(int j = 0; j < keys; j++) {
							key[j] = loadKey(in, scene.lightMc, tcb);
							if (key[j].step > maxSteps) {
								maxSteps = key[j].step;
							}
							key[j].printMe();
						}						
						Motion motion = new Motion(key, keys, maxSteps);
						SceneLight sceneLight = new SceneLight(motion, light);
						scene.sLights[count++] = sceneLight;
					}
				}
				
				short camType = in.readShort();
				System.out.println("camtype " + camType);
				// A zero camera type means the file has no camera block, so the start and end
				// frames, camera target and camera motion stay at the Scene's defaults.
				if(camType != 0) {
					scene.startFrame = in.readInt();
					scene.endFrame = in.readInt();
					scene.camTarget = in.readShort();
					System.out.println("Camera target : " + scene.camTarget);
					if(scene.camTarget != 0) {
						sumeaobject obj = scene.objects[scene.camTarget - 1];	
						camera.setTarget(obj);
					}
					scene.cameraMc = in.readByte();
					boolean tcb = in.readBoolean();
					
					KeyFrame[] key;
					short keys = in.readShort();
					System.out.println("Camera keys " + keys);
					key = new KeyFrame[keys];
					int maxSteps;
					maxSteps = 0;
					for(int j = 0; j < keys; j++) {
						key[j] = loadKey(in, scene.cameraMc, tcb);
						if (key[j].step > maxSteps) {
							maxSteps = key[j].step;
						}
						key[j].printMe();
					}
					scene.cameraMotion = new Motion(key, keys, maxSteps);
				}
			} else {
				System.out.println("Error loading scene!! Version mismatch.");	
			}
			
			} catch (Exception e) {
				// Any read failure is printed here, and the partly filled Scene is still returned.
				e.printStackTrace();
			}
		
		return scene;
	}	
	
	/**
	* Loading keyframe data !
	*/
	public KeyFrame loadKey(DataInputStream in, int mc, boolean tcb) {
		// Each key record is an int step, mc floats, three floats for tension, continuity and bias
		// only when tcb is set, then a linear flag; a read failure returns null.
		try {
			int step = in.readInt();
			
			float[] cv = new float[mc];
			for(int j = 0;j < mc;j++) {
				cv[j] = in.readFloat();
			}
			
			KeyFrame key = new KeyFrame(cv, step);
			if(tcb) {
				key.tens = in.readFloat();
				key.cont = in.readFloat();
				key.bias = in.readFloat();
			}
			key.linear = in.readBoolean();
					
			return key;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public sumeamesh[] loadMesh(String name) {
	    // Always a one-element array; if opening or loading fails, its element stays null.
	    sumeamesh[] msh = new sumeamesh[1];
	    try {
	    	InputStream in = (new URL(getCodeBase(), name)).openStream();
			msh[0] = eng.loadMesh(in);
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    
	    return msh;
	}
	
	public void parseFrame(Scene scene,float frame) {
		SceneObject[] sObjects = scene.sObjects;

		for(int i = 0;i < sObjects.length;i++) {
			SceneObject so = sObjects[i];
			float[] param = lws.calcStep(so.motion,frame,scene.objectMc);
			// Channels 3 to 5 are converted from degrees to radians, so objectMc must be at least
			// 6.
			so.obj.setBoth(param[0],param[1],param[2],param[3] / degPerRad,param[4] / degPerRad,param[5] / degPerRad);
		}
	
		SceneLight[] sLights = scene.sLights;
		if(sLights != null) {
			for(int i = 0;i < sLights.length;i++) {
				SceneLight sl = sLights[i];
				float[] param = lws.calcStep(sl.motion,frame,scene.lightMc);
				sl.light.setPos(param[0],param[1],param[2]);
			}
		}
		
		if(scene.cameraMotion != null) {
			// The camera is evaluated at its own cameraFrm, not frame, and the result is applied
			// only when no camera target was given.
			float[] param = lws.calcStep(scene.cameraMotion,cameraFrm,scene.cameraMc);
			if(scene.camTarget == 0) {
				camera.setBoth(param[0],param[1],param[2],param[3] / degPerRad,param[4] / degPerRad,param[5] / degPerRad);
			}
		}
	}
	
	public void nextLoadFrame() {
		// Cycles from 0 to 17; paint shifts the dither left by loadFrame * 12 pixels, so by up to
		// 204.
		loadFrame = (loadFrame+1)%18;
		repaint();
	}
	
    private Image loadImage(String name) {
	    Image img = getImage(getCodeBase(), name);
	    MediaTracker mt = new MediaTracker(this);
	    mt.addImage(img, 0);
	    try { 
	        // Blocks until the image finishes loading; if the wait fails, null is returned.
	        mt.waitForAll(); 
	    } catch(Exception e) { 
	    	img = null;
	    	e.printStackTrace();
	    }
	    return img;
	}
	
	public void run() {
	    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	    
	    while(true) {
	    // The 1 ms sleep lets other threads run between frames.
	    try { Thread.sleep(1); } catch (InterruptedException ie){} 
			float time = timer.sample() * fps;
			// Objects are evaluated at whole frames, while the camera uses the fractional
			// cameraFrm.
			int frm = (int)frame;
			parseFrame(scene,frm);
			frame += time;
			// While the mouse button is held, only mouseDrag moves the camera frame.
			if(!moveCam) {
				cameraFrm += time;
				if(cameraFrm > scene.endFrame) {
					cameraFrm -= scene.endFrame-scene.startFrame;
				} 
			}
		
			// Wraps past the end by one span: with start 0 and end 100, frame 103.5 becomes 3.5.
			if(frame > scene.endFrame) {
				frame -= scene.endFrame-scene.startFrame;
			}
	    
			if(scene != null) {
				eng.preRender(3);
				eng.renderObjects(camera ,scene.objects,4);
				eng.postRender(0xf0);
			}

			screenimage = rend.rasterize();
			repaint();
	    }
	}
	
	public boolean mouseDown(Event evt, int x, int y) {
		omx = x; omy = y;
		moveCam = true;
		return true;
	}
	
	public synchronized boolean mouseDrag(Event evt, int x, int y) {
		
		// Each pixel of horizontal drag moves the camera one frame, wrapping both ways; with start
		// 0 and end 100, a cameraFrm of 2 dragged 5 pixels left becomes 97.
		cameraFrm += (x-omx);
		if(cameraFrm < scene.startFrame) {
			cameraFrm += scene.endFrame - scene.startFrame;
		}
		if(cameraFrm > scene.endFrame) {
			cameraFrm -= scene.endFrame-scene.startFrame;
		}
		omx = x;
		omy = y;
		moveCam = true;
		return true;
	}
	
	public boolean mouseUp(Event evt, int x, int y) {
		omx = x;
		omy = y;
		moveCam = false;
		return true;
	}
	
	public void update(Graphics g) {
		// Calls paint without the default background clear, so each frame is drawn over the
		// previous image.
		paint(g);
	}
	
	public void paint(Graphics g) {
		if(loading) {
			// The bar strip is redrawn from the dither image offset by the current load frame,
			// then drawn near the bottom-right corner below the logo.
			Graphics barGraphics = barClip.getGraphics();
			barGraphics.clipRect(0,0,93,8);
			barGraphics.drawImage(dither,-(loadFrame*12),0,this);
			g.drawImage(logo,width-107,height-77,this);
			g.drawImage(barClip,width-108,height-31,this);
			barGraphics.dispose();
		} else {
			if(screenimage != null) {
				g.drawImage(screenimage,0,0,this);
			}
			g.setColor(Color.red);
			g.drawString("FPS : " + timer.getFrameRate(), 10, 20);
		}
	}
	
	
	public void stop() {
		pth.stop();
	}
	
	public int[] loadPalette() 	{
		// Reads 256 RGB byte triples from preview.act and packs each as 0xRRGGBB, so bytes 0x12,
		// 0x34, 0x56 become 0x123456; on failure the unread entries stay 0.
		int[] coltable = new int[256];
		try (InputStream in = (new URL(getCodeBase(), "preview.act")).openStream()) {
			DataInputStream inputStream = new DataInputStream(in);
			for(int i=0; i<256; i++) {
	    		int r = inputStream.readByte() & 0xff;
	    		int g = inputStream.readByte() & 0xff;
	    		int b = inputStream.readByte() & 0xff;
	    		coltable[i] = (r << 16) + (g << 8) + b;
			}
			return coltable;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return coltable;		
	}
}
