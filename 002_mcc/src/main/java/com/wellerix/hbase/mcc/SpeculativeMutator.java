/*
 * Sends one HBase table operation to several clusters at once, holding later clusters back as
 * fallbacks. mutate and mutateResult turn each table whose connection is running into a task on a
 * shared pool, then wait on a completion service for the first success. Task 0 calls its cluster
 * at once. Every later task sleeps out a failover delay measured from a common start time, then
 * calls only if the tracker of the cluster just before it has no success flag. The tracker list,
 * indexed by a table's position in the list, is the state the tasks and the waiting caller share.
 */
package com.wellerix.hbase.mcc;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hbase.thirdparty.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
class SpeculativeMutator
{
    private static final Logger LOG = LoggerFactory.getLogger(SpeculativeMutator.class) ;

    /**
     * One pool shared by every instance; past 200 concurrent tasks, further calls queue. Its threads
     * are daemons, so the pool does not keep the JVM alive.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(200,
        new ThreadFactoryBuilder().setDaemon(true).build());

    // Per instance, so each call's flags start false
    private final List<SpeculativeMutatorTracker> mutatorTracker = new ArrayList<>();
    /**
     * Position of the table being scheduled. It counts every table, skipped or not, so a task's
     * index always equals its table's position in the list and its tracker slot.
     */
    private int curClusterIndex = -1;

