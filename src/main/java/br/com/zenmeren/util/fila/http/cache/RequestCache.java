/*
 * Tracks HTTP requests with a deadline and aborts those still registered once the deadline passes.
 * The first getInstance call creates one process-wide instance and starts a single-thread
 * scheduler that runs cleanup at a fixed rate. Later calls must pass identical settings or get
 * InvalidInitializationException. put registers a request with deadline now plus expireMs, and
 * remove unregisters it. Because put and remove run on caller threads while cleanup runs on the
 * scheduler thread, the map is concurrent.
 */
package br.com.zenmeren.util.fila.http.cache;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.log4j.Logger;

public class RequestCache {

    private static final Logger LOG = Logger.getLogger(RequestCache.class);

    /**
     * Default cleanup schedule used by the one-argument getInstance: first run after 1 second,
     * then every second.
     */
    private static final Integer PERIOD_SECONDS = 1;
    private static final Integer INITIAL_DELAY_SECONDS = 1;

    /**
     * Written only inside the synchronized getInstance, which gives every caller the same
     * instance.
     */
    private static RequestCache instance;

    /**
     * Always in milliseconds, whatever unit is; unit applies only to the cleanup schedule.
     */
    private final long expireMs;
    private final long initialDelay;
    private final long period;
    private final TimeUnit unit;
    private final ScheduledExecutorService exe;
    /**
     * Maps each tracked request to its absolute deadline in epoch milliseconds.
     */
    private final Map<HttpUriRequest, Long> cache =
            new ConcurrentHashMap<HttpUriRequest, Long>();

    private RequestCache(final long expireMs,
                        final long initialDelay,
                        final long period,
                        final TimeUnit unit) {
        this.expireMs = expireMs;
        this.initialDelay = initialDelay;
        this.period = period;
        this.unit = unit;

        // One worker thread runs cleanup first after initialDelay and then every period, in unit.
        this.exe = Executors.newScheduledThreadPool(1);
        this.exe.scheduleAtFixedRate(this::cleanup, initialDelay, period, unit);
    }

    /**
     * For example, getInstance(30000) asks for a 30-second expiry with cleanup every second. It
     * fails if the instance already exists with a different expiry.
     */
    public static RequestCache getInstance(final long expireMs) throws InvalidInitializationException {

        return getInstance(expireMs,
                INITIAL_DELAY_SECONDS,
                PERIOD_SECONDS,
                TimeUnit.SECONDS);
    }

    /**
     * Synchronized so that threads racing on the first call still create only one instance and one
     * scheduler.
     */
    public static synchronized RequestCache getInstance(final long expireMs,
                                           final long initialDelay,
                                           final long period,
                                           final TimeUnit unit)
            throws InvalidInitializationException {

        if (instance == null) {
            instance = new RequestCache(expireMs, initialDelay, period, unit);
        } else if (!hasThisConfiguration(instance, expireMs, initialDelay, period, unit)) {
            throwInvalidInitializationException(instance, expireMs, initialDelay, period,
                    unit);
        }
        return instance;
    }

    private static boolean hasThisConfiguration(RequestCache instance,
                                                long expireMs,
                                                long initialDelay,
                                                long period,
                                                TimeUnit unit) {

        // All four settings must match. For example, an instance created with expireMs 60000
        // rejects a later request for 30000.
        return instance.expireMs == expireMs &&
                instance.initialDelay == initialDelay &&
                instance.period == period &&
                instance.unit.equals(unit);
    }

    private static void throwInvalidInitializationException(RequestCache instance,
                                                           long expireMs,
                                                           long initialDelay,
                                                           long period,
                                                           TimeUnit unit)
            throws InvalidInitializationException {

        String actualConfiguration =
                buildConfigurationMessage(instance.expireMs, instance.initialDelay,
                        instance.period, instance.unit);
        String newConfiguration =
                buildConfigurationMessage(expireMs, initialDelay, period, unit);
        String msg =
                String.format("Instancia ja criada com outra configuracao. Atual: (%s), Nova: (%s)",
                        actualConfiguration, newConfiguration);
        throw new InvalidInitializationException(msg);
    }

    private static String buildConfigurationMessage(long expireMs,
                                                    long initialDelay,
                                                    long period,
                                                    TimeUnit unit) {
        String placeholder = "expireMs: %s, initialDelay: %s, period: %s, unit: %s";

        // A null unit is shown as an empty string.
        return String.format(placeholder, expireMs, initialDelay, period,
                Optional.ofNullable(unit).map(TimeUnit::name).orElse(""));
    }

    public void put(HttpUriRequest request) {
        // Putting the same request again replaces its deadline, which restarts its expiry window.
        this.cache.put(request, System.currentTimeMillis() + expireMs);
    }

    public void remove(HttpUriRequest request) {
        this.cache.remove(request);
    }

    /**
     * Expired requests are collected into a list before any are aborted, so the map is not changed
     * while it is being streamed. The comparison is strict: with a put at 1000 ms and expireMs
     * 5000, the deadline is 6000. A run at 6000 keeps the request and a run at 6001 aborts it.
     */
    private void cleanup() {
        long now = System.currentTimeMillis();

        List<HttpUriRequest> expired = this.cache.entrySet().stream()
                .filter(e -> e.getValue() < now)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        expired.forEach(r -> {
            try {
                // Requests already aborted are only removed, with no log line.
                if (!r.isAborted()) {
                    LOG.warn(String.format("A requisicao (HASHCODE:%s) %s sera abortada.",
                            r.hashCode(), r));
                    r.abort();
                }
            } finally {
                // Always drop the entry so the same request is never aborted twice.
                this.cache.remove(r);
            }
        });
    }
}
