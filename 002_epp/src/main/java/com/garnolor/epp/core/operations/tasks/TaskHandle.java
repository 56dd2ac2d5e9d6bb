package com.garnolor.epp.core.operations.tasks;

import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.operations.IOperation;
import com.garnolor.epp.core.operations.TaskExecutor;
import com.garnolor.epp.core.operations.TaskLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A task wrapper, to be used by {@link TaskExecutor}.
 *
 */
public class TaskHandle implements ITaskHandle {

	private final long id;
	private final IOperation.ITaskRunnable taskInstance;
	private ComposedTaskReport progressReport;
	private TaskProgress progress;
	private volatile TaskState state = TaskState.SCHEDULED;
	private final DqitUser user;
	private IExecutorTaskResult result;
	private final TaskExecutor executor;
	private final Object waitLock = new Object();

	private TaskExecutor.RunContext context;

	public TaskHandle(long id, IOperation.ITaskRunnable taskInstance, DqitUser user, TaskExecutor executor) {
		this.id = id;
		this.taskInstance = taskInstance;
		this.user = user;
		this.executor = executor;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getName() {
		return taskInstance.getMetadata().getName();
	}

	@Override
	public String getTypeId() {
		return taskInstance.getMetadata().getTypeId();
	}

	@Override
	public TaskState getState() {
		return state;
	}

	@Override
	public IExecutorTaskResult getTaskResult() {
		return result;
	}

	/**
	 * Null until execute starts or a queued task is aborted; TaskSet reads null as a task that has
	 * not started yet.
	 */
	@Override
	public ITaskProgressReport getProgressInfo() {
		return progressReport;
	}

	/**
	 * Running tasks are only flagged as cancelled and must notice it themselves. Scheduled tasks
	 * still in the queue are removed and finish at once as aborted (never started, not in the
	 * history), and finished tasks are left unchanged.
	 */
	@Override
	public void abort() {
		if (TaskState.RUNNING.equals(state)) {
			context.setCancelled();
		}
		else if (TaskState.SCHEDULED.equals(state) && executor.removeTask(getId())) {
			TaskExecutor.RunContext none = new TaskExecutor.RunContext(null, new TaskProgress(), id);
			none.setCancelled();
			progressReport = new ComposedTaskReport(none.getProgressReporter());
			finish(none, null);
		}
	}

	@Override
	public Collection<TaskParameter> getParameters() {
		return taskInstance.getMetadata().getParameters();
	}

	@Override
	public DqitUser getOwner() {
		return user;
	}

	void setResult(IExecutorTaskResult result) {
		this.result = result;
	}

	public IOperation.ITaskRunnable getTaskRunnable() {
		return taskInstance;
	}

	/**
	 * The loop handles spurious wakeups and returns at once if already finished. An interrupt is
	 * rethrown wrapped.
	 */
	@Override
	public void waitFor() {
		synchronized (waitLock) {
			while (!TaskState.FINISHED.equals(state)) {
				try {
					waitLock.wait();
				} catch (InterruptedException e) {
					throw new WrappingRuntimeException("Interrupted while waiting for the task id '" + getId() + "' (" + getTypeId() + ") to finish", e);
				}
			}
		}
	}

	/**
	 * Only valid after execute has started, since the composed report is created there.
	 */
	@Override
	public void adoptChild(ITaskHandle child) {
		progressReport.adoptChild(child);
	}

	/**
	 * Marks the task running, runs it and records the outcome. Disposal and the wake-up of waiters
	 * happen on success, failure and cancellation alike.
	 */
	public void execute(TaskExecutor.RunContext runContext) {
		progress = runContext.getProgressReporter();
		progressReport = new ComposedTaskReport(runContext.getProgressReporter());
		progress.markTaskStart();//mark the starting date
		context = runContext;
		// Set last, so a thread that sees RUNNING also finds the report and the context.
		state = TaskState.RUNNING;
		Throwable exception = null;//catch the exception if any is thrown
		try {
			taskInstance.execute(runContext, user);
		} catch (Throwable t) {
			runContext.getInstanceContext().getLogger().fatal("Problem executing task", t);
			exception = t;
		} finally {
			finish(runContext, exception);
		}
	}

	private void finish(TaskExecutor.RunContext runContext, Throwable exception) {
		// The result is stored before the state becomes FINISHED, so a thread woken by waitFor
		// always finds a non-null result.
		result = new TaskResultInfo(runContext, TaskState.FINISHED, exception);
		runContext.getProgressReporter().markTaskFinish();
		state = TaskState.FINISHED;
		taskInstance.dispose();
		synchronized (waitLock) {
			waitLock.notifyAll();
		}
	}

	/**
	 * Implementation of {@link ITaskHandle.IExecutorTaskResult} to be stored within {@link TaskHandle}
	 *
	 */
	private static class TaskResultInfo implements ITaskHandle.IExecutorTaskResult {
		private final TaskResult runState;

		private final Throwable exception;
		private final Map<String, Object> returnValues = new HashMap<>();
		private final Collection<TaskLogger.MessageInfo> messages = new ArrayList<>();

		/**
		 * Cancellation wins over an error: a cancelled run that threw reports ABORT. Values and
		 * messages are copied when the task finishes.
		 */
		private TaskResultInfo(IOperation.IBackgroundRunContext context, TaskState taskState, Throwable error) {
			if (context.isCancelled()) {
				runState = TaskResult.ABORT;
			} else {
				runState = error != null ? TaskResult.FAILURE : TaskResult.OK;
			}

			returnValues.putAll(context.getResultValues());
			messages.addAll(context.getMessages());

			this.exception = error;
		}

		@Override
		public TaskResult getRunResult() {
			return runState;
		}

		@Override
		public Map<String, Object> getReturnValues() {
			return returnValues;
		}

		@Override
		public Collection<TaskLogger.MessageInfo> getMessages() {
			return messages;
		}

		@Override
		public Throwable getException() {
			return exception;
		}

		@Override
		public String getExceptionMessage() {
			if (exception == null) {
				return null;
			} else {
				// The message and the full stack trace, separated by a newline.
				return ExceptionUtil.getExceptionMessage(exception) + "\n" + ExceptionUtil.collectStackTrace(exception);
			}
		}

	}


	/**
	 * A composed report which allows to adopt child task handles and generate a composite progress
	 * info based on the weight of the child and parent tasks.
	 * Thus, the progress reported is always an aggregately weighted one, limiting the parent's progress report.
	 * The reported name and dates are overridden once any child reports so.
	 *
	 */
	private static class ComposedTaskReport implements ITaskProgressReport {

		private final ITaskProgressReport parentReport;

		private List<ITaskHandle> children = new ArrayList<>();

		private ComposedTaskReport(ITaskProgressReport parentReport) {
			this.parentReport = parentReport;
		}

		public synchronized void adoptChild(ITaskHandle handle) {
			children.add(handle);
		}

		@Override
		public synchronized Date getFinishedDate() {
			if (children.isEmpty()) {
				return parentReport.getFinishedDate();
			}
			ITaskHandle lastChild = children.get(children.size() - 1);
			ITaskProgressReport pr = lastChild.getProgressInfo();
			return pr != null ? pr.getFinishedDate() : null;
		}

		/**
		 * Progress of zero or less contributes nothing rather than pulling the total down.
		 */
		private double calcParticipation(int percentage, double r) {
			if (percentage <= 0)
				return 0;
			else
				return percentage * r;
		}

		/**
		 * Parent and each child weigh 1/(1+n); scheduled children count 0 and finished ones count
		 * 100. Example: parent 50%, one child running at 20%: 50*0.5 + 20*0.5 = 35.
		 */
		@Override
		public synchronized int getPercentDone() {
			if (children.isEmpty()) {
				return parentReport.getPercentDone();
			}
			double r = 1.0 / (1 + children.size()),
					prg = 0d;

			prg += calcParticipation(parentReport.getPercentDone(), r);
			for (ITaskHandle cr : children) {
				if (TaskState.RUNNING.equals(cr.getState())) {
					prg += calcParticipation(cr.getProgressInfo().getPercentDone(), r);
				}
				else if (TaskState.FINISHED.equals(cr.getState())) {
					prg += calcParticipation(100, r);
				}
			}

			return (int) Math.round(prg);
		}

		@Override
		public Date getStartDate() {
			return parentReport.getStartDate();
		}

		@Override
		public synchronized String getTaskName() {
			if (children.isEmpty()) {
				return parentReport.getTaskName();
			}
			// The parent's name is used while the parent is unfinished; after that, the first
			// running child's name, or null if none runs.
			if (parentReport.getFinishedDate() == null)
				return parentReport.getTaskName();
			//only return the name of the running child task
			for (ITaskHandle cr : children) {
				if (TaskState.RUNNING.equals(cr.getState())) {
					return cr.getProgressInfo().getTaskName();
				}
			}
			return null;
		}

	}

}