    /**
     * Returns true once any cluster task reports success; failoverMode is not read here. Throws
     * IOException when no task succeeded, including when no connection is running and nothing is
     * submitted.
     */
    public Boolean mutate(boolean failoverMode, final long waitToSendFailover, final long waitToSendFailoverWithException, final HBaseTableFunction<Void> function,
                          List<TableWrapper> tables, final int waitTimeFromLastPrimaryFail)
            throws IOException
    {
        ExecutorCompletionService<Boolean> completionService = new ExecutorCompletionService<>(executor);
        List<Callable<Boolean>> callables = new ArrayList<>();
        final long startTime = System.currentTimeMillis();

        // Adds one tracker per table so the get(clusterIndex) and get(clusterIndex - 1) calls in
        // the tasks stay in range.
        for (int i = 0; i < tables.size(); ++i) {
            mutatorTracker.add(new SpeculativeMutatorTracker());
        }
        this.curClusterIndex = -1;

        for (final TableWrapper curTableWrapper : tables) {
            final Table curTable =  curTableWrapper.getTable();
            final ConnectionWrapper connectionWrapper = curTableWrapper.getConnectionWrapper();

            this.curClusterIndex += 1;

            LOG.trace("Cluster Index: {}", this.curClusterIndex);
            LOG.trace("Is Connection Working {}", connectionWrapper.isConnectionRunning());
            // Copied into a final local because the anonymous Callable must capture a value that
            // the loop keeps changing.
            final int clusterIndex = this.curClusterIndex;
            // A table whose connection is not running gets no task but still uses up an index.
            // With tables A, B and C and B down, C still runs as index 2 and checks tracker 1.
            if (connectionWrapper.isConnectionRunning()) {
                callables.add(new Callable<Boolean>()
                {
                    public Boolean call()
                            throws Exception
                    {
                        return callExecute(curTable, function, startTime, waitToSendFailover, waitToSendFailoverWithException, waitTimeFromLastPrimaryFail, connectionWrapper, clusterIndex);
                    }
                });
            }
        }
        try
        {
            // All tasks are submitted before any result is awaited, so the delays of later
            // clusters count from the same startTime.
            for (Callable<Boolean> call : callables) {
                completionService.submit(call);
            }
            // The first task to return true decides. One that threw or was interrupted gives way to
            // the others; with no task submitted, none is awaited.
            ExecutionException failure = null;
            // Takes exactly as many futures as were submitted, in completion order. Returning
            // early leaves the remaining tasks running; they are not cancelled.
            for (int i = 0; i < callables.size(); i++) {
                Future<Boolean> future = completionService.take();
                try {
                    // A false result, from a task whose call was interrupted, is not a success,
                    // and the loop moves on.
                    if (Boolean.TRUE.equals(future.get())) {
                        return true;
                    }
                } catch (ExecutionException e) {
                    // Only the last failure is kept, and it is rethrown only after all tasks
                    // finish without success.
                    failure = e;
                }
            }
            if (failure != null) {
                throw failure;
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt while waiting ends in the IOException below.
            LOG.error("Interrupted while doing mutate:", e);
        }
        catch (ExecutionException e)
        {
            LOG.error("Caught exception doing mutate:", e);
        }
        // Reached when no task succeeded.
        throw new IOException("No operation succeeded on any of the HBase cluster(s)");
    }

    /**
     * Same flow as mutate, but returns the Result of the first task that yields a non-null one.
     * Returns null when some cluster succeeded with a null answer or was skipped because its
     * predecessor succeeded. Throws IOException when none succeeded.
     */
    public Result mutateResult(boolean failoverMode, final long waitToSendFailover, final long waitToSendFailoverWithException, final HBaseTableFunction<Result> function,
                               List<TableWrapper> tables, final int waitTimeFromLastPrimaryFail)
            throws IOException
    {
        ExecutorCompletionService<Result> completionService = new ExecutorCompletionService<>(executor);
        List<Callable<Result>> callables = new ArrayList<>();
        final long startTime = System.currentTimeMillis();

        for (int i = 0; i < tables.size(); ++i) {
            mutatorTracker.add(new SpeculativeMutatorTracker());
        }
        this.curClusterIndex = -1;

        for (final TableWrapper curTableWrapper : tables) {
            final Table curTable =  curTableWrapper.getTable();
            final ConnectionWrapper connectionWrapper = curTableWrapper.getConnectionWrapper();

            this.curClusterIndex += 1;

            LOG.trace("Cluster Index: {}", this.curClusterIndex);
            LOG.trace("Is Connection Working {}", connectionWrapper.isConnectionRunning());
            final int clusterIndex = this.curClusterIndex;
            if (connectionWrapper.isConnectionRunning()) {
                callables.add(new Callable<Result>()
                {
                    public Result call()
                            throws Exception
                    {
                        return callExecuteResult(curTable, function, startTime, waitToSendFailover, waitToSendFailoverWithException, waitTimeFromLastPrimaryFail, connectionWrapper, clusterIndex);
                    }
                });
            }
        }
        try
        {
            for (Callable<Result> call : callables) {
                completionService.submit(call);
            }
            // As in mutate, but a null from a skipped or interrupted call gives way to the others. A
            // call that succeeded with a null answer is known by its flag once all tasks are done.
            ExecutionException failure = null;
            for (int i = 0; i < callables.size(); i++) {
                Future<Result> future = completionService.take();
                try {
                    Result result = future.get();
                    if (result != null) {
                        return result;
                    }
                } catch (ExecutionException e) {
                    failure = e;
                }
            }
            // Example: the primary answers null and sets flag 0, and the secondary then sees flag
            // 0 and returns null too. No future is non-null, but the flag shows a success, so null
            // is returned rather than an error.
            if (mutatorTracker.stream().anyMatch(t -> t.isRequestSuccess.get())) {
                return null;
            }
            if (failure != null) {
                throw failure;
            }
        }
        catch (InterruptedException e)
        {
            LOG.error("Interrupted while doing mutate:", e);
        }
        catch (ExecutionException e)
        {
            LOG.error("Caught exception doing mutate:", e);
        }
        throw new IOException("No operation succeeded on any of the HBase cluster(s)");
    }

    /**
     * Runs the function on one cluster inside a pool thread. Index 0 calls at once; the others
     * wait, then skip when the previous cluster already succeeded. Returns null on an interrupted
     * call or a skip.
     */
    private Result callExecuteResult(Table curTable, HBaseTableFunction<Result> function, long startTime, long waitToSendFailover, long waitToSendFailoverWithException, int waitTimeFromLastPrimaryFail, ConnectionWrapper connectionWrapper, int clusterIndex) throws Exception {
        if (clusterIndex == 0)
        {
            try
            {
                LOG.trace(" --- Start Calling Cluster {} Start Time Millis: {}", clusterIndex, System.currentTimeMillis() - startTime);
                Result result = function.call(curTable);
                LOG.trace(" --- Completed Calling Cluster {} End Time Millis: {}", clusterIndex, System.currentTimeMillis() - startTime);

                // Set only after function.call returns without throwing, so a flag means a
                // completed call on that cluster.
                mutatorTracker.get(clusterIndex).isRequestSuccess.set(true);

                return result;
            } catch (InterruptedIOException e) {
                // Restores the interrupt flag and falls through to return null, so the caller
                // treats this cluster as giving no answer rather than failing.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Runs the fail check while holding the wrapper's monitor, one thread at a time
                // for that wrapper.
                synchronized (connectionWrapper) {
                    connectionWrapper.startConnectionFailCheck();
                }
                // Rethrown so the future fails with ExecutionException, and the caller can report
                // it if no other cluster succeeds.
                throw e;
            }
        } else {
            try {
                long waitToRequest = 0L;

                // Time since this cluster's connection wrapper last recorded a failure. Zero or
                // negative means no wait at all.
                long currentTimeDiffToLastFailure = System.currentTimeMillis() - connectionWrapper.getLastFailureTime();

                // Wait longer before failing over when the primary has failed recently
                if (currentTimeDiffToLastFailure <= 0L)
                {
                    waitToRequest = 0L;
                } else if (currentTimeDiffToLastFailure > waitTimeFromLastPrimaryFail)
                {
                    // This is the remaining delay, not a full one. With waitToSendFailover at 100
                    // ms and 30 ms already gone since startTime, the task sleeps 70 ms. If 120 ms
                    // are gone, the result is negative and no sleep happens.
                    waitToRequest = waitToSendFailover - (System.currentTimeMillis() - startTime);
                }
                else
                {
                    // Chosen when the last failure is at most waitTimeFromLastPrimaryFail ms ago.
                    // With that limit at 5000 and a failure 2000 ms back, the delay comes from
                    // waitToSendFailoverWithException.
                    waitToRequest = waitToSendFailoverWithException - (System.currentTimeMillis() - startTime);
                }

                LOG.trace(" --- waitToRequest: {}", waitToRequest);
                if (waitToRequest > 0L) {
                    Thread.sleep(waitToRequest);
                }

                // Checks only the immediately preceding cluster: with three clusters, index 2
                // calls even if index 0 succeeded, as long as index 1 has not. The check happens
                // once, after the sleep, so a predecessor finishing later does not stop this call.
                if (mutatorTracker.get(clusterIndex - 1).isRequestSuccess.get()) {
                    return null;
                }
                LOG.trace(" --- Start Calling Cluster {} Start Time Millis: {}", clusterIndex, System.currentTimeMillis() - startTime);
                Result result = function.call(curTable);
                // Marks success so the next cluster, if any, skips its call.
                mutatorTracker.get(clusterIndex).isRequestSuccess.set(true);
                LOG.trace(" --- Completed Calling Cluster {} End Time Millis: {}", clusterIndex, System.currentTimeMillis() - startTime);

                return result;
            } catch (InterruptedIOException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                synchronized (connectionWrapper) {
                    connectionWrapper.startConnectionFailCheck();
                }
                throw e;
            }
        }
        // Reached only through the InterruptedIOException branches.
        return null;
    }

    /**
     * Counterpart of callExecuteResult for calls with no result.
     */
    private boolean callExecute(Table curTable, HBaseTableFunction<Void> function, long startTime, final long waitToSendFailover, final long waitToSendFailoverWithException, int waitTimeFromLastPrimaryFail, ConnectionWrapper connectionWrapper, int clusterIndex)
            throws Exception
    {
        if (clusterIndex == 0)
        {
            try
            {
                LOG.trace(" --- Start Calling Cluster {} Start Time Millis: {}", clusterIndex, System.currentTimeMillis() - startTime);
                function.call(curTable);
                LOG.trace(" --- Completed Calling Cluster {} End Time Millis: {}", clusterIndex, System.currentTimeMillis() - startTime);

                mutatorTracker.get(clusterIndex).isRequestSuccess.set(true);

                return true;
            } catch (InterruptedIOException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                synchronized (connectionWrapper) {
                    connectionWrapper.startConnectionFailCheck();
                }
                throw e;
            }
        } else {
            try {
                long waitToRequest = 0L;

                long currentTimeDiffToLastFailure = System.currentTimeMillis() - connectionWrapper.getLastFailureTime();

                if (currentTimeDiffToLastFailure <= 0L)
                {
                    waitToRequest = 0L;
                }
                else if (currentTimeDiffToLastFailure > waitTimeFromLastPrimaryFail)
                {
                    waitToRequest = waitToSendFailover - (System.currentTimeMillis() - startTime);
                }
                else
                {
                    waitToRequest = waitToSendFailoverWithException - (System.currentTimeMillis() - startTime);
                }

                LOG.trace(" --- waitToRequest: {}", waitToRequest);
                if (waitToRequest > 0L) {
                    Thread.sleep(waitToRequest);
                }

                // Unlike callExecuteResult, a skip still yields true below, so the caller counts a
                // predecessor's success seen here as success too.
                if (!mutatorTracker.get(clusterIndex - 1).isRequestSuccess.get()) {
                    LOG.trace(" --- Start Calling Cluster {} Start Time Millis: {}", clusterIndex, System.currentTimeMillis() - startTime);
                    function.call(curTable);
                    mutatorTracker.get(clusterIndex).isRequestSuccess.set(true);
                    LOG.trace(" --- Completed Calling Cluster {} End Time Millis: {}", clusterIndex, System.currentTimeMillis() - startTime);
                }
                return true;
            } catch (InterruptedIOException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                synchronized (connectionWrapper) {
                    connectionWrapper.startConnectionFailCheck();
                }
                throw e;
            }
        }
        // Reached only after an interrupted call. False lets mutate keep waiting on the other
        // tasks.
        return false;
    }

    /**
     * Per-cluster success flag, read across threads.
     */
    public static class SpeculativeMutatorTracker
    {
        /**
         * Atomic because one pool thread sets it while another task and the calling thread read
         * it.
         */
        public AtomicBoolean isRequestSuccess = new AtomicBoolean(false);
    }
}
