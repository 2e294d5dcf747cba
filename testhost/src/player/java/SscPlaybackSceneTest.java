import static org.junit.Assert.assertEquals;

import com.calronor.testhost.StubHost;

import java.applet.Applet;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scene file rule both players' loadScene rests on (002 and 003, each its own): camera keys
 * carry the camera's channel count, whatever the objects' count is.
 */
public class SscPlaybackSceneTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cameraKeysHaveTheCameraChannelCount() throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp.newFile("camera.scn")));
		out.writeShort(20);
		out.writeShort(0); // no objects, so no object channel count
		out.writeShort(0); // no lights
		out.writeShort(1); // a camera: frames 0 to 40, no target, 6 channels, no TCB, 2 keys
		out.writeInt(0);
		out.writeInt(40);
		out.writeShort(0);
		out.writeByte(6);
		out.writeBoolean(false);
		out.writeShort(2);
		for (int k = 0; k < 2; k++) {
			out.writeInt(40 * k);
			for (int c = 0; c < 6; c++)
				out.writeFloat(10 * k + c);
			out.writeBoolean(false);
		}
		out.close();

		StubHost host = new StubHost(new Applet(), tmp.getRoot(), 8, 8);
		SscPlayback player = new SscPlayback();
		player.setStub(host);
		Method load = SscPlayback.class.getDeclaredMethod("loadScene", String.class);
		load.setAccessible(true);
		Scene scene = (Scene) load.invoke(player, "camera.scn");
		host.close();

		float[] end = new LwSpliner().calcStep(scene.cameraMotion, 40, scene.cameraMc);
		assertEquals(6, end.length);
		for (int c = 0; c < 6; c++)
			assertEquals(10 + c, end[c], 1e-4f);
	}
}
