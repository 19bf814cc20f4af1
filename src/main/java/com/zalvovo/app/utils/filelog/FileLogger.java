/*
 * A lazily created singleton that prints each message whose level is at least DEBUG to System.out
 * and, when file logging is on, also writes it through a FileOutputWriter at the SystemInfo log
 * path. DISABLED starts as true and this class only ever sets it to true, so the constructor
 * creates no writer and only System.out output happens. The static helpers all reach the instance
 * through getInstance.
 */
package com.zalvovo.app.utils.filelog;

import com.zalvovo.app.SystemInfo;

public final class FileLogger {
	private FileOutputWriter w_;

	/**
	 * Levels double as indices into LOGNAMES, so with file logging on, a level outside 0 to 5
	 * throws in levelToString.
	 */
	public static final int TRACE = 0;
	public static final int DEBUG = 1;
	public static final int INFO = 2;
	public static final int WARN = 3;
	public static final int ERROR = 4;
	public static final int FATAL = 5;

	private static String[] LOGNAMES = { "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL" };
	private static boolean DISABLED = true;
	private final static Object SYSOUTLOG = new Object();

	/**
	 * With the threshold at DEBUG, TRACE messages are dropped and every level from DEBUG up
	 * passes.
	 */
	private final int LEVEL_THRESHOLD = DEBUG;

	private static FileLogger _instance = null;

	public static FileLogger getInstance()
	{
		if (_instance == null)
		{
			_instance = new FileLogger();
		}
		return _instance;
	}

	private FileLogger()
	{
		if (DISABLED)
		{
			System.out.println("FileLogger disabled!");
			w_ = null;
		}
		else
		{
			try
			{
				// Without a root URL, w_ stays null and log sends its file output to System.err
				// instead.
				if (SystemInfo.getRootUrl() != null)
				{
				  w_ = new FileOutputWriter(SystemInfo.getLogFileOnSdcardUrl());
					w_.initLogFile();
				}
			}
			catch (SecurityException se)
			{
				w_ = null;
				System.err.println("Cannot initialize logger: " + se.getMessage());
			}
			catch (Exception e)
			{
				// A general failure turns file logging off for the whole class, whereas a
				// SecurityException leaves it on with no writer, so messages also go to
				// System.err.
				DISABLED = true;
				w_ = null;
			}
		}
	}

	public void close()
	{
		if (!DISABLED && w_ != null)
		{
			w_.closeLogFile();
		}
	}

	public void log(int level, String message)
	{
		if (isLogLevelEnabled(level))
		{
			logToSysout(level, message);
			// Every accepted message has already gone to System.out, so with file logging on but
			// no writer it is printed a second time, to System.err.
			if (!DISABLED)
			{
				if (w_ != null)
				{
				  w_.writeLogMessage(levelToString(level), message);
				}
				else
				{
					System.err.println(levelToString(level) + " " + message);
				}
			}
		}
	}

	public void log(int level, String message, StackTraceElement[] e)
	{
		if (isLogLevelEnabled(level))
		{
			logToSysout(level, message);
			if (!DISABLED)
			{
				if (w_ != null)
				{
					w_.writeLogMessage(levelToString(level), message, e);
				}
				else
				{
					System.err.println(levelToString(level) + " " + message);
				}
			}
		}
	}


	public static void trace(String s)
	{
		getInstance().log(TRACE, s);
	}

	public static void debug(String s)
	{
		getInstance().log(DEBUG, s);
	}

	public static void info(String s)
	{
		getInstance().log(INFO, s);
	}

	public static void warn(String s)
	{
		getInstance().log(WARN, s);
	}

	public static void error(String s)
	{
		getInstance().log(ERROR, s);
	}

	public static void error(Throwable e)
	{
		// The throwable's text goes straight to System.out and is printed again by log at ERROR.
		System.out.println(""+e);
		getInstance().log(ERROR, e.toString());
	}

	public static void error(Throwable e, StackTraceElement[] eSt)
	{
		getInstance().log(ERROR, e.toString(), eSt);
	}


	public static boolean isLogLevelEnabled(int level)
	{
		// Goes through getInstance, so even a level check creates the logger.
		return getInstance().LEVEL_THRESHOLD <= level;

	}


	private String levelToString(int level)
	{
		return LOGNAMES[level];
	}

	private void logToSysout(int level, String message)
	{
		// One static lock serializes printing across threads and across instances.
		synchronized (SYSOUTLOG)
		{
			// Every level, including unknown ones, prints the message unchanged, without its level
			// name.
			switch (level)
			{
			case TRACE: System.out.println(message); break;
			case DEBUG: System.out.println(message); break;
			case INFO: System.out.println(message); break;
			case WARN: System.out.println(message); break;
			case ERROR:
			case FATAL: System.out.println(message); break;
			default: System.out.println(message); break;
			}
		}
	}
}
