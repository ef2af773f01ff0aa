/*
 * Rate-limits log events with a counter shared between the filter thread and a timer thread. Each
 * accepted event raises the count, and once it reaches maxLogsPerMinute further events are denied.
 * A daemon timer lowers the count by one every 60000/maxLogsPerMinute milliseconds, starting one
 * minute after construction. Both sides lock this filter instance.
 */
package br.com.zenmeren.util;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class Log4jMinutelyFrequencyFilter extends Filter
{

    private static final int MAX_LOGS_PER_MINUTE_PADRAO = 20;

    private int maxLogsPerMinute = MAX_LOGS_PER_MINUTE_PADRAO;

    private int count;
    private Timer timer;


    public Log4jMinutelyFrequencyFilter()
    {
        // The constructor starts the timer, so every filter instance owns its own timer thread.
        schedule();
    }


    private void schedule()
    {
        // Cancelling any existing timer first means rescheduling never leaves two timers draining
        // the same counter.
        if (timer != null)
        {
            timer.cancel();
        }

        timer = null;
        timer = new Timer(Log4jMinutelyFrequencyFilter.class.getSimpleName(), true);
        // maxLogsPerMinute must be positive here because it divides 60000. With the default 20 the
        // period is 3000 ms, so one slot frees every 3 seconds.
        long period = 60000L / maxLogsPerMinute;
        timer.schedule(new Decrementador(), 60000L, period);
    }


    @Override
    public synchronized int decide(LoggingEvent event)
    {
        // NEUTRAL leaves the event to later filters and the appender. DENY drops it without
        // counting it.
        if (count < maxLogsPerMinute)
        {
            add();
            return Filter.NEUTRAL;
        }
        else
        {
            return Filter.DENY;
        }
    }


    private synchronized void add()
    {
        count++;
    }

    class Decrementador extends TimerTask
    {

        @Override
        public void run()
        {
            decrement();
        }


        private void decrement()
        {
            synchronized (Log4jMinutelyFrequencyFilter.this)
            {
                if (count > 0)
                {
                    count--;
                }
            }
        }

    }

}
