package com.zalvovo.app.utils.filelog;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends FileLogger's messages, one line each, to the log file.
 */
public class FileOutputWriter
{
	private final String path;
	private PrintWriter writer;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public FileOutputWriter(String path)
	{
		this.path = path;
	}

	/**
	 * Opens the file for appending; earlier content is kept.
	 */
	public synchronized void initLogFile() throws IOException
	{
		writer = new PrintWriter(new FileWriter(path, true), true);
	}

	public synchronized void closeLogFile()
	{
		if (writer != null)
		{
			writer.close();
			writer = null;
		}
	}

	/**
	 * Writes "date level message". Nothing is written before initLogFile or after closeLogFile.
	 */
	public synchronized void writeLogMessage(String level, String message)
	{
		if (writer != null)
		{
			writer.println(dateFormat.format(new Date()) + " " + level + " " + message);
		}
	}

	/**
	 * Writes the message followed by one "\tat element" line per stack element.
	 */
	public synchronized void writeLogMessage(String level, String message, StackTraceElement[] stackTrace)
	{
		writeLogMessage(level, message);
		if (writer != null && stackTrace != null)
		{
			for (StackTraceElement element : stackTrace)
			{
				writer.println("\tat " + element);
			}
		}
	}
}
