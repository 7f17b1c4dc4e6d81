/*
 * Runs one shared Android camera preview through static state. openCamera opens a camera, filters
 * its supported preview and picture sizes, restores or picks a picture size, and applies both
 * sizes. attachToContainer then places the SurfaceView in a layout, and surfaceCreated fits the
 * surface to the screen and starts the preview. A touch on the surface calls focusAt, whose
 * focusing flag makes takePicture refuse until focusing ends. The size dialogs and resizePreview
 * stop the preview, reconfigure the open camera and restart it, and the chosen picture size is
 * kept in a private file across launches.
 */
package strand.app.camera_mini;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public final class CameraPreview 
{
	/**
	 * Layout that currently holds surfaceView. attachToContainer sets it and release clears it, so
	 * it is null between opening a camera and attaching the view.
	 */
	private static FrameLayout container;

	/**
	 * Supported sizes as {width, height} pairs in the camera's own order. Preview sizes are
	 * limited to the screen; picture sizes are not.
	 */
	public static ArrayList<Integer[]> previewSizes, pictureSizes;
	/**
	 * Currently applied sizes as two-element {width, height} arrays. The dialogs write into these
	 * arrays in place.
	 */
	public static int[] previewSize, pictureSize;
	public static int screenWidth, screenHeight;
	/**
	 * Picture size persisted in camera_data.txt. Zero means no size is saved, or the saved one is
	 * not supported.
	 */
	public static int savedWidth = 0, savedHeight = 0;

	/**
	 * Screen-space bounds of the fitted surface, used to turn touch points into focus coordinates.
	 */
	public static Rect previewRect;
	public static int cameraIndex = 0;
	public static Camera camera;
	public static SurfaceView surfaceView;
	public static SurfaceHolder holder;
	/**
	 * True from the moment an autofocus starts until its callback runs or the camera is released.
	 * While it is set, takePicture and focusAt refuse.
	 */
	private static boolean autoFocusing = false;

	public static Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{}

		@Override
		public void surfaceCreated(SurfaceHolder _holder)
		{
			holder = _holder;
			// Fits the preview's aspect ratio to the screen, trying full width first and full
			// height if that is too tall. For a 1080x1920 screen and a 1920x1080 preview, height =
			// 1080*1080/1920 = 607, which fits.
			int width = screenWidth;
			int height = width * previewSize[1] / previewSize[0];
			if (height > screenHeight)
			{
		        height = screenHeight;
				width = height * previewSize[0] / previewSize[1];
			}

			LayoutParams lp = new LayoutParams(width, height);
			lp.gravity = Gravity.CENTER;
			surfaceView.setLayoutParams(lp);

			// Centres the rect the way CENTER gravity does: with the numbers above, top = (1920 -
			// 607) / 2 = 656 and left = 0.
			previewRect = new Rect(0, 0, width, height);
			int left = (screenWidth - previewRect.width()) / 2;
			int top = (screenHeight - previewRect.height()) / 2;
			previewRect.offsetTo(left, top);

			// If the surface cannot be attached, the preview is left stopped.
			try{ camera.setPreviewDisplay(CameraPreview.holder); }
			catch(Exception ex){ return; }

		    // Restarts the preview that attachToContainer stopped.
		    camera.startPreview();

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{}
	};

	/**
	 * Keeps the sizes that are no larger than the limits in either dimension and skips null
	 * entries. A non-positive limit becomes 10000, which lets every size through.
	 */
	private static ArrayList<Integer[]> filterSizes(List<Size> sizes, int maxWidth, int maxHeight)
	{
		if (maxWidth <= 0)
		{
			maxWidth = 10000;
		}
		if (maxHeight <= 0)
		{
			maxHeight = 10000;
		}
		ArrayList<Integer[]> filtered = new ArrayList<Integer[]>();
		for (int i = 0; i < sizes.size(); ++i)
		{
			Size s = sizes.get(i);
			if (s == null)
			{
				continue;
			}
			if (s.width > maxWidth || s.height > maxHeight)
			{
				continue;
			}
			filtered.add(new Integer[] { s.width, s.height });
		}
		return filtered;
	}

	/**
	 * Creates the SurfaceView whose creation callback starts the preview. Call it before
	 * attachToContainer, which adds surfaceView to the layout.
	 */
	public static void createPreviewView()
	{
		surfaceView = new SurfaceView(MiniCameraUtils.appContext);
		holder = surfaceView.getHolder();
		holder.addCallback(surfaceCallback);
		// Push buffers are required for a camera preview on old Android versions and are ignored
		// on newer ones.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// AutoFocus処理。
		surfaceView.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// Only a press starts focusing, but every event is consumed so that moves and
				// releases do not reach other views.
				if (event.getAction() != MotionEvent.ACTION_DOWN)
		    	{
		    		return true;
		    	}
				// A translucent full-screen overlay shows a focusing message until the autofocus
				// callback removes it.
				TextView textView = new TextView(MiniCameraUtils.appContext);
				textView.setGravity(Gravity.CENTER);
				textView.setBackgroundColor(0x80000000);
				textView.setTextColor(0xFFFFFFFF);
				textView.setText("フォーカス合わせ中...");
				if (MiniCameraUtils.useEnglish)
				{
					textView.setText("Set the focus...");
				}
				container.addView(textView, new FrameLayout.LayoutParams(screenWidth, screenHeight, Gravity.CENTER));
				// getX and getY are relative to the surface, so adding previewRect's corner gives
				// the screen coordinates focusAt expects. If focusAt refuses, no callback will
				// remove the overlay, so it is removed here.
				if (!CameraPreview.focusAt(event.getX() + previewRect.left, event.getY() + previewRect.top, textView, null))
				{
					container.removeView(textView);
				}
				return true;
			}
		});
	}

	/**
	 * Moves to the next camera index, wrapping to 0, and reopens. With fewer than two cameras or
	 * below API 9 nothing changes.
	 */
	public static void switchCamera(int width, int height)
	{
		int numOfCameras = Camera.getNumberOfCameras();
		if (numOfCameras < 2)
		{
			return;
		}
		if (Build.VERSION.SDK_INT < 9)
		{
			return;
		}
		++cameraIndex;
		if (cameraIndex >= numOfCameras)
		{
			cameraIndex = 0;
		}
		openCamera(cameraIndex, width, height);
	}

	public static void reopenCamera(int width, int height)
	{
		openCamera(cameraIndex, width, height);
	}

	/**
	 * Opens camera index and configures sizes for a screen of width by height. The previous camera
	 * is released first, which also detaches surfaceView, so attachToContainer must be called
	 * again afterwards.
	 */
	private static void openCamera(int index, int width, int height)
	{
		// The saved picture size is read only on the first open, while no preview size has been
		// chosen yet.
		if (previewSize == null)
		{
			try
			{
				ContextWrapper contextWrapper = new ContextWrapper(MiniCameraUtils.appContext);
				FileInputStream inputStream = contextWrapper.openFileInput("camera_data.txt");
				BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				String text = null;
				// The file holds key lines, each followed by a value line. Unknown lines are
				// skipped, and a missing file is caught, leaving the saved size at 0.
				while ((text = r.readLine()) != null)
				{
					if (text.equals("save_w"))
					{
						if ((text = r.readLine()) != null)
					    {
							savedWidth = Integer.valueOf(text);
						}
					}
					else if (text.equals("save_h"))
					{
						if ((text = r.readLine()) != null)
					    {
							savedHeight = Integer.valueOf(text);
						}
					}
				}
				r.close();
			}
			catch (IOException e){ }
		}
		CameraPreview.release();
		screenWidth = width;
		screenHeight = height;
		cameraIndex = index;
		camera = Camera.open(index);
		Parameters parameters = camera.getParameters();
		previewSizes = filterSizes(parameters.getSupportedPreviewSizes(), screenWidth, screenHeight);
		pictureSizes = filterSizes(parameters.getSupportedPictureSizes(), -1, -1);

		previewSize = chooseSize(previewSizes, screenWidth, screenHeight);
		boolean b = false;
		// A saved size is reused only if the camera still supports it exactly. Otherwise it is
		// cleared, and a fresh size is chosen and saved.
		if (savedWidth > 0 && savedHeight > 0)
		{
			for (int i = 0; i < pictureSizes.size(); ++i)
			{
				if (pictureSizes.get(i)[0] == savedWidth && pictureSizes.get(i)[1] == savedHeight)
				{
					b = true;
					break;
				}
			}
			if (b)
			{
				pictureSize = new int[] { savedWidth, savedHeight };
			}
			else
			{
				savedWidth = savedHeight = 0;
			}
		}

		if (savedWidth <= 0 || savedHeight <= 0)
		{
			pictureSize = chooseSize(pictureSizes, screenWidth, screenHeight);
			saveSettings();
		}

		parameters.setPreviewSize(previewSize[0], previewSize[1]);
		parameters.setPictureSize(pictureSize[0], pictureSize[1]);
	    camera.setParameters(parameters);
	    // Keeps the saved fields equal to the applied picture size, so saveSettings writes the
	    // current choice.
	    savedWidth = pictureSize[0];
	    savedHeight = pictureSize[1];
	}

	/**
	 * プレビューサイズから、プレビュー枠のサイズを再計算し、あてはめる。プレビューサイズは「おすすめ」に自動変更。
	 */
	public static void resizePreview()
	{
		// Parameters are changed only while the preview is stopped. CameraPanel is then told the
		// fitted surface size.
		camera.stopPreview();
		Parameters parameters = camera.getParameters();
		previewSizes = filterSizes(parameters.getSupportedPreviewSizes(), screenWidth, screenHeight);
		previewSize = chooseSize(previewSizes, screenWidth, screenHeight);
		parameters.setPreviewSize(previewSize[0], previewSize[1]);
		camera.setParameters(parameters);
		int width = screenWidth;
		int height = width * previewSize[1] / previewSize[0];
		if (height > screenHeight)
		{
			height = screenHeight;
			width = height * previewSize[0] / previewSize[1];
		}

		LayoutParams lp = new LayoutParams(width, height);
		lp.gravity = Gravity.CENTER;
		surfaceView.setLayoutParams(lp);

		camera.startPreview();
		CameraPanel.layoutPreviewSize(width, height);
	}

	/**
	 * Lists every preview size as WxH. A size gets a marker if ImageUtils says it cannot be
	 * allocated, or otherwise a "recommended" tag if it lies between half and all of the
	 * recommended width and height. With 1080x1920 recommended, 800x600 is not tagged because 600
	 * is below 960.
	 */
	public static void showPreviewSizeDialog(int recommendedWidth, int recommendedHeight, final TextView textView, final String prefix)
	{
		final String[] items = new String[previewSizes.size()];
		for (int i = 0; i < previewSizes.size(); ++i)
		{
			int width = previewSizes.get(i)[0];
			int height = previewSizes.get(i)[1];
			boolean canAllocate = ImageUtils.canAllocate(width, height);
			items[i] = width + "x" + height;
			if (!canAllocate)
			{
				items[i] += " (メモリ不足)";
			}
			else if (width <= recommendedWidth && width >= recommendedWidth / 2 && height <= recommendedHeight && height >= recommendedHeight / 2)
			{
				items[i] += " (推奨)";
			}
		}
		final String[] itemsToShow = items.clone();
		new AlertDialog.Builder(MiniCameraUtils.appContext)
			.setTitle("撮影サイズ").setCancelable(true).setItems(itemsToShow, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which indexes previewSizes directly, because the items were built in the same
				// order.
				int width = previewSizes.get(which)[0];
				int height = previewSizes.get(which)[1];
				boolean canAllocate = ImageUtils.canAllocate(width, height);
				// A size that cannot be allocated is still applied; the toast and the (!) prefix
				// only warn.
				if (!canAllocate)
				{
					String msg = "メモリ不足で強制終了の可能性が高いです。";
					if (MiniCameraUtils.useEnglish)
					{
						msg = "The possibility of forced termination is high due to insufficient memory.";
					}
					Toast.makeText(MiniCameraUtils.appContext, msg, Toast.LENGTH_LONG).show();
				}
				// Writes into the shared array, so every later reader sees the new size.
				previewSize[0] = width;
				previewSize[1] = height;
				String text = prefix + " " + previewSize[0] + "x" + previewSize[1] + " ";
				if (!canAllocate)
				{
					text = "(!) " + text;
				}
				textView.setText(text);

    			camera.stopPreview();

    			width = previewSize[0];
    			height = previewSize[1];
    			// Within the screen's width and height, the surface is given the
    			// preview's own pixel size. Beyond them, it is fitted to the screen.
    			if (width > MiniCameraUtils.screenWidth || height > MiniCameraUtils.screenHeight)
    			{
    				width = screenWidth;
    				height = width * previewSize[1] / previewSize[0];
    				if (height > screenHeight)
    				{
    					height = screenHeight;
    					width = height * previewSize[0] / previewSize[1];
    				}
    			}
    			LayoutParams lp = new LayoutParams(width, height);
    			lp.gravity = Gravity.CENTER;
    			surfaceView.setLayoutParams(lp);

    		    Parameters parameters = camera.getParameters();
    	    	parameters.setPreviewSize(previewSize[0], previewSize[1]);
    		    camera.setParameters(parameters);
    		    camera.startPreview();

    		    dialog.cancel();

    		    CameraPanel.layoutPreviewSize(width, height);
			}
		}).show();
	}

	/**
	 * Works like the preview dialog but for picture sizes, and the choice also becomes the saved
	 * size.
	 */
	public static void showPictureSizeDialog(int recommendedWidth, int recommendedHeight, final TextView textView, final String prefix)
	{
		String[] items = new String[pictureSizes.size()];
		for (int i = 0; i < pictureSizes.size(); ++i)
		{
			int width = pictureSizes.get(i)[0];
			int height = pictureSizes.get(i)[1];
			boolean canAllocate = ImageUtils.canAllocate(width, height);
			items[i] = width + "x" + height;
			if (!canAllocate)
			{
				items[i] += " (メモリ不足)";
			}
			else if (width <= recommendedWidth && height <= recommendedHeight && width >= recommendedWidth / 2 && height >= recommendedHeight / 2)
			{
				items[i] += " (推奨)";
			}
		}
		final String[] itemsToShow = items.clone();
		new AlertDialog.Builder(MiniCameraUtils.appContext)
			.setTitle("撮影サイズ").setCancelable(true).setItems(itemsToShow, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				int width = pictureSizes.get(which)[0];
				int height = pictureSizes.get(which)[1];
				boolean canAllocate = ImageUtils.canAllocate(width, height);
				if (!canAllocate)
				{
					String msg = "メモリ不足で強制終了の可能性が高いです。";
					if (MiniCameraUtils.useEnglish)
					{
						msg = "The possibility of forced termination is high due to insufficient memory.";
					}
					Toast.makeText(MiniCameraUtils.appContext, msg, Toast.LENGTH_LONG).show();
				}
				pictureSize[0] = width;
				pictureSize[1] = height;
				savedWidth = pictureSize[0];
				savedHeight = pictureSize[1];
				String text = prefix + " " + pictureSize[0] + "x" + pictureSize[1] + " ";
				if (!canAllocate)
				{
					text = "(!) " + text;
				}
				textView.setText(text);
    			camera.stopPreview();

    			Parameters parameters = camera.getParameters();
    			// Changing the picture size resets the preview to the recommended size, replacing
    			// any manual preview choice.
    			previewSize = chooseSize(previewSizes, screenWidth, screenHeight);
    		    parameters.setPreviewSize(previewSize[0], previewSize[1]);
    	    	parameters.setPictureSize(pictureSize[0], pictureSize[1]);
    		    camera.setParameters(parameters);
    		    camera.startPreview();
    		    // Persists the new picture size so that the next launch restores it.
    		    saveSettings();
    		    dialog.cancel();
			}
		}).show();
	}

	/**
	 * The first pass scans in list order and accepts a size only if both dimensions are at least
	 * the current best and within the limits. For [640x480, 1280x720, 800x600] under 1080x1920, it
	 * takes 640x480, then 1280x720, and rejects 800x600, giving 1280x720.
	 */
	private static int[] chooseSize(ArrayList<Integer[]> sizes, int maxWidth, int maxHeight)
	{
		if (maxWidth <= 0)
		{
			maxWidth = 10000;
		}
		if (maxHeight <= 0)
		{
			maxHeight = 10000;
		}
		int w = 0;
		int h = 0;
		for (int i = 0; i < sizes.size(); ++i)
		{
			int ww = sizes.get(i)[0];
			int hh = sizes.get(i)[1];

			if (w <= ww && ww <= maxWidth)
			{
				if (h <= hh && hh <= maxHeight)
				{
					w = ww;
					h = hh;
				}
			}
		}
		// If no size fits, the fallback starts from the first entry and moves to any entry no
		// larger in both dimensions. sizes must not be empty here, because element 0 is read.
		if (w > 0 && h > 0)
		{
			return new int[]{ w, h };
		}
		w = sizes.get(0)[0];
		h = sizes.get(0)[1];
		for (int i = 1; i < sizes.size(); ++i)
		{
			int ww = sizes.get(i)[0];
			int hh = sizes.get(i)[1];

			if (w >= ww && h >= hh)
			{
				w = ww;
				h = hh;
			}
		}

		return	new int[]{ w, h };
	}

	/**
	 * Can be called with no open camera or no container; each step is skipped when its field is
	 * null.
	 */
	public static void release()
	{
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// A released camera never calls a pending autofocus back, so its flag is cleared here.
		autoFocusing = false;
		if (container != null)
		{
			container.removeView(surfaceView);
			container = null;
		}
	}

	/**
	 * Moves surfaceView into the new layout at child index 1, so it sits above child 0, such as a
	 * block added by ViewFactory.addColoredView. Returns false before any camera is open, and the
	 * preview stays stopped until surfaceCreated restarts it.
	 */
	public static boolean attachToContainer(FrameLayout container)
	{
		SurfaceView sv = surfaceView;
		if (camera == null)
		{
			return false;
		}
		camera.stopPreview();
		if (CameraPreview.container != null)
		{
			CameraPreview.container.removeView(sv);
		}

		CameraPreview.container = container;
		container.addView(sv, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		return true;
	}

	/**
	 * Returns false while focusing or with no camera; otherwise only the JPEG callback is passed.
	 */
	public static boolean takePicture(PictureCallback callback)
	{
		if (autoFocusing || camera == null)
		{
			return false;
		}
		camera.takePicture(null, null, callback);
		return true;
	}

	/**
	 * 自動フォーカス処理。Android 4_0以上のみ。
	 * @return フォーカスを投げるなら true
	 */
	public static boolean focusAt(float x, float y, final View overlay, final View label)
	{
	    if (autoFocusing || Build.VERSION.SDK_INT < 14)
		{
	    	return false;
		}

	    // Requires an open camera.
	    Parameters params = camera.getParameters();
		int maxFocusAreas = params.getMaxNumFocusAreas();
		// Set for every autofocus, also on a camera without focus areas, which focuses anyway.
		autoFocusing = true;
		if (maxFocusAreas > 0)
		{
		    //タッチした位置に合わせたいRectを作る
			int focusX = (int)x - previewRect.left;
			int focusY = (int)y - previewRect.top;
			// Maps preview pixels to the camera's -1000..1000 area space: on a 1080-wide preview,
			// x = 540 gives 2000*540/1080 - 1000 = 0.
			focusX = 2000 * focusX / previewRect.width() - 1000;
		    focusY = 2000 * focusY / previewRect.height() - 1000;

			// Clamping the centre to ±950 keeps the 100-unit square inside ±1000. A touch at x = 0
			// gives -1000, which is clamped to -950, so the square spans -1000 to -900.
			focusX = (focusX < -950) ? -950 : focusX;
			focusX = (focusX > 950) ? 950 : focusX;
			focusY = (focusY < -950) ? -950 : focusY;
			focusY = (focusY > 950) ? 950 : focusY;

		    Rect r = new Rect(focusX - 50, focusY - 50, focusX + 50, focusY + 50);

			List<Camera.Area> areas = new ArrayList<Camera.Area>();

			areas.add(new Camera.Area(r, 1));

			params.setFocusAreas(areas);

			// The same square also sets metering when the camera supports metering areas.
			if (params.getMaxNumMeteringAreas() > 0)
			{
				params.setMeteringAreas(areas);
			}
			camera.setParameters(params);
		}

		// Started after the focus areas are set, so the camera focuses on the touched spot.
	    camera.autoFocus(new AutoFocusCallback()
	    {
			@Override
			public void onAutoFocus(boolean success, Camera camera)
			{
				// label is only faded to transparent, not removed.
				if (label != null)
				{
					TextView textView = (TextView)label;
					textView.setBackgroundColor(0x00000000);
					textView.setTextColor(0x00000000);
				}
				if (overlay != null && container != null)
				{
					container.removeView(overlay);
				}
				autoFocusing = false;
			}
		});
		return true;
	}

	/**
	 * Overwrites camera_data.txt with the key and value lines that openCamera reads. Write errors
	 * are ignored.
	 */
	private static void saveSettings()
	{
		try
		{
			ContextWrapper contextWrapper = new ContextWrapper(MiniCameraUtils.appContext);
			FileOutputStream outputStream =
				contextWrapper.openFileOutput("camera_data.txt", Context.MODE_PRIVATE);
			PrintWriter writer =
				new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			writer.write("save_w");
			writer.println();
			writer.write("" + savedWidth);
			writer.println();
			writer.write("save_h");
			writer.println();
			writer.write("" + savedHeight);
			writer.println();
			writer.close();
		}
		catch (IOException e){ }
	}
}
