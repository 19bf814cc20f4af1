/*
 * Plays one local video file, found by the frame's path under the app root, inside a
 * RelativeLayout, with an ImageView laid over the same area. Playback starts and a MediaController
 * is attached once the VideoView reports it is prepared. When the fragment goes inactive, a still
 * taken from the file is painted onto the overlay and the VideoView is stopped and detached;
 * onFragmentActive hides the overlay and puts the view back. onDestroyView stops playback and
 * nulls the view, which the prepared callback checks before doing anything.
 */
package com.zalvovo.app.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.persistance.model.elements.Video;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.views.ViewUtils;

public class VideoFragment extends MasterFragment
{
	private VideoView videoView;
	private String videoFilePath;
	private ImageView fakeCover;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		final RelativeLayout videoFrame = new RelativeLayout(context);
		videoFrame.setLayoutParams(container.getLayoutParams());

		MediaPlayer mediaPlayer = new MediaPlayer();
		
		Video video = (Video) getAbstractFrame();
		
		videoView = new VideoView(activity);
		
		int videoViewId = App.generateViewId();
		videoView.setId(videoViewId);
		
		videoFilePath = FileUtils.newFileString(SystemInfo.getRootUrl(), video.getVideoPath());
		// Only an existing file is set as the view's path; otherwise the view gets no source.
		if (FileUtils.newFile(videoFilePath).exists())
		{
			videoView.setVideoPath(videoFilePath);
			try
			{
				mediaPlayer.setDataSource(videoFilePath);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		mediaPlayer.release();

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mediaPlayer)
			{
				// The view may have been nulled by onDestroyView before preparation finishes.
				if (videoView != null)
				{
					MediaController mediaController = new MediaController(activity);
					videoView.setMediaController(mediaController);
					// show(int) takes a timeout in milliseconds, so passing the duration keeps the
					// controls up for about as long as the video runs.
					mediaController.show(mediaPlayer.getDuration());
					mediaController.setAnchorView(videoFrame);
					videoView.requestFocus();
					videoView.start();
				}
			}
		});

		videoFrame.addView(videoView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		fakeCover = new ImageView(context);

		RelativeLayout.LayoutParams paramsFakeCover = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Aligning both top and bottom to the video makes the overlay cover exactly its vertical
		// extent, so a still frame sits where the video was.
		paramsFakeCover.addRule(RelativeLayout.ALIGN_TOP, videoViewId);
		paramsFakeCover.addRule(RelativeLayout.ALIGN_BOTTOM, videoViewId);

		videoFrame.addView(fakeCover, paramsFakeCover);

		return videoFrame;
	}

	@Override
	public void refresh()
	{
	}

	@Override
	public void onDestroyView()
	{
		if(videoView != null)
		{
			videoView.stopPlayback();
			// Dropping the controller and listener means nothing restarts or controls playback on
			// this view once it is removed.
			videoView.setMediaController(null);
			videoView.setOnPreparedListener(null);
			ViewUtils.removeFromParent(videoView);
			videoView = null;
		}
		
		// The overlay's image is recycled before the superclass tears down the view hierarchy.
		ViewUtils.recycleImageView(fakeCover);
		super.onDestroyView();
	}

	@SuppressLint("NewApi")
	private Bitmap getBitmap()
	{
		Bitmap b = null;

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Any failure to read the file is logged and leaves the result null, so the overlay
			// then gets a drawable without a bitmap.
			retriever.setDataSource(videoFilePath);
			b = retriever.getFrameAtTime(videoView.getCurrentPosition());
		}
		catch (final Exception e)
		{
			CustomLog.e(TAG, e);
		}
		return b;
	}

	@Override
	public void onFragmentActive()
	{
		super.onFragmentActive();
		
		// onFragmentInactive took the video view out and showed a still frame; the view goes back
		// in its place and prepares the video again once attached.
		if(videoView != null && videoView.getParent() == null && getView() instanceof ViewGroup)
		{
			if(fakeCover != null)
			{
				fakeCover.setVisibility(View.GONE);
			}
			// Added at index 0, the view sits beneath the overlay; the parent check above lets
			// repeated calls add it only once.
			videoView.setVisibility(View.VISIBLE);
			((ViewGroup) getView()).addView(videoView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public void onFragmentInactive()
	{
		super.onFragmentInactive();
		
		if(videoView != null)
		{
			if(fakeCover != null)
			{
				// The still is taken while the view is still attached, before playback stops and
				// the view is removed.
				App.applyBackground(fakeCover, new BitmapDrawable(getResources(), getBitmap()));
				fakeCover.setVisibility(View.VISIBLE);
			}	

			videoView.setVisibility(View.GONE);
			videoView.stopPlayback();
			ViewUtils.removeFromParent(videoView);
		}
	}
}
