package com.dravania.backup.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base Logger Class, writing to the console and to a rolled log file
 */
public class Logger
{
  public enum LogLevel {

    /**
     * Messages pass when their value is at most the configured level. WARN (2) lets ERROR and WARN
     * through, and NONE (0) lets nothing through.
     */
    NONE(0), ERROR(1), WARN(2), INFO(3), DEBUG(4);
    private final int value;

    LogLevel(int val)
    {
      value = val;
    }

    public int value()
    {
      return value;
    }
  }


  private static LogLevel consoleLogLevel = LogLevel.DEBUG;
  private static LogLevel fileLogLevel = LogLevel.DEBUG;
  private static String logFileName = "Backup"; // Default logging file
  private static final boolean SHOW_TIMESTAMP = true;
  private static final boolean WRITE_TO_FILE = true;
  /**
   * -1 means the caller's stack depth has not yet been measured.
   */
  private static int traceLevel = -1; // Used for logger calling class/method
  /**
   * Only used inside logMsg, which always runs under the lock. SimpleDateFormat is not safe for
   * concurrent use.
   */
  private static SimpleDateFormat sdf = new SimpleDateFormat(
    "MM/dd/yyyy H:mm:ss");
  private static ReentrantLock lock = new ReentrantLock();

  // Logging
  private static File logFile = null;
  private static BufferedWriter logWriter = null;
  private static boolean logAvailable = false;

  // Log Roller Variables
  private static File logDirectory = null;


  //Public Methods

  //Setters
  //loglevels
  public static void setConsoleLogLevel(LogLevel logLevel)
  {
    try {
      lock.lock();
      consoleLogLevel = logLevel;
    } finally {
      lock.unlock();
    }

  }
  public static void setFileLogLevel(LogLevel logLevel)
  {

    try {
      lock.lock();
      fileLogLevel = logLevel;
    } finally {
      lock.unlock();
    }

  }

