package com.zalvovo.app.exceptions;

/**
 * Used, when no valid ticket is available.
 */
public class NoValidTicket extends Exception
{
    /**
     * Fixed value keeps serialized instances compatible across builds that change this class.
     */
    private static final long serialVersionUID = 6890224256810872499L;

    /**
     * Constructor. Specify the super constructor so that the Exception will have some meaningful information with the
     * stack trace.
     * 
     * @param detailedMessage
     *            detailed message
     */
    public NoValidTicket(String detailedMessage)
    {
        super(detailedMessage);
    }
}
