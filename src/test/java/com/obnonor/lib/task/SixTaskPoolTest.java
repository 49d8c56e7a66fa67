/*
 * Drives a SixTaskPool through one task's whole life: enqueue, run, stop, retry, fail, complete
 * and remove, checking states and listener calls along the way. Job blocks in exec() on a queue
 * that either the test or onStop() fills, so the test decides when and how each run ends. A state
 * is read only while the pool still lists the task. The AtomicInteger counts listener calls
 * between checks.
 */
package com.obnonor.lib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnonor.lib.task.SixTask.SixTaskState;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SixTaskPoolTest {
	/** A transfer that runs until the test hands it its result, or until it is stopped. */
	static class Job extends SixTask {
		final LinkedBlockingQueue<Boolean> result = new LinkedBlockingQueue<Boolean>();

		Job(String name) {
			super(name);
		}

		@Override
		public boolean exec() {
			try {
				// Blocks until the test puts a result or onStop offers false. A true ends the run
				// as COMPLETED and a false as ERROR or STOPPED, as the test's checks show.
				return result.poll(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return false;
			}
		}

		@Override
		public boolean onStop() {
			// Offering false wakes the blocked exec(), so a stopped job ends its run at once
			// instead of waiting out the poll.
			return result.offer(false);
		}
	}

	/**
	 * With one worker only one job executes at a time, which is why b stays WAITING while a runs.
	 */
	private final SixTaskPool<Job> pool = new SixTaskPool<Job>(1);
	private final AtomicInteger changes = new AtomicInteger();

	private void awaitState(Job job, SixTaskState state) throws InterruptedException {
		// Checks up to 500 times at 10 ms apart, so a state has about five seconds to appear
		// before the assertion fails.
		for (int i = 0; i < 500 && stateOf(job) != state; i++)
			Thread.sleep(10);
		assertEquals(state, stateOf(job));
	}

	private SixTaskState stateOf(Job job) {
		// A removed job yields null, so it never matches any state.
		return pool.getList().contains(job) ? job.state : null;
	}

	/** The listener was told since the last look. */
	private boolean told() {
		// Resetting to zero makes each call cover only the notices since the previous one.
		return changes.getAndSet(0) > 0;
	}

	@Test
	public void runsStopsRetriesAndRemovesTasks() throws Exception {
		pool.setKeepResult(true);
		pool.setListener(new SixTaskPoolListener() {
			public void onTaskPoolChanged() {
				changes.incrementAndGet();
			}
		});
		Job a = new Job("Download a.jpg"), b = new Job("Download b.jpg");
		assertTrue(pool.enqueueTask(a));
		assertTrue(pool.enqueueTask(b));
		// A different Job object with a name already queued is refused, so duplicates are told
		// apart by name.
		assertFalse(pool.enqueueTask(new Job("Download a.jpg")));
		assertTrue(told());
		awaitState(a, SixTaskState.EXECUTING);
		assertEquals(SixTaskState.WAITING, stateOf(b));

		pool.stop(a.getName());
		assertTrue(told());
		awaitState(a, SixTaskState.STOPPED);
		awaitState(b, SixTaskState.EXECUTING);

		pool.retry(a.getName());
		assertTrue(told());
		assertEquals(SixTaskState.WAITING, stateOf(a));
		b.result.put(false);
		awaitState(b, SixTaskState.ERROR);
		awaitState(a, SixTaskState.EXECUTING);
		// a retried task that then fails is an error, not stopped again
		a.result.put(false);
		awaitState(a, SixTaskState.ERROR);

		pool.retry(b.getName());
		awaitState(b, SixTaskState.EXECUTING);
		b.result.put(true);
		awaitState(b, SixTaskState.COMPLETED);

		// Clears the count so the next check sees only the removal notices.
		told();
		pool.remove(a.getName());
		pool.remove(b.getName());
		assertTrue(told());
		assertTrue(pool.getList().isEmpty());
		assertTrue(pool.canSleep());
	}
}
