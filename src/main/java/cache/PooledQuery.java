/*
 * Records a SQL string and its bind arguments in reusable objects, kept in a static pool keyed by
 * capacity. obtain takes the smallest pooled object whose capacity is at least argCount, or makes
 * a new one. Callers then record arguments through the bind methods, and bindTo replays them by
 * index onto a real program. release returns the object to the pool, which is trimmed when it
 * grows past its limit.
 */
package cache;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import sqlite.SqlQuery;
import sqlite.SupportSQLiteProgram;

public class PooledQuery implements SqlQuery, SupportSQLiteProgram {

    /** Pooled SqlQuery objects bucketed by maximum argument count — TreeMap needed for ceilingEntry(). */
    static final TreeMap<Integer, PooledQuery> pool = new TreeMap<>();

    // Bind type codes stored in bindTypes[]
    private static final int NULL   = 1;
    private static final int LONG   = 2;
    private static final int DOUBLE = 3;
    private static final int STRING = 4;
    private static final int BLOB   = 5;

    private volatile String sql;
    private final int[]    bindTypes;
    final long[]   longArgs;
    final double[] doubleArgs;
    final String[] stringArgs;
    final byte[][] blobArgs;
    final int capacity;
    int bindArgCount;

    /**
     * Each array has capacity + 1 slots because bind indexes start at 1, so index capacity is the
     * highest usable slot.
     */
    private PooledQuery(int capacity) {
        this.capacity   = capacity;
        bindTypes  = new int[capacity + 1];
        longArgs   = new long[capacity + 1];
        doubleArgs = new double[capacity + 1];
        stringArgs = new String[capacity + 1];
        blobArgs   = new byte[capacity + 1][];
    }

    public static PooledQuery obtain(String sql, int argCount) {
        synchronized (pool) {
            // ceilingEntry picks the smallest capacity not below argCount; with pooled capacities
            // 2 and 5, an argCount of 3 gets the object of capacity 5.
            Map.Entry<Integer, PooledQuery> bestFit = pool.ceilingEntry(argCount);
            if (bestFit != null) {
                pool.remove(bestFit.getKey());
                PooledQuery pq = bestFit.getValue();
                // A reused object keeps the types and values of its previous user, so callers must
                // bind every index from 1 to argCount.
                pq.prepare(sql, argCount);
                return pq;
            }
        }
        // This runs outside the lock, and a new object's capacity equals argCount exactly.
        PooledQuery pq = new PooledQuery(argCount);
        pq.prepare(sql, argCount);
        return pq;
    }

    void prepare(String sql, int argCount) {
        this.sql          = sql;
        this.bindArgCount = argCount;
    }

    public void release() {
        synchronized (pool) {
            // The key is the capacity, so an object already pooled at the same capacity is
            // replaced and dropped; the pool holds at most one object per capacity.
            pool.put(capacity, this);
            trimPool();
        }
    }

    private static void trimPool() {
        // Past 15 entries the pool is cut to 10, dropping the largest capacities first; 16 entries
        // means 6 removals.
        if (pool.size() > 15) {
            int toRemove = pool.size() - 10;
            Iterator<Integer> it = pool.descendingKeySet().iterator();
            while (toRemove > 0) {
                it.next();
                it.remove();
                toRemove--;
            }
        }
    }

    @Override
    public String getSql() { return sql; }

    @Override
    public void bindTo(SupportSQLiteProgram program) {
        // Index 0 is RESERVED — bindTypes[] is 1-indexed; iterate 1..bindArgCount only
        for (int i = 1; i <= bindArgCount; i++) {
            // A slot whose type is still 0 matches no case and is left unbound on the program.
            switch (bindTypes[i]) {
                case NULL:   program.bindNull(i);              break;
                case LONG:   program.bindLong(i,   longArgs[i]);   break;
                case DOUBLE: program.bindDouble(i, doubleArgs[i]); break;
                case STRING: program.bindString(i, stringArgs[i]); break;
                case BLOB:   program.bindBlob(i,   blobArgs[i]);   break;
            }
        }
    }

    @Override public void bindNull(int i)           { bindTypes[i] = NULL;   }
    @Override public void bindLong(int i, long v)   { bindTypes[i] = LONG;   longArgs[i]   = v; }
    @Override public void bindDouble(int i, double v){ bindTypes[i] = DOUBLE; doubleArgs[i] = v; }
    @Override public void bindString(int i, String v){ bindTypes[i] = STRING; stringArgs[i] = v; }
    @Override public void bindBlob(int i, byte[] v) { bindTypes[i] = BLOB;   blobArgs[i]   = v; }
    @Override public void close() { /* no underlying statement to close */ }
}
