/*
 * Wraps a RunnableFuture and attaches an int priority to it. Every Future and Runnable method
 * passes straight through to the wrapped future, so running, cancelling or waiting on the wrapper
 * acts on that future. PriorityComparator reads the package-visible priority field to order these
 * wrappers among other runnables.
 */
package com.prilelia.desktop.foundation;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * A future with an additional priority value.
 */
public final class PrioritizedFuture<T> implements RunnableFuture<T> {
	
	private RunnableFuture<T> future;
	
	/**
	 * Package-private so that PriorityComparator can read it directly; under that comparator,
	 * lower values sort first.
	 */
	int priority;

	/**
	 * Creates a new {@link PrioritizedFuture} wrapping around another {@link RunnableFuture}.
	 * 
	 * @param future
	 * @param priority
	 */
	public PrioritizedFuture(RunnableFuture<T> future, int priority) {
		super();
		this.future = future;
		this.priority = priority;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return future.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return future.isCancelled();
	}

	@Override
	public boolean isDone() {
		return future.isDone();
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		return future.get();
	}

	@Override
	public T get(long timeout, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return future.get(timeout, unit);
	}

	@Override
	public void run() {
		future.run();
	}

}
