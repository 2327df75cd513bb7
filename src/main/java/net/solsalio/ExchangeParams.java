package net.solsalio;

/**
 * What one exchange run does: set by ExchangeService from the EXCHANGE intent, read by
 * ExchangeSession.
 */
final class ExchangeParams {

    /** -1 b2b, 0 send, 1 receive, 2 prepare, 3 send and receive, 4 send and prepare, 5 verification. */
    public int actionType;
    /**
     * 0 data (documents), 1 new photos, 2 all photos, 3 database backup, 4 settings, 5 profile,
     * 6 the previous package again.
     */
    public int dataType;
    /** Trace (route) the data is asked for; null for all. */
    public String trace;
    /** Client class the data is asked for; null for all. */
    public String className;
    /** Stock increments only (stany). */
    public boolean incremental;
}
