/*
 * Shows a full-screen live camera preview on a SurfaceView and lets the user take a JPEG picture,
 * review it, save or discard it, and cycle the flash mode. The camera opens lazily: initPreview
 * calls initCamera once the surface has a non-zero size, and startPreview does nothing until
 * surfaceChanged has marked the camera configured. The camera, inPreview and cameraConfigured
 * fields are shared by the surface callback, the menu actions and the lifecycle methods.
 * releaseResources closes the camera on pause, on inactivity and on destroy, and the next
 * startPreview reopens it through initPreview. A captured frame is decoded on the UI thread,
 * rotated for display, and written under the app root by savePicture.
 */
package com.zalvovo.app.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.fragments.views.CameraMenuFragment;
import com.zalvovo.app.fragments.views.MenuFragment;
import com.zalvovo.app.persistance.model.actions.menu.Cancel;
import com.zalvovo.app.persistance.model.actions.menu.SavePicture;
import com.zalvovo.app.persistance.model.actions.menu.TakePicure;
import com.zalvovo.app.persistance.model.actions.menu.ToggleFlash;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.ArrayUtils;
import com.zalvovo.app.utils.ImageUtils;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public  class CameraFragment extends FullscreenFragment {
	
	//Camera ids
	int mDefaultCameraId;
	/**
	 * Id passed to Camera.open on API 9 and above. onCreate sets it to the same back-facing id as
	 * mDefaultCameraId, and nothing here changes it later.
	 */
	int mCurrentCamera;
	int mNumberOfCameras;
	int mCameraCurrentlyLocked;
	
	//Preview
	private SurfaceView preview=null;
    private SurfaceHolder previewHolder=null;
	private Callback callback=null;
	private Camera camera=null;
	/**
	 * Set by startPreview and cleared by onPictureTaken, surfaceDestroyed and releaseResources. It
	 * stops a running preview from being started twice and tells releaseResources whether
	 * stopPreview is needed.
	 */
	private boolean inPreview=false;
	/**
	 * Set only from surfaceChanged. Until it is true, startPreview returns without touching the
	 * camera.
	 */
	private boolean cameraConfigured=false;
    /**
     * Current flash mode, one of the three values the flash toggle cycles through. initPreview
     * applies it only if the device lists it as supported, and uses off otherwise.
     */
    private String cameraFlash="auto";
    /**
     * While this is "auto" on API 14 and above, initPreview asks for continuous picture focus
     * instead.
     */
    private String cameraFocus="auto";
    
    //Image saving
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
	 
    //Menu
    private CameraMenuFragment cameraMenuFragment;
    
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Enable fullscreen
    	setFullscreenEnabled(true);
    	
		// Camera.getNumberOfCameras needs API 9. Below that, one camera is assumed and initCamera
		// uses Camera.open() without an id.
		if(App.availableInAPI(Build.VERSION_CODES.GINGERBREAD)){
			mNumberOfCameras = Camera.getNumberOfCameras();
		}else{
			mNumberOfCameras=1;
		}
        
        if(App.availableInAPI(Build.VERSION_CODES.GINGERBREAD)){
	        // Find the ID of the default camera
	        CameraInfo cameraInfo = new CameraInfo();
	        // Each back-facing camera overwrites both ids, so with several back cameras the last
	        // one wins. With none, both ids stay 0.
	        for (int i = 0; i < mNumberOfCameras; i++) {
	            Camera.getCameraInfo(i, cameraInfo);
	            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
	                mDefaultCameraId = i;
	                mCurrentCamera = i;
	            }
	        }
        }
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		
		// create surface view
		preview = new SurfaceView(getActivity());
		preview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		previewHolder = preview.getHolder();
		
		
		callback=new Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
			}

			// Runs after the surface is created and again on every size change, so the camera is
			// configured with the final surface size. initPreview returns false while the frame is
			// still 0x0, and that false keeps startPreview idle.
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				if(isActive()){
					cameraConfigured=initPreview();
			  	   	startPreview();
				}
			}

			// Only the preview stops here. The camera stays open until releaseResources. The next
			// surfaceChanged starts the preview again.
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (camera!=null) {
					camera.stopPreview();
				}
				inPreview=false;
			}
		};
		previewHolder.addCallback(callback);
		
		cameraMenuFragment = new CameraMenuFragment(this, new TakePicure() {
			
			// Holds the decoded, rotated frame from capture until the user picks Save or Cancel.
			// Save hands it to savePicture, which recycles it; Cancel recycles it here.
			private Bitmap bitmap;
			
			@Override
			public void onMenuInterface(MenuFragment menuFragment, View clicked) {
				
				menuFragment.hide();
				
				final View v = preview;
				
				if(v!=null && camera!=null){
					
					//Take Picture
					camera.takePicture(null, null,
						new PictureCallback() {
						
						// Preview stops after takePicture, so inPreview is cleared here to let
						// startPreview run again after Save or Cancel. Only the JPEG callback is
						// passed. Decoding is posted to the UI thread because the result becomes a
						// view background.
						public void onPictureTaken(final byte[] data, Camera camera) {
							
							inPreview=false;
							
							if(activity!=null){
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
		
										try {
		
											Options options=null;
		
											// Decode image
											options = new BitmapFactory.Options();
		
											options.inDither = false;
											// Purgeable and input-shareable options let the
											// decoder keep a reference to data instead of copying
											// it. A 32 KB scratch buffer is supplied for decoding.
											options.inPurgeable = true;
											options.inInputShareable = true;
											options.inTempStorage = new byte[32 * 1024];
		
											options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
											bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		
		
											// On API 11 and above, the back camera in portrait
											// gives 90, the front camera in portrait gives 270,
											// and anything else gives 0. Below API 11, only
											// portrait versus landscape matters. findCameraId
											// returns 0 when no camera faces the asked way; with a
											// single back camera at id 0 both lookups return 0,
											// and the back-portrait test runs first.
											int degrees = 0;
										    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
										    	if(mDefaultCameraId==findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK)  && MainFragmentActivity.isPortaitMode()){
											        degrees=90;
										    	}else if(mDefaultCameraId==findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT)  && MainFragmentActivity.isPortaitMode()){
										    		degrees=270;
										    	}else if(mDefaultCameraId==findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT) ){
										    		degrees=0;
										    	}
										    }else{
										    	if(MainFragmentActivity.isPortaitMode()){
									    			degrees=90;
									    		}else{
									    			degrees=0;
										    	}
										    }
		
											bitmap =ImageUtils.rotate(bitmap, degrees);
		
											// The still image is shown as the SurfaceView
											// background, covering the stopped preview until Save
											// or Cancel sets the background to null.
											App.applyBackground(preview, new BitmapDrawable(getResources(), bitmap));
		
											MenuFragment menuFragment = new MenuFragment(CameraFragment.this, new SavePicture() {
												
											@Override
												public void onMenuInterface(MenuFragment menuFragment, View clicked) {
													
												menuFragment.hide();
		
												App.applyBackground(v, null);
		
												savePicture(bitmap);
		
												// inPreview was cleared in onPictureTaken, so the
												// guard in startPreview lets the preview restart.
												startPreview();
		
											};
											}, new Cancel() {
												
											@Override
												public void onMenuInterface(MenuFragment menuFragment, View clicked) {
													
													menuFragment.hide();
													
													App.applyBackground(v, null);
													
													bitmap.recycle();
													bitmap=null;
													
													startPreview();
													
												}													
												
											});
		
											if(menuFragment!=null){
												menuFragment.show();
											}
		
										} catch (Exception e) {
		
											// Any exception while decoding, rotating or building
											// the menu ends here. A toast is shown instead of the
											// Save/Cancel menu.
											activity.runOnUiThread(new  Runnable() {
												
												@Override
												public void run() {
													Toast.makeText(activity, "Image could not be saved.", Toast.LENGTH_SHORT).show();
												}
											});
										}
		
									}
		
								});
		
		
							}
						}
					});
					
				}
			}
		}, new ToggleFlash() {
			
	    	// Parallel arrays: the same index pairs a flash mode with its icon, so both arrays
	    	// must keep the same order and length.
	    	private String[] cameraFlashModes = new String[]{Camera.Parameters.FLASH_MODE_AUTO,Camera.Parameters.FLASH_MODE_OFF,Camera.Parameters.FLASH_MODE_ON};
			private int[] cameraFlashIcons = new int[]{R.drawable.ic_action_flash_automatic,R.drawable.ic_action_flash_off,R.drawable.ic_action_flash_on};

			@Override
			public void onMenuInterface(MenuFragment menuFragment,View clicked) {
				
	    		if(camera!=null){
	    			Parameters parameters = camera.getParameters();
	    			if(parameters!=null){
		    			
		    			//Calculate new index
		    			int flashModeIndex = ArrayUtils.getNext(cameraFlashModes,cameraFlash);
		    			
		    			//Save cameraFlash
		    			cameraFlash=cameraFlashModes[flashModeIndex];
		    			// cameraFlash was updated before this call, so a later initPreview applies
		    			// the same mode after the camera is reopened. Here the new mode is also
		    			// set on the open camera right away.
		    			parameters.setFlashMode(cameraFlash);
		    			camera.setParameters(parameters);
		    			
		    			if(clicked instanceof ImageView){
		    				((ImageView)clicked).setImageResource(cameraFlashIcons[flashModeIndex]);
		    			}
	    			}
	    		}
	    				
				
			}

			
			@Override
			public int getIconResource() {
				// Looks up the icon at the index of the current mode, so the button matches
				// cameraFlash when the menu is built.
				return cameraFlashIcons[ArrayUtils.getCurrent(cameraFlashModes,cameraFlash)];
			} 
		});
		
		// the menus are added to this fragment's view, so the preview goes inside a ViewGroup
		view.addView(preview);
		return view;

	}
	
	@Override
    public void onResume() {
		super.onResume();
        // onResume and onPause both act only while the fragment is active. onFragmentActiveDelayed
        // and onFragmentInactive cover the changes in active state.
        if(isActive()){
        	startPreview();
        }
    }
	
	@Override
    public void onPause() {
    	super.onPause();
    	if(isActive()){
    		releaseResources();
    	}
    }
    
	@Override
	public void onDestroyView() {
		if(previewHolder!=null){
	    	// Removing the callback stops a later surfaceChanged from reopening the camera after
	    	// the view is gone.
	    	previewHolder.removeCallback(callback);
		}
		if(cameraMenuFragment!=null){
			cameraMenuFragment.remove();
		}
    	super.onDestroyView();
    }
    
	@Override
    public void onDestroy() {
		// Runs even when the fragment is inactive. If the camera is already null, releaseResources
		// only resets inPreview.
		releaseResources();
    	super.onDestroy();
    }

	public void savePicture(Bitmap bitmap){
		 // mkdir creates only the last level, "pictures", so the root directory must already
		 // exist. If the folder can be neither found nor created, nothing is written and no toast
		 // appears.
		 File filePath = new File(SystemInfo.getRootUrl() + "/pictures");
		 
		 if(filePath.exists() || filePath.mkdir()){
		 
		 // The timestamp has one-second resolution, so two saves within the same second get the
		 // same file name.
		 String photoFile = "Picture_" + dateFormat.format(new Date()) + ".jpg";
		 
		 File picFile = new File(filePath.getPath() + File.separator + photoFile);
		 
		 FileOutputStream fos=null;
		 // compress reports a failed write by returning false; a file that can't be opened throws.
		 boolean saved=false;
		 try{
		 	 fos=new FileOutputStream(picFile);
		 	 if(bitmap!=null){
			 	 // Quality 100 is the highest JPEG setting. The bitmap is recycled right after
			 	 // compressing, so the caller must not draw it again.
			 	 saved=bitmap.compress(Bitmap.CompressFormat.JPEG,100, fos);
			 	 bitmap.recycle();
		 	 }
		 }catch(Exception e){
			CustomLog.e(TAG, e);
		 }finally{
			  if(fos!=null){
				  try {
					fos.close();
				} catch (Exception e) {
					CustomLog.e(TAG, e);				
				}
			  }
		 }
		 	
		 // saved stays false if the stream fails to open, the bitmap is null, or compress returns
		 // false.
		 makeToast(saved ? "Picture saved" : "Image could not be saved.",Toast.LENGTH_SHORT);
		 								 
		 }
		 

	}
	
	/************************
	 * Private methods
	 ******************************************/
	
	private void initCamera(){
		// Opens a camera only when none is held, so repeated initPreview calls reuse the open
		// camera. Display orientation is set once per open.
		if(camera==null){
			if(App.availableInAPI(Build.VERSION_CODES.GINGERBREAD)){
				camera=Camera.open(mCurrentCamera);
			}else{
				camera=Camera.open();
			}
			setCameraDisplayOrientation(getActivity(),mDefaultCameraId,camera); 
		}
	}
	
	@SuppressLint("NewApi")
	private void startPreview() {
    	   // Waits for surfaceChanged to set cameraConfigured. The inPreview check keeps a running
    	   // preview from being restarted.
    	   if (cameraConfigured) {
    		   final MasterFragmentActivity activity = (MasterFragmentActivity)getActivity();
    		   if(activity!=null && isActive() && !inPreview){
        	 	   
    			   // Calling initPreview again reopens the camera if releaseResources closed it
    			   // after the surface was configured. It also reapplies size, flash and focus.
    			   initPreview();
	        	   if(camera!=null){
	        	   		camera.startPreview();
		        	   inPreview=true;
	        	   
		        	   // Runs one autofocus pass after the preview starts. On API 14 and above,
		        	   // the callback cancels autofocus so the focus mode set in initPreview can
		        	   // resume.
		        	   camera.autoFocus(new Camera.AutoFocusCallback() {
						
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
					        if (App.availableInAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
					        	camera.cancelAutoFocus();
					        }
						}
					   });
					  
		        	   // The camera menu appears only once a preview is actually running.
		        	   cameraMenuFragment.show();
	        	   }
	        	
        	   }
        	   
    	   }
    	
    }	
    
	@SuppressLint("InlinedApi") 
    private boolean initPreview() {
		boolean success=false;
		int width=0;
		int height=0;		
		if(previewHolder!=null){
			// The frame's right and bottom edges serve as the surface width and height.
			width=previewHolder.getSurfaceFrame().right;
			height=previewHolder.getSurfaceFrame().bottom;
		}
    	
        // A 0x0 frame means layout has not finished. The method returns false without opening the
        // camera.
        if (width!=0 && height!=0) {
            
			initCamera();
			
        	if(camera!=null && previewHolder.getSurface()!=null){
        		
				try {
					// If attaching the display throws, the error is only logged; parameters are
					// still applied and success is still reported.
					camera.setPreviewDisplay(previewHolder);
				}catch (Throwable t) {
					CustomLog.e(TAG,"Exception in initPreview");
				}
	            Camera.Parameters parameters=camera.getParameters();
	            
	            //Set best preview for device
				if(MainFragmentActivity.isPortaitMode()){
					// Supported sizes are matched against the swapped dimensions in portrait. For
					// example, a 1080x1920 portrait surface is matched as width 1920.
					int heightTemp =width;
					width=height;
					height=heightTemp;
				}
				

		       	// Only width is matched. Height is ignored. The picture size is picked the same way
		       	// from the supported picture sizes.
		       	Size size = getPreviewSize(parameters.getSupportedPreviewSizes(), width, height);
				if (size != null) {
					parameters.setPreviewSize(size.width, size.height);
				}
				size = getPreviewSize(parameters.getSupportedPictureSizes(), width, height);
				if (size != null) {
					parameters.setPictureSize(size.width, size.height);
				}
	            				
				//Set flashmode
				List<String> mSupportedFlashModes = parameters.getSupportedFlashModes();
				// Applies the chosen flash mode only when the device reports it as supported, and
				// falls back to off otherwise, including when the device reports no flash modes.
				if(mSupportedFlashModes!=null && mSupportedFlashModes.contains(cameraFlash)){
					parameters.setFlashMode(cameraFlash);
				}else{
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
							
				 // set continuous picture focus on API 14 and above
				parameters.setFocusMode(cameraFocus=="auto" && App.availableInAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)?Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:cameraFocus);
				
				// All changes are built on one Parameters copy and pushed to the camera in this
				// single call.
				camera.setParameters(parameters);
				  
				success=true;
        	}
        }
        return success;
    }   

	private void releaseResources() {
   	 	if (camera!=null) {
		 if (inPreview) {
			 camera.stopPreview();
		 }
		 // The camera is set to null after release, so initCamera opens a fresh one later.
		 // Clearing inPreview lets startPreview run after the reopen.
		 camera.setPreviewCallback(null);
		 camera.release();
		}
	 	camera=null;
	 	inPreview=false;
	 
    }	    
    
	/**
	 * Keeps the first size and replaces it only with a size whose width is strictly closer to the
	 * target, so ties keep the earlier entry. It returns at once on an exact width match. Example:
	 * widths 640, 1280, 1920 with target 1080 give differences 440, 200, 840, so 1280 is chosen. A
	 * null or empty list yields null.
	 */
	private Size getPreviewSize(List<Size> sizes, int width, int height) {
        if (sizes != null) {
            Camera.Size selectedSize = null;    
            for (Camera.Size size : sizes) {
                if (selectedSize == null) {
                	selectedSize = size;
                } else if (Math.abs(selectedSize.width - width) > Math.abs(size.width- width)) {
                    selectedSize = size;
                }
    
                // if we hit the exact notation for this device, we break
                // the loop and return this size
                if (selectedSize.width == width) {
                    return selectedSize;
                }
            }
            return selectedSize;
        }
        return null;    
    }	    
    
	@SuppressLint("NewApi")
	private int findCameraId(int camera) {
        
		// Returns the first id whose facing matches. Below API 9, or when no camera matches, it
		// returns 0.
		if(App.availableInAPI(Build.VERSION_CODES.GINGERBREAD)){
	        // Find the ID of the camera
	        CameraInfo cameraInfo = new CameraInfo();
	        for (int i = 0; i < mNumberOfCameras; i++) {
	            Camera.getCameraInfo(i, cameraInfo);
	            if (cameraInfo.facing == camera) {
	                return i;
	            }
	        }
		}
        return 0;
    }	   
    
	@SuppressLint("NewApi")
	public void setCameraDisplayOrientation(FragmentActivity activity,int cameraId, Camera camera) {
	     int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
	     int degrees = 0;
	     switch (rotation) {
	         case Surface.ROTATION_0: degrees = 0; break;
	         case Surface.ROTATION_90: degrees = 90; break;
	         case Surface.ROTATION_180: degrees = 180; break;
	         case Surface.ROTATION_270: degrees = 270; break;
	     }
	
	     // Display rotation 0/90/180/270 maps to the same number of degrees. Back camera:
	     // (orientation − degrees + 360) % 360, e.g. orientation 90 at rotation 0 gives 90. Front
	     // camera: the sum is mirrored, e.g. orientation 270 at rotation 90 gives (270+90)%360 =
	     // 0, then (360−0)%360 = 0.
	     if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
	         android.hardware.Camera.CameraInfo info =
	                 new android.hardware.Camera.CameraInfo();
	         android.hardware.Camera.getCameraInfo(cameraId, info);
	         int result;
	         if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	             result = (info.orientation + degrees) % 360;
	             result = (360 - result) % 360;  // compensate the mirror
	         } else {  // back-facing
	             result = (info.orientation - degrees + 360) % 360;
	         }
	         camera.setDisplayOrientation(result);
	     } else {
	         // API level 10 and below
	         switch (rotation) {
	         // Below API 11, only natural rotation sets an orientation (90); other rotations leave
	         // the camera's default.
	         case Surface.ROTATION_0:
	        	 camera.setDisplayOrientation(90);
	             break;
	         
	     }
	
	 }		 
	}

	@Override
	public void refresh() {


	}
	
	@Override
    public void onFragmentActiveDelayed() {
    	super.onFragmentActiveDelayed();
    	// Starts the preview after a delayed activation. It still does nothing until
    	// surfaceChanged has set cameraConfigured.
    	startPreview();
    }
	
	@Override
    public void onFragmentInactive() {
    	super.onFragmentInactive();
    	// Closes the camera as soon as the fragment goes inactive. The next activation reopens it
    	// through startPreview and initPreview.
    	releaseResources();
		if(cameraMenuFragment!=null){
		}
    }

}
