/*
 * A watchdog that wakes every five minutes and checks when each registered thread last called
 * ping. If any entry is older than ten minutes, it logs a full thread dump. ping writes
 * name-to-time entries into a shared ConcurrentHashMap, and run also installs a default handler
 * that logs uncaught exceptions.
 */
package br.com.zenmeren.util.fila;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DumpThreads implements Runnable
{
  private static final Logger LOG   = Logger.getLogger("thread-management");
  private static final int    DEZMINUTOS = 1000 * 60 * 10;

  private static final Map<String,Long> MAP = new ConcurrentHashMap<String,Long>();

  public static void ping()
  {
    // Keyed by thread name, so a later ping overwrites the earlier one, and threads with the same
    // name share a single entry.
    MAP.put(Thread.currentThread().getName(), System.currentTimeMillis());
  }

  public void run()
  {
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
    {
      public void uncaughtException(Thread t, Throwable e)
      {
        LOG.error("Exception nao prevista finalizou a thread: " + t.getName(), e);
      }
    });

    // waitForIt restores the interrupt flag after an interrupted sleep, so the loop exits on the
    // next check.
    while (!Thread.currentThread().isInterrupted())
    {
      waitForIt();
      ThreadInfo[] infos = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);

      boolean estaInativa = false;
      for(Map.Entry<String,Long> entry : MAP.entrySet())
      {
        if((System.currentTimeMillis() - entry.getValue()) > DEZMINUTOS)
        {
          LOG.warn(String.format("Thread '%s' parada a mais de 10 minutos", entry.getKey()));
          estaInativa = true;
        }
      }

      if(estaInativa)
      {
        for (ThreadInfo info : infos)
        {
          LOG.warn(info);
        }
      }
    }
  }

  private void waitForIt()
  {
    try
    {
      TimeUnit.MINUTES.sleep(5);
    }
    catch (InterruptedException e)
    {
      LOG.error(e.getMessage(), e);
      Thread.currentThread().interrupt();
    }
  }
}
