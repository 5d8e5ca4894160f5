package com._1c.v8.swp.internal.netty;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;

/**
 * Adapts java.util.Timer to Netty's Timer. Pending timeouts are queued so that stop can cancel
 * them.
 */
public final class JavaTimer implements Timer {

	private final java.util.Timer timer;
	private final Queue<Timeout> timeouts;

	public JavaTimer(java.util.Timer timer) {
		timeouts = new ConcurrentLinkedQueue<Timeout>();
		this.timer = timer;
	}

	/**
	 * {@inheritDoc}
	 */
	public Timeout newTimeout(TimerTask task, long delay, TimeUnit unit) {
		TimeoutImpl timeout = new TimeoutImpl(task);
		timeouts.add(timeout);
		// Sub-millisecond delays truncate, for example 500 µs becomes 0 ms. java.util.Timer
		// rejects negative delays and throws if it has been cancelled.
		timer.schedule(timeout.getJavaTask(), unit.toMillis(delay));
		return timeout;
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<Timeout> stop() {
		// Expired and cancelled timeouts leave the queue, so only pending ones are returned here.
		// The underlying java.util.Timer itself is not cancelled.
		Set<Timeout> result = new HashSet<Timeout>();
		for (Timeout t : timeouts) {
			result.add(t);
			t.cancel();
		}
		return result;
	}

	/**
	 * Called from {@link TimeoutImpl} when timeout is expired
	 * 
	 */
	protected void notifyTimeoutExpired(TimeoutImpl timeout) {
		timeouts.remove(timeout);
	}

	private final class TimeoutImpl implements Timeout {

		private final TaskImpl task;
		private boolean cancelled = false;

		public TimeoutImpl(TimerTask task) {
			this.task = new TaskImpl(task);
		}

		public java.util.TimerTask getJavaTask() {
			return task;
		}

		public Timer getTimer() {
			return JavaTimer.this;
		}

		public TimerTask getTask() {
			return task.getTask();
		}

		public boolean isExpired() {
			return task.isExpired();
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * This records the result of TimerTask.cancel, which is false once the task has run. So an
		 * expired timeout never reports itself as cancelled. A cancelled one leaves the queue.
		 */
		public void cancel() {
			if (!cancelled) {
				cancelled = task.cancel();
				if (cancelled) {
					timeouts.remove(this);
				}
			}
		}

		protected void notifyExpired() {
			notifyTimeoutExpired(this);
		}

		private final class TaskImpl extends java.util.TimerTask {

			private final TimerTask task;
			private boolean expired = false;

			public TaskImpl(TimerTask task) {
				this.task = task;
			}

			public TimerTask getTask() {
				return this.task;
			}

			public boolean isExpired() {
				return expired;
			}

			/**
			 * The timeout is marked expired and dequeued before the task runs. Exceptions are
			 * swallowed because an uncaught one would end the java.util.Timer thread.
			 */
			public void run() {
				expired = true;
				notifyExpired();
				try {
					this.task.run(TimeoutImpl.this);
				} catch (Exception e) {
					// task failures are ignored
				}
			}

		}

	}

}
