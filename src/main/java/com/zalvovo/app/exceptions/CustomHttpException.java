package com.zalvovo.app.exceptions;

/**
 * The Class CustomHttpException.
 */
public class CustomHttpException extends org.apache.http.HttpException
{
	private static final long serialVersionUID = 4113677689527204133L;

	/**
	 * The Enum HttpCode.
	 */
	public enum HttpCode
	{

		/** The ok. */
		OK(200, "Standard response for successful HTTP requests."),

		/** The bad request. */
		BAD_REQUEST(400, "The request cannot be fulfilled due to bad syntax."),

		/** The unauthorized. */
		UNAUTHORIZED(401,
			"Similar to 403 Forbidden, but specifically for use when authentication is required and has failed or has not yet been provided."),

		/** The forbidden. */
		FORBIDDEN(403,
			"The request was a valid request, but the server is refusing to respond to it. Unlike a 401 Unauthorized response, authenticating will make no difference."),

		/** The not found. */
		NOT_FOUND(404,
			"The requested resource could not be found but may be available again in the future. Subsequent requests by the client are permissible."),

		/** The too many requests. */
		TOO_MANY_REQUESTS(429,
			"The user has sent too many requests in a given amount of time. Intended for use with rate limiting schemes."),

		/** The no response. */
		NO_RESPONSE(444,
			"Used in Nginx logs to indicate that the server has returned no information to the client and closed the connection (useful as a deterrent for malware)."),

		/** The internal error. */
		INTERNAL_ERROR(500,
			"A generic error message, given when an unexpected condition was encountered and no more specific message is suitable."),

		/**
		 * Codes are compared as plain ints, so adding a constant makes getHttpCode return it
		 * instead of UNKNOWN_ERROR.
		 */
		SERVICE_UNAVAILABLE(503,
			"The server is currently unavailable (because it is overloaded or down for maintenance). Generally, this is a temporary state."),

		/** Chosen when the HttpCode returned by the server is not defined in the Enum. */
		UNKNOWN_ERROR(1000, "Error which is used, when no other error code was chosen.");

		/** The value. */
		private int value;

		/** The message. */
		private String message;

		/**
		 * Instantiates a new http code.
		 *
		 * @param aValue
		 *            the a value
		 * @param aMessage
		 *            the a message
		 */
		private HttpCode(int aValue, String aMessage)
		{
			value = aValue;
			message = aMessage;
		}

		/**
		 * Gets the http code by value.
		 *
		 * @param aValue
		 *            the a value
		 * @return the http code by value
		 */
		public static HttpCode getHttpCode(int aValue)
		{
			// Linear search over all constants; the first whose value matches wins.
			for (HttpCode httpCode : values())
			{
				if (httpCode.value == aValue)
				{
					return httpCode;
				}
			}
			// Any code not listed, e.g. 302 or 502, maps here; 1000 also maps here because it is
			// this constant's own value.
			return UNKNOWN_ERROR;
		}
	}

	/** The http code. */
	private HttpCode httpCode = HttpCode.OK;

	/**
	 * Instantiates a new custom http exception.
	 *
	 * @param aHttpCode
	 *            the a http code
	 */
	public CustomHttpException(HttpCode aHttpCode)
	{
		// A null code keeps the default OK, so getHttpCode never returns null.
		if (aHttpCode != null)
		{
			httpCode = aHttpCode;
		}
	}

	/**
	 * Instantiates a new custom http exception.
	 * 
	 * @param aHttpCode exception code
	 */
	public CustomHttpException(int aHttpCode)
	{

		// Never null: unlisted codes become UNKNOWN_ERROR.
		httpCode = HttpCode.getHttpCode(aHttpCode);
	}

	/* (non-Javadoc)
	 * @see java.lang.Throwable#getMessage() */
	@Override
	public String getMessage()
	{
		// Example: NOT_FOUND gives "[404, NOT_FOUND] The requested resource could not be found
		// ..."
		String detailedMessage = "[" + httpCode.value + ", " + httpCode.name() + "] ";

		detailedMessage += httpCode.message;

		return detailedMessage;
	}

	public HttpCode getHttpCode()
	{
		return httpCode;
	}

}
