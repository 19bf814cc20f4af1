package com.zalvovo.app.exceptions;

/**
 * Used, when no Internet connection is available.
 */
public class NoInternetConnection extends Exception
{

    /**
     * Fixed value keeps serialized instances compatible across builds that change this class.
     */
    private static final long serialVersionUID = -3179914226734220674L;

    /**
     * Constructor. Specify the super constructor so that the Exception will have some meaningful information with the
     * stack trace.
     * 
     * @param detailedMessage
     *            detailed message
     */
    public NoInternetConnection(String detailedMessage)
    {
        super(detailedMessage);
    }
}
