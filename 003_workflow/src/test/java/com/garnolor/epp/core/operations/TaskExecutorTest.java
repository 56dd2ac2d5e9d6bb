/*
 * Drives the application context's task executor with real runs. In the first test, two blocking
 * Waiting tasks are started asynchronously. A CyclicBarrier steps the first one, so that progress,
 * phase and the active-task list are read at known points before both tasks are aborted. In the
 * second test, three synchronous index-rebuild runs under zeroed history limits show which
 * finished handles the executor keeps. Each test builds its own Store in a temporary folder.
 */
package com.garnolor.epp.core.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.operations.tasks.ITaskHandle;
import com.garnolor.epp.core.operations.tasks.TaskMetadata;
import com.garnolor.epp.core.operations.tasks.TaskResult;
import com.garnolor.epp.core.operations.tasks.TaskSet;
import com.garnolor.epp.core.operations.tasks.TaskState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The executor of the application context: runs, progress, a task set, abort and history.
 */
public class TaskExecutorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Meets the test at its gate when started, then begins the task "Waiting" of 4 units, does one
	 * and meets the test again; then runs until cancelled.
	 */
	private static class Waiting implements IOperation.ITaskRunnable {
		/**
		 * The barrier has two parties, the task and the test. Each await blocks until the other
		 * side also awaits, so the test must call await as many times as the task does to keep
		 * both in step.
		 */
		final CyclicBarrier gate = new CyclicBarrier(2);

		@Override
		public void execute(IOperation.IBackgroundRunContext ctx, DqitUser user) throws Exception {
			gate.await(5, TimeUnit.SECONDS);
			// The second meeting holds the task until the test has checked the RUNNING state and
			// the null task name, so beginTask cannot race those reads.
			gate.await(5, TimeUnit.SECONDS);
			ctx.getProgressMonitor().beginTask("Waiting", 4);
			ctx.getProgressMonitor().worked(1);
			// The third meeting comes after worked(1) of 4, so the test reads 1/4 = 25 percent
			// only once that unit is recorded.
			gate.await(5, TimeUnit.SECONDS);
			// Polls every 5 ms; the task ends only once its run context reports it cancelled.
			while (!ctx.isCancelled()) {
				Thread.sleep(5);
			}
		}

		@Override
		public TaskMetadata getMetadata() {
			return new TaskMetadata("waiting", "Waiting task", EMPTY_PARAMETERS);
		}

		@Override
		public void dispose() {
		}
	}

	@Test(timeout = 20000)
	public void progressIsReadWhileRunningAndTasksAreAborted() throws Exception {
		try (Store s = new Store(tmp.newFolder()).open()) {
			ITaskExecutor executor = s.ctx.getTaskExecutor();
			Waiting running = new Waiting();
			ITaskHandle first = executor.invokeAsync(running, s.user("admin"));
			// The test never meets this second task's gate, so that task stays at its first await
			// and begins no task of its own.
			ITaskHandle second = executor.invokeAsync(new Waiting(), s.user("admin"));
			TaskSet set = new TaskSet(Arrays.asList(first, second));

			running.gate.await();
			assertEquals(TaskState.RUNNING, first.getState());
			assertNull(first.getProgressInfo().getTaskName());
			running.gate.await();
			running.gate.await();
			assertEquals(25, first.getProgressInfo().getPercentDone());
			assertEquals("Waiting", set.getTaskPhase());
			assertEquals(13, set.getPercentDone());
			assertEquals(Arrays.asList(first, second), new ArrayList<>(executor.getActiveTasks()));

			second.abort();
			second.waitFor();
			assertEquals(TaskResult.ABORT, second.getTaskResult().getRunResult());
			first.abort();
			first.waitFor();
			assertEquals(TaskResult.ABORT, first.getTaskResult().getRunResult());
			assertTrue(set.isFinished());
		}
	}

	@Test(timeout = 20000)
	public void historyKeepsWhatTheGlobalSettingsAllow() throws Exception {
		Store s = new Store(tmp.newFolder());
		// Both limits are set to zero before the context is opened. edit fails if the old text
		// does not occur exactly once.
		s.edit("config.xml", "maxTaskHistorySize=\"50\" maxTaskHistoryIdleInMillis=\"60000\"",
				"maxTaskHistorySize=\"0\" maxTaskHistoryIdleInMillis=\"0\"");
		s.open();
		try (s) {
			ITaskExecutor executor = s.ctx.getTaskExecutor();
			List<ITaskHandle> runs = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				CountDownLatch inHistory = new CountDownLatch(1);
				ITaskExecutor.IEppTaskExecutorListener listener = new ITaskExecutor.IEppTaskExecutorListener() {
					@Override
					public void taskInstanceStarted(long id) {
					}

					@Override
					public void taskInstanceFinished(long id) {
						inHistory.countDown();
					}
				};
				// The listener is added before the run so its finished notice cannot be missed.
				// The latch then holds the loop until the executor reports that run finished.
				executor.addListener(listener);
				runs.add(s.run(s.operation("db_index_rebuild"), Collections.emptyMap()));
				inHistory.await();
				executor.removeListener(listener);
				// The pause lets each finished entry sit idle for longer than the 0 ms allowed
				// before the next run is added.
				Thread.sleep(5);
			}
			// an entry leaves the history when it is both past the size and idle for longer than allowed
			assertEquals(Arrays.asList(runs.get(2)), new ArrayList<>(executor.getHistoryTasks()));
		}
	}
}
