/*
 * Reacts to connectivity broadcasts by starting work that was parked while the device was offline.
 * Other code stores at most one web-service call and one sync task through the setters, and any
 * number of queued requests through addRequest. All three live in static fields guarded by the TAG
 * lock. When a broadcast reports a connected network, onConnected starts pending tasks, drops
 * finished ones, and runs and empties the queue.
 */
package com.zalvovo.app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.net.ConnectivityManagerCompat;

import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class NetworkStateReceiver extends BroadcastReceiver
{
	private static final String TAG = NetworkStateReceiver.class.getSimpleName();

	private static WebUtil.CallWebService callWebService;

	private static AsyncTask<Void, Void, Void> syncTask;

	private static ArrayList<WebUtil.CallWebService> requests;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		CustomLog.i(TAG, "Network connectivity changed");

		if (intent.getExtras() != null)
		{
			ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo =
				ConnectivityManagerCompat.getNetworkInfoFromBroadcast(connectivityManager, intent);

			// Only a connected state triggers the parked work; a connecting or disconnected state,
			// or a missing NetworkInfo, does nothing here.
			if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)
			{
				onConnected(context);

				CustomLog.i(TAG, "Network " + networkInfo.getTypeName() + " connected");
			}
		}

		// This is checked separately from the block above. The extra defaults to false, so a
		// broadcast without it logs nothing.
		if (intent.getExtras() != null
			&& intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
				Boolean.FALSE))
		{
			CustomLog.e(TAG, "There's no network connectivity");
		}
	}

	private void onConnected(Context aContext)
	{
		synchronized (TAG)
		{
			if (callWebService != null)
			{
				// An AsyncTask can be executed only once, so only a PENDING task is started. A
				// RUNNING one is left alone, and a FINISHED one is dropped so it is not retried.
				switch (callWebService.getStatus())
				{
					case PENDING:
						callWebService.execute(new Metadata[0]);
						break;
					case RUNNING:
						break;
					case FINISHED:
						callWebService = null;
						break;

					default:
						break;
				}
			}

			if (syncTask != null)
			{
				switch (syncTask.getStatus())
				{
					case PENDING:
						syncTask.execute();
						break;
					case RUNNING:
						break;
					case FINISHED:
						syncTask = null;
						break;
					default:
						break;
				}
			}

			// Each queued request is executed and removed in the same pass, so one connection
			// starts every queued request once and later broadcasts find the queue empty.
			if (requests != null && !requests.isEmpty())
			{
				Iterator<WebUtil.CallWebService> iterator = requests.iterator();
				while (iterator.hasNext())
				{
					iterator.next().execute(new Metadata[0]);
					iterator.remove();
				}
			}
		}
	}

	public static void addRequest(WebUtil.CallWebService callWebService)
	{
		synchronized (TAG)
		{
			if (requests == null)
			{
				requests = new ArrayList<WebUtil.CallWebService>();
			}
			requests.add(callWebService);
		}
	}

	public static boolean setCallWebService(WebUtil.CallWebService callWebService)
	{
		boolean result = true;
		synchronized (TAG)
		{
			// A pending or finished task is replaced with a warning. A running one is kept and
			// false is returned, so the new task is not stored.
			if (NetworkStateReceiver.callWebService != null)
			{
				if (NetworkStateReceiver.callWebService.getStatus() == AsyncTask.Status.RUNNING)
				{
					CustomLog.e(TAG, "Unable to override task. Current task is running.");
					result = false;
				}
				else
				{
					CustomLog.w(TAG, "Overriding existing task: "
						+ NetworkStateReceiver.callWebService.toString());
				}
			}

			if (result)
			{
				NetworkStateReceiver.callWebService = callWebService;
			}
		}
		return result;
	}

	public static boolean setSyncTask(AsyncTask<Void, Void, Void> syncTask)
	{
		boolean result = true;
		synchronized (TAG)
		{
			if (NetworkStateReceiver.syncTask != null)
			{
				if (NetworkStateReceiver.syncTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					CustomLog.e(TAG, "Unable to override task. Current task is running.");
					result = false;
				}
				else
				{
					CustomLog.w(TAG, "Overriding existing task: "
						+ NetworkStateReceiver.syncTask.toString());
				}
			}

			if (result)
			{
				NetworkStateReceiver.syncTask = syncTask;
			}
		}
		return result;
	}
}
