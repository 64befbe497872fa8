// Stand-in for the zxing barcode scanner activity: instead of the camera it decodes the image file named by system property dinner.scan.image.
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView loTv = new TextView(this);
		loTv.setText(decode(System.getProperty("dinner.scan.image")));
		setContentView(loTv);
	}

	private String decode(String psPath) {
		Bitmap loBmp = null;
		try {
			byte[] laData = Files.readAllBytes(Paths.get(psPath));
			loBmp = BitmapFactory.decodeByteArray(laData, 0, laData.length);
		} catch (IOException | RuntimeException e) {
		}
		// A missing image or no code shows a fixed text at once, unlike zxing's CaptureActivity,
		// which keeps decoding camera frames until one succeeds.
		if (loBmp == null) {
			return "未识别到二维码";
		}
		int liW = loBmp.getWidth(), liH = loBmp.getHeight();
		int[] laPixels = new int[liW * liH];
		loBmp.getPixels(laPixels, 0, liW, 0, 0, liW, liH);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(liW, liH, laPixels)))).getText();
		} catch (NotFoundException e) {
			return "未识别到二维码";
		}
	}
}