  //other setters
  public static void setLogPath(String logPath)
  {
    // A null path or one shorter than two characters turns file logging off and closes any open
    // log.
    if (logPath == null || (logPath.length() < 2))
    {
      try {
        lock.lock();
        if (logWriter != null)
        {
          logWriter.close();
          logWriter = null;
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        lock.unlock();
      }
      logDirectory = null;
      logAvailable = false;
      return;
    }
    try {
      System.out.println("Changing log file path to: " + logPath);
      lock.lock();

      // The same path as the current one changes nothing. The finally block still releases the
      // lock on this return.
      if (getLogPath() != null && logPath != null && getLogPath().equals(logPath))
      {
        return;
      }

      if (logWriter != null)
      {
        try {
          logWriter.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
        logWriter = null;

      }
      // Clearing logFile makes the next append open a file in the new directory.
      logFile = null;
      logDirectory = new File(logPath);
      if (!logDirectory.exists())
      {
        System.out.println("Success: " + logDirectory.mkdirs());

      }

      logAvailable = true;

    } finally {
      lock.unlock();
    }
  }

  public static void setLogFileName(String fileName)
  {
    logFileName = fileName;
  }
  //Getters
  public static String getLogFileName()
  {
    return logFileName;
  }

  public static String getLogPath()
  {
    return logDirectory + "";
  }


  //Private Methods
  /*
   * Appends a line to the log file
   */
  private static void appendToLog(String output)
  {

    if (!logAvailable)
    {
      return;
    }
    //test for log path

    if (getLogPath() == null)
    {
      System.err.println("log path is null");
      return;
    }

    // The file is opened lazily on first write, and again after each roll.
    if (logFile == null && logAvailable)
    {
      initLogFile();
    }
    if (logAvailable)
    {
      try
      {
        logWriter.write(output);
        logWriter.newLine();
        logWriter.flush();

        // Roll the log files once the current one exceeds 1 MB
        if (logFile.length() > 1048576)
        {
          if (logWriter != null)
          {
            logWriter.close();
          }
          logFile = null;
          logWriter = null;
          // After rolling, logFile is null, so the next append creates a fresh current file.
          rollLogs();

        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

  }

  /*
   INITIALIZATION OF LOG FILE
   */
  private static void initLogFile()
  {
    if (logDirectory == null)
    {
      return;
    }
    try {

      //check for existance
      if (!logDirectory.exists())
      {
        if (!logDirectory.mkdirs())
        {
          System.err.println("Unable to create log directory");
          logAvailable = false;
          return;
        }

      }

      //Check for existance (again)

      if (logDirectory.exists())
      {
        logFile = new File(logDirectory + File.separator + logFileName + ".log");
        if (!logFile.exists())
        {
          System.out.println("Creating log file: " + logFile);
          if (logFile.createNewFile())
          {
            System.out.println("success");
          }
          else
          {
            System.out.println("failed");
          }
        }
        else
        {
          System.out.println("logFile already exist");
        }
        // File logging stays enabled only if the file can be written.
        logAvailable = logFile.canWrite();
      }
      if (logAvailable)
      {
        System.out.println("Log File: " + logFile.getCanonicalFile());
        // Opened in append mode, so a restart keeps earlier entries below a separator line.
        logWriter = new BufferedWriter(new FileWriter(logFile, true));
        logWriter.write("------------------------------------------------------------------------------------------------------------------------------------");
        logWriter.newLine();
        logWriter.flush();
      }
      else
      {
        System.out.println("log not available");
      }
    } catch (Exception e) {
      logAvailable = false;
      logFile = null;
      logWriter = null;
      System.err.println("Unable to create log file: " + e.getMessage());
      e.printStackTrace();
    }


  }

  /**
   * Keeps at most five old logs, named "<name>1.log" (newest) to "<name>5.log" (oldest). The
   * oldest is deleted first. The others shift up from 4 down to 1, so no rename lands on a file
   * not yet moved.
   */
  private static void rollLogs()
    throws Exception
  {
    File oldFile = new File(logDirectory + File.separator + logFileName + "5.log");
    File newFile = null;
    if (oldFile.exists())
    {
      oldFile.delete();
    }
    for (int i = 4; i > 0; i--)
    {
      oldFile = new File(logDirectory + File.separator + logFileName + i + ".log");
      if (oldFile.exists())
      {
        newFile = new File(logDirectory + File.separator + logFileName + (i + 1) + ".log");
        oldFile.renameTo(newFile);
      }
    }
    // Roll the current log file over to <name>1.log

    oldFile = new File(logDirectory + File.separator + logFileName + ".log");
    if (oldFile.exists())
    {
      newFile = new File(logDirectory + File.separator + logFileName + "1.log");
      oldFile.renameTo(newFile);
    }


  }


  /**
   * Writes a debug message to the console
   *
   * @param msg The message to write to the console
   */
  public static void debug(Object msg)
  {
    try {
      lock.lock();
      logMsg(msg, LogLevel.DEBUG);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Writes an info message to the console
   *
   * @param msg The message to write
   */
  public static void info(Object msg)
  {
    try {
      lock.lock();
      logMsg(msg, LogLevel.INFO);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Writes a warning message to the console
   *
   * @param msg The message to write
   */
  public static void warn(Object msg)
  {
    try {
      lock.lock();
      logMsg(msg, LogLevel.WARN);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Writes an error message to the console
   *
   * @param msg The msg to write
   */
  public static void error(Object msg)
  {
    try {
      lock.lock();
      logMsg(msg, LogLevel.ERROR);
    } finally {
      lock.unlock();
    }
  }

  /**
   * "com.dravania.backup.ui.ConfigFrame" with method "initData" gives "ConfigFrame.initData".
   */
  private static String getClassDotMethod(StackTraceElement ste)
  {
    String cls = ste.getClassName();
    cls = cls.substring(cls.lastIndexOf('.') + 1, cls.length());
    String method = ste.getMethodName();
    return cls + "." + method;
  }

  /**
   * Logs messages to a log file and to the console
   *
   * @param msg The message to log
   * @param ll The loglevel to log
   */
  private static void  logMsg(Object msg, LogLevel ll)
  {

    String level = "";
    if (ll == LogLevel.DEBUG)
    {
      level = "DEBUG";
    }
    else if (ll == LogLevel.INFO)
    {
      level = "INFO";
    }
    else if (ll == LogLevel.WARN)
    {
      level = "WARN";
    }
    else if (ll == LogLevel.ERROR)
    {
      level = "ERROR";
    }

    // Find, once per session, the stack depth of the first frame outside the
    // Logger; that depth is reused to report the calling class.method
    if (traceLevel < 0)
    {
      StackTraceElement[] steArr = Thread.currentThread().getStackTrace();
      boolean foundSelf = false;
      for (int i = 0; i < steArr.length; i++)
      {
        String c1 = Logger.class.getName();
        String c2 = steArr[i].getClassName();

        if (c1.equals(c2))
        {
          foundSelf = true;
        }
        else if (foundSelf)
        {
          traceLevel = i;
          break;
        }
      }

    }


    //If a throwable object, get the stacktrace and log that
    if (msg instanceof Throwable) {
      msg = getStackTrace((Throwable) msg);
    }

    // Reuses the measured depth. This assumes every call reaches logMsg through exactly one public
    // level method, as debug/info/warn/error do.
    StackTraceElement ste = Thread.currentThread().getStackTrace()[traceLevel];

    String output = "[";

    if (SHOW_TIMESTAMP) {
      Date now = new Date();
      output += sdf.format(now) + " - ";
    }

    output += getClassDotMethod(ste) + " - " + level + "]  " + msg;

    // ERROR goes to standard error. Other levels go to standard output.
    if (ll.value() <= consoleLogLevel.value()) {
      if (ll == LogLevel.ERROR) {
        System.err.println(output);
      } else {
        System.out.println(output);
      }
    }

    if (ll.value() <= fileLogLevel.value()) {
      appendToLog(output);
    }

  }


  /**
   * To help with callers making this call, we can make the logger smart enough
   * to determine where the logger was called from and print the Trace
   *
   * @return The stacktrace starting from the caller of the log method
   */
  public static String getTrace(int noLevels)
  {
    try {
      lock.lock();
      String retVal = "";
      if (traceLevel >= 0)
      {
        String trace = "";
        StackTraceElement[] steArr = Thread.currentThread().getStackTrace();
        for (int i = traceLevel; i <= traceLevel + noLevels; i++)
        {

          if (i < steArr.length)
          {
            trace += getClassDotMethod(steArr[i]) + "<-";
          }
        }

        retVal = trace.substring(0, trace.length() - 2);
        return retVal;
      }
      else
      {
        retVal = "trace unavailable";
        return retVal;
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Renders the full printed stack trace, including causes, as one string.
   */
  private static String getStackTrace(Throwable t) {
    Writer result = new StringWriter();
    PrintWriter printWriter = new PrintWriter(result);
    t.printStackTrace(printWriter);

    return result.toString();
  }
}
