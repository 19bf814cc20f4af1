/*
 * Turns a failed HttpURLConnection response into an exception and maps its status code to a user
 * message and a login result. Codes 401 and 403 mean wrong credentials. Every other code means a
 * server error, including the -1 left when no code could be read.
 */
package com.zalvovo.app.exceptions;

import com.zalvovo.app.App;
import com.zalvovo.app.fragments.login.AbstractLoginFragment;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpException extends Exception
{
	/**
	 * serial
	 */
	private static final long serialVersionUID = -5220838916091472432L;

	private String message = "Unknown error.";

	private int responseCode = -1;

	public HttpException(HttpURLConnection aHttpURLConnection)
	{
		super();
		if (aHttpURLConnection != null)
		{
			try
			{
				// getResponseCode can throw IOException; in that case responseCode stays -1 and
				// the message keeps its default. A null connection also keeps both defaults.
				responseCode = aHttpURLConnection.getResponseCode();
				message =
					aHttpURLConnection.getURL()
						+ " => "
						+ aHttpURLConnection.getResponseMessage()
						+ ":"
						+ responseCode;
			}
			catch (IOException e)
			{
				CustomLog.e(HttpException.class.getSimpleName(), e.getMessage(), Thread
					.currentThread().getStackTrace());
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Throwable#getMessage() */
	@Override
	public String getMessage()
	{
		return message;
	}

	public String getUserMessage()
	{
		String errorMessage = App.getStringResource(R.string.msg_serverError);
		switch (responseCode)
		{
			case 401:
			case 403:
				errorMessage = App.getStringResource(R.string.msg_wrongCredentials);
				break;

			default:
				break;
		}
		return errorMessage;
	}

	public AbstractLoginFragment.Result getError()
	{
		AbstractLoginFragment.Result result = AbstractLoginFragment.Result.SERVER_ERROR;
		// For example, 404 or 500 keeps SERVER_ERROR.
		switch (responseCode)
		{
			case 401:
			case 403:
				result = AbstractLoginFragment.Result.WRONG_CREDENTIALS;
				break;

			default:
				break;
		}
		return result;
	}
}
