/*
 * Implements a promise that starts pending and settles once, either fulfilled with a value or
 * rejected with a reason; later settle calls are ignored. then runs the callback at once on a
 * settled promise, or records a Subscription that publish runs when the parent settles.
 * invokeCallback settles the child from the callback's return value or thrown error, and resolve
 * adopts a returned promise. Callbacks run synchronously on whichever thread settles the parent.
 * OnEveryPromise, OnFirstPromise and Defer build on this to wait on all inputs, wait on the first
 * input, or fulfill after a delay.
 */
package com.cytenex.lib;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Promise {

	private State _state = State.PENDING;
	private Object _result = null;
	private ArrayList<Subscription> _subscribers = new ArrayList<Subscription>();

	/**
	 * Logs rejections while no handler is attached; subscribe clears it, so a promise with a
	 * handler rejects without logging.
	 */
	private Callback<?, ? super Exception> _onerror = (Exception error) -> {
		System.out.println("Promise Error");
		error.printStackTrace();
		return error;
	};

	public <F> void fulfill(F _value) {
		resolve(this, _value);
	}

	public <R extends Exception> void reject(R _reason) {
		reject(this, _reason);
	}

	/**
	 * Body run by the no-argument constructor; anonymous subclasses override it, and a throw
	 * rejects the promise.
	 */
	public void run(Promise p) throws Throwable {}

	/**
	 * Runs the executor synchronously; the executor may settle the promise now or keep the
	 * reference and settle it later.
	 */
	public Promise(PromiseRun run) {
		try {
			run.run(this);
		} catch (Throwable e) {
			reject(this, e);
		}
	}

	/**
	 * Passing true skips the body, so a subclass can set its fields and then call doRun; subclass
	 * field initializers only run after this constructor returns.
	 */
	public Promise(boolean doNothing) {
		if (!doNothing) this.doRun();
	}

	public Promise() {
		this(false);
	}

	void doRun() {
		try {
			this.run(this);
		} catch (Throwable e) {
			reject(this, e);
		}
	}

	public <R, T> Promise then(Callback<R, T> onFulfillment) {
		return then(onFulfillment, null);
	}

	public <FR, FT, RR, RT extends Exception> Promise then(Callback<FR, FT> onFulfillment, Callback<RR, RT> onRejection) {
		Promise promise = this;
		Promise result;
		State state = promise._state;

		// When there is no callback for the settled state, the same promise is returned, since the
		// child would match it anyway.
		if (state == State.FULFILLED && onFulfillment == null) {
			result = promise;
		} else if (state == State.REJECTED && onRejection == null) {
			result = promise;
		} else {
			result = new Promise();
			Object _result = promise._result;

			// On a settled promise the callback runs now, before then returns; on a pending one it
			// waits for publish.
			if (state != State.PENDING) {
				Callback 
				callback = null;

				if (state == State.FULFILLED) callback = onFulfillment;
				else if (state == State.REJECTED) callback = onRejection;

				invokeCallback(state, result, new CallbackContainer(callback), _result);
			} else {
				subscribe(promise, result, onFulfillment, onRejection);			
			}
		}

		return result;
	}

	public <FR, FT, RR, RT extends Exception> Promise then(CombinedCallback<FR, FT, RR, RT> callback) {
		return then(new Callback<FR, FT>() {
			@Override public FR run (FT v) {
				return callback.fulfilled(v);
			}
		}, new Callback<RR, RT>() {
			@Override public RR run (RT v) { return callback.rejected(v); }
		});
	}

	public <RR, RT extends Exception> Promise onRejected(Callback<RR, RT> onRejection) {
		// The identity callback passes a fulfilled value through unchanged, so only rejections
		// reach onRejection.
		return then((v) -> { return v; }, onRejection);
	}

	public <R, T> Promise thenFinally(Callback<R, T> onFinally) {
		// onFinally gets null in both cases; on rejection the callback returns a rejected promise,
		// which resolve adopts, so the child rejects with the same reason.
		return this.then(
			(v) -> { onFinally.run(null); return v; },
			(v) -> { onFinally.run(null); return Promise.rejected(v); });
	}

	public static Promise fulfilled(Object value) {
		return new Promise() {
			@Override public void run (Promise p) { p.fulfill(value); }
		};
	}

	public static Promise rejected(Exception value) {
		return new Promise() {
			@Override public void run (Promise p) { p.reject(value); }
		};
	}

	/**
	 * Releases the lock in finally even when run throws, then rethrows the RuntimeException after
	 * the lock is released.
	 */
	public static <R> R MutexRun(Lock mutex, ReturnOnlyCallback<R> run) { 
		mutex.lock();
		R result = null;
		RuntimeException err = null;
		try {
			result = run.run();
		} catch (RuntimeException e) {
			err = e;
		} finally {
			mutex.unlock();
		}

		if (err != null)
			throw err;

		return result;
	}

	public static Promise RejectAfterTimeout(Promise promise, long timeout, Handler handler) {
		// Races the given promise against one that rejects after timeout milliseconds on the
		// handler's thread; whichever settles first decides the result.
		return new OnFirstPromise(Arrays.asList(promise, new Promise((_p) -> {
			handler.postDelayed(() -> {
				_p.reject(new Exception("Timeout exceeded."));
			}, timeout);
		})));
	}

	//	Inner Types and Classes
	//=================================================

	public enum State { PENDING, FULFILLED, REJECTED }

	@FunctionalInterface
	public interface PromiseRun {
		void run(Promise promise);
	}

	@FunctionalInterface
	public interface Callback<R, T> { R run(T t); }

	interface ReturnOnlyCallback<R> { R run(); }

	/**
	 * The default rejected returns null, so a child built from these defaults fulfills with null
	 * even when its parent rejected.
	 */
	public static class CombinedCallback<FR, FT, RR, RT extends Exception> {
		public FR fulfilled(FT value) { return null; }
		public RR rejected(RT reason) {
			System.out.println("Unhandled exception: " + reason);
			return null;
		}
	}

	/**
	 * A null child marks a subscription from handleThenable, whose callback runs directly instead
	 * of settling a child.
	 */
	public static class Subscription {
		Promise child = null;
		CallbackContainer onFulfillment;
		CallbackContainer onRejection;

		Subscription(Promise _child, Callback<?, ?> _onFulfillment, Callback<?, ?> _onRejection) {
			this.child = _child;
			this.onFulfillment = new CallbackContainer(_onFulfillment);
			this.onRejection = new CallbackContainer(_onRejection);
		}
	}

	/**
	 * A null callback inside means the parent's state and value pass through to the child.
	 */
	public static class CallbackContainer {
		Callback<?, ?> callback;
		Class<?> returnClass;
		Class<?> typeClass;

		CallbackContainer(Callback<?, ?> callback) {
			this.callback = callback;
			this.returnClass = Object.class;
			this.typeClass = Object.class;
		}

		void verifyTypes(Object detail) { 
		}
	}

	/**
	 * Carries whatever a callback threw out of tryCatch, so invokeCallback can tell a throw apart
	 * from a returned value, null included.
	 */
	public static class TryCatchException extends Throwable {
		public Throwable error = null;
		TryCatchException(Throwable _error) {
			this.error = _error;
		}
	}

	public static class CannotReturnOwn extends Exception {
		CannotReturnOwn() {
			super("A promises callback cannot return the same promise.");
		}
	}

	public static class SelfFulfillment extends Exception {
		SelfFulfillment() {
			super("You cannot resolve a promise with itself.");
		}
	}

	//	Static Helpers
	//=================================================

	private static void handleThenable(Promise promise, Promise thenable) {
		// Makes promise follow thenable: a fulfilled thenable hands over its value at once;
		// otherwise a childless subscription settles promise when thenable publishes.
		if (thenable._state == State.FULFILLED) {
			fulfill(promise, thenable._result);
		} else if (promise._state == State.REJECTED) {
			reject(promise, thenable._result);
		} else {
			subscribe(thenable, null, new Callback<Object, Object>() {
				@Override public Object run(Object value) {
					// Uses resolve rather than fulfill, so a thenable that fulfills with yet
					// another promise is followed in turn.
					resolve(promise, value);
					return null;
				}
			}, new Callback<Object, Exception>() {
				@Override public Object run(Exception value) {
					reject(promise, value);
					return null;
				}
			});
		}
	}

	private static void resolve(Promise promise, Object value) {
		// p.fulfill(p) rejects p with SelfFulfillment; a Promise value is adopted; any other
		// value, null included, fulfills p.
		if (promise == value) reject(promise, new SelfFulfillment());
		else if (value instanceof Promise) handleThenable(promise, (Promise)value);
		else fulfill(promise, value);
	}

	private static void publishRejection(Promise promise) {
		// A reason that is not an Exception, such as an Error a callback threw, is wrapped for
		// the logger; subscribers still get the reason itself.
		if (promise._onerror != null) promise._onerror.run(promise._result instanceof Exception
				? (Exception) promise._result : new Exception((Throwable) promise._result));

		publish(promise);
	}

	private static void fulfill(Promise promise, Object value) {
		// Settling happens once; a promise that is no longer pending ignores any further fulfill
		// or reject call.
		if (promise._state != State.PENDING) return;

		promise._result = value;
		promise._state = State.FULFILLED;

		if (promise._subscribers.size() > 0) publish(promise);
	}

	private static void reject(Promise promise, Object reason) {
		if (promise._state != State.PENDING) return;

		promise._state = State.REJECTED;
		promise._result = reason;

		publishRejection(promise);
	}

	private static void subscribe(Promise parent, Promise child, Callback onFulfillment, Callback onRejection) {
		ArrayList<Subscription> subscribers = parent._subscribers;
		int length = subscribers.size();

		parent._onerror = null;

		subscribers.add(new Subscription(child, onFulfillment, onRejection));

		// Covers subscribing to a parent that has already settled, as handleThenable can; a
		// pending parent publishes later from fulfill or reject.
		if (length == 0 && parent._state != State.PENDING) {
			publish(parent);
		}
	}

	private static void publish(Promise promise) {
		ArrayList<Subscription> subscribers = promise._subscribers;
		State settled = promise._state;
		Object detail = promise._result;

		if (subscribers.size() == 0) return;

		for	(Subscription subscription : subscribers) {
			Promise child = subscription.child;
			CallbackContainer 
			callback = null;

			if (settled == State.FULFILLED) callback = subscription.onFulfillment;
			else if (settled == State.REJECTED) callback = subscription.onRejection;

			// A child is settled through invokeCallback; a childless subscription runs its
			// callback on the detail and discards the return value.
			if (child != null) invokeCallback(settled, child, callback, detail);
			else if (callback != null) ((Callback) callback.callback).run(detail);
			else throw new RuntimeException("Promise callback was null!");
		}

		// Clearing the list means each subscription runs once, even if publish is reached again.
		promise._subscribers.clear();
	}

	private static Object tryCatch(CallbackContainer container, Object detail) throws TryCatchException {
		container.verifyTypes(detail);

		try {
			return ((Callback)container.callback).run(detail);
		} catch (Throwable e) {
			throw new TryCatchException(e);
		}
	}

	/**
	 * A returned value is resolved, so a returned promise is adopted, and a thrown error rejects.
	 * Example: a rejected parent subscribed with only onFulfillment has an empty rejection
	 * container, so the child rejects with the same reason.
	 */
	private static void invokeCallback(State settled, Promise promise, CallbackContainer callback, Object detail) {
		boolean hasCallback = callback != null && callback.callback != null;
		Object value = null, error = null;
		boolean succeeded = false, failed = false;

		if (hasCallback) {
			try {
				value = tryCatch(callback, detail);
				succeeded = true;
			} catch (TryCatchException e) {
				failed = true;
				error = e.error;
			}

			// If a callback returns the child itself, the child would wait on itself, so it is
			// rejected with CannotReturnOwn.
			if (promise == value) {
				reject(promise, new CannotReturnOwn());
				return;
			}
		} else {
			value = detail;
			succeeded = true;
		}

		if (promise._state != State.PENDING) {
			// noop
		} else if (hasCallback && succeeded) {
			resolve(promise, value);
		} else if (failed) {
			reject(promise, error);
		} else if (settled == State.FULFILLED) {
			fulfill(promise, value);
		} else if (settled == State.REJECTED) {
			reject(promise, value);
		}
	}

	//===========================================================
	//	OnEvery Promise
	//===========================================================

	public static class OnEveryPromise extends Promise {

		/**
		 * Starts at 1 and is compared before it is incremented; with three inputs, the third
		 * onResult call sees 3 and fulfills.
		 */
		int _count = 1;
		List<Promise> _promises;
		ArrayList<Object> _results;

		public OnEveryPromise(List<Promise> promises) {
			// The body waits until _promises and _results are set; with an empty list nothing is
			// subscribed, so the promise stays pending.
			super(true);
			this._promises = promises;
			// One slot per input promise, so each result keeps its place whatever the order.
			this._results = new ArrayList<Object>(Collections.nCopies(promises.size(), null));
			this.doRun();
		}

		/**
		 * synchronized because inputs can settle on different threads, and each call updates both
		 * _results and _count.
		 */
		synchronized void onResult(int index, Object value) {
			this._results.set(index, value);

			// Fulfils with the collected list once every input promise has given its result.
			if (this._count++ == this._promises.size()) {
				this.fulfill(this._results);
			}
		}

		/**
		 * Holds the input's position, so the callback below stores the value at the matching slot.
		 */
		class CombinedCallbackWithIndex<FR, FT, RR, RT extends Exception> extends Promise.CombinedCallback<FR, FT, RR, RT> {
			int index;

			CombinedCallbackWithIndex(int i) {
				super();
				this.index = i;
			}
		}

		@Override
		public void run(Promise promise) {
			for (int i = 0; i < this._promises.size(); i++) {
				Promise p = this._promises.get(i);

				p.then(new CombinedCallbackWithIndex<Object, Object, Object, Exception>(i) {
					@Override
					public Object fulfilled(Object value) {
						OnEveryPromise.this.onResult(this.index, value);
						return null;
					}

					@Override
					public Object rejected(Exception reason) {
						// The first rejection rejects the whole promise; results that arrive later
						// are still stored, but the fulfill they trigger is ignored.
						OnEveryPromise.this.reject(reason);
						return null;
					}
				});
			}
		}
	}

	//===========================================================
	//	OnFirst Promise
	//===========================================================

	public static class OnFirstPromise extends Promise {

		/**
		 * Read and set only while holding mutex, so only the first input to settle passes on its
		 * value or reason.
		 */
		Boolean hasResulted = false;
		List<Promise> _promises;
		Lock mutex = new ReentrantLock();

		public OnFirstPromise(List<Promise> promises) {
			super(true);
			this._promises = promises;
			this.doRun();
		}

		@Override
		public void run(Promise promise) {
			for (Promise p : this._promises) {
				p.then((Object value) -> {
					return MutexRun(mutex, () -> {
						if (!hasResulted) {
							hasResulted = true;
							OnFirstPromise.this.fulfill(value);
						}
						return null;
					});
				}, (Exception value) -> {
					return MutexRun(mutex, () -> {
						if (!hasResulted) {
							hasResulted = true;
							OnFirstPromise.this.reject(value);
						}
						return null;
					});
				});
			}
		}
	}

	//===========================================================
	//	Defer Promise
	//===========================================================

	public static class Defer extends Promise {

		long _timeout = 0;
		/**
		 * Hides Promise's _result; this is the value to deliver once the wait ends.
		 */
		Object _result = null;

		public Defer(long _timeout, Object _result) {
			// start only after the timeout and result are set
			super(true);
			this._timeout = _timeout;
			this._result = _result;
			this.doRun();
		}

		@Override public void run (Promise promise) {
			// Waits on its own thread, so the constructor returns at once; an interrupt only cuts
			// the wait short, and the stored value is still fulfilled.
			Thread waitThread = new Thread() {
				public void run() {
					try { Thread.sleep(Defer.this._timeout); } catch (InterruptedException e) {}
					promise.fulfill(Defer.this._result);
				}
			};

			waitThread.start();
		}
	}
}
