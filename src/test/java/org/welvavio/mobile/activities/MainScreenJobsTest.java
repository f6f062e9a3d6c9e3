package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Looper;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
	private BackendStandIn backend;

	@Before
	public void startBackend() throws Exception {
		backend = new BackendStandIn(0).start();
		RuntimeProperties.setUpstreamServer(backend.getUrl());
	}

	@After
	public void stopBackend() throws Exception {
		RuntimeProperties.setUpstreamServer(null);
		backend.stop();
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A camera frame whose luminance plane shows the given QR code. */
	private static Image qrFrame(String text) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 320);
		int size = matrix.getWidth();
		ByteBuffer y = ByteBuffer.allocateDirect(size * size);
		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) y.put((byte) (matrix.get(col, row) ? 0 : 255));
		}
		y.rewind();
		Image.Plane plane = new Image.Plane() {
			@Override public int getRowStride() { return size; }
			@Override public int getPixelStride() { return 1; }
			@Override public ByteBuffer getBuffer() { return y.duplicate(); }
		};
		return new Image() {
			@Override public int getFormat() { return ImageFormat.YUV_420_888; }
			@Override public int getWidth() { return size; }
			@Override public int getHeight() { return size; }
			@Override public long getTimestamp() { return 0; }
			@Override public Plane[] getPlanes() { return new Plane[] {plane}; }
			@Override public int getScalingMode() { return 0; }
			@Override public int getTransform() { return 0; }
			@Override public void close() { }
		};
	}

	@Test
	public void scanningAMapLinkHandsTheLinkToTheMainScreen() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<QRScannerActivity> controller = Robolectric.buildActivity(QRScannerActivity.class).setup();
		settle();
		ProcessCameraProvider camera = ProcessCameraProvider.getInstance(controller.get()).get();
		String link = backend.getUrl() + "/m/ABCD";
		// The code must stay in view for more than a second before it is taken.
		for (int i = 0; i < 3 && !controller.get().isFinishing(); i++) {
			assertTrue(camera.deliverFrame(qrFrame(link), 0));
			Thread.sleep(700);
			settle();
		}
		settle();

		assertTrue(controller.get().isFinishing());
		Intent result = shadowOf(controller.get()).getResultIntent();
		assertEquals("qr/scan_result", result.getAction());
		IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(result.getStringExtra("payload"));
		assertEquals("link", payload.getString("type"));
		assertEquals("[\"m\",\"ABCD\"]", payload.getJSONArray("segments").toString());
	}
}
