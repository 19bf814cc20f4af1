package com.zalvovo.app.exceptions;

/**
 * Used, when the application is out of date.
 */
public class AppOutOfDate extends Exception
{
	/**
	 * Fixed so serialized instances stay readable when the class body changes.
	 */
	private static final long serialVersionUID = 702161492443685582L;

	/**
	 * Constructor. Specify the super constructor so that the Exception will have some meaningful
	 * information with the stack trace.
	 *
	 * @param detailedMessage detailed message
	 */
	public AppOutOfDate(String detailedMessage)
	{
		super(detailedMessage);
	}
}
