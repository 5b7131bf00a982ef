/*
 * Implements a callback-style promise used to chain asynchronous Bluetooth work. Each promise
 * starts PENDING and settles once, to FULFILLED with a value or REJECTED with a reason; later
 * attempts to settle it are ignored. then either runs the matching callback at once, if the
 * promise has already settled, or records a Subscription. Settling runs those callbacks
 * synchronously on whatever thread settles the promise, and passes each callback's return value
 * into a child promise through resolve, which also adopts the state of a returned promise.
 * Subclasses supply work by overriding run, and the nested classes build delays, timeouts and
 * all-or-first combinations on top of this.
 */
package com.cytenex.cordova.bluetoothNFC;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Promise {
    public enum State {
        PENDING,
        FULFILLED,
        REJECTED
    }

    /*
     * Callback-based promise: subscribers are notified synchronously when the promise settles.
     */

    protected State _state = State.PENDING;
    /**
     * Holds the fulfillment value or the rejection reason once the promise has settled.
     */
    protected Object _result = null;
    /**
     * Pending then calls; emptied after each publish.
     */
    protected ArrayList<Subscription> _subscribers = new ArrayList<Subscription>();
    /**
     * Cleared by every subscribe call; when non-null, publishRejection runs it with the reason
     * before notifying the subscribers.
     */
    protected Callback _onerror = null;

    @FunctionalInterface
    public interface PromiseRun{
        void run(Promise p);
    }

    /**
     * Runs the executor synchronously inside the constructor; anything it throws rejects this
     * promise unless it has already settled.
     */
    public Promise(PromiseRun r){
        try {
            r.run(this);
        } catch (Throwable reason) {
            reject(this, reason);
        }
    }

    /**
     * Passing true skips run, so a subclass can assign its own fields first, because those are set
     * only after this constructor returns; the subclass then calls doRun itself. With the base
     * run, which is empty, the promise simply stays pending.
     */
    public Promise(boolean noRun){
        if(!noRun) doRun();
    }
    public Promise(){
        this(false);
    }

    protected void doRun(){
        try {
            run(this);
        } catch (Throwable reason) {
            reject(this, reason);
        }
    }

    /**
     * Goes through resolve, so passing another promise adopts its eventual state, and passing this
     * same promise rejects it with SelfFullfillment.
     */
    public void fulfill(Object result){
        resolve(this, result);
    }

    public void reject(Object reason){
        reject(this, reason);
    }

    /**
     * Empty here; subclasses override it to start their work and settle the promise they receive.
     */
    public void run(Promise value) throws Throwable {

    }

    public static class SelfFullfillment extends Exception {
        SelfFullfillment(){
            super("You cannot resolve a promise with itself.");
        }
    }

    public static class CannotReturnOwn extends Exception {
        CannotReturnOwn(){
            super("A promises callback cannot retunr the same promise.");
        }
    }

    public static class TryCatchException extends Throwable {
        TryCatchException(Throwable e){
            error = e;
        }
        public Throwable error = null;
    }

    @FunctionalInterface
    public interface Callback {
        Object run(Object result);
    }

    public static class CombinedCallback{
        public Object fulfilled(Object arg){
            return null;
        }
        public Object rejected(Object arg){
            System.out.println("Unhandled exception: "+arg);
            return null;
        }
    }

    /**
     * Adapts the two methods of handlers to the two-callback form. The default rejected prints the
     * reason and returns null, so the child fulfills.
     */
    public Promise then(CombinedCallback handlers){
        return then(new Callback(){
            @Override
            public Object run(Object result){
                return handlers.fulfilled(result);
            }

        }, new Callback(){
            @Override
            public Object run(Object reason){
                return handlers.rejected(reason);
            }
        });
    }

    public Promise then(Callback onFulfillment){
        return then(onFulfillment, null);
    }

    public Promise then(Callback onFulfillment, Callback onRejection){
        State state = _state;

        // When the promise has already settled and there is no handler for that outcome, this same
        // promise is returned instead of a new child.
        if((state == State.FULFILLED && onFulfillment == null) ||
                (state == State.REJECTED && onRejection == null)){
            return this;
        }

        // The child stays pending because the base run does nothing; it settles from the
        // callback's outcome.
        Promise child = new Promise();
        Object result = _result;

        if(state != State.PENDING){
            Callback callback = null;
            if(state == State.FULFILLED){
                callback = onFulfillment;
            } else if(state == State.REJECTED){
                callback = onRejection;
            }
            // Already settled, so the callback runs now, before then returns.
            invokeCallback(state, child, callback, result);
        } else {
            subscribe(this, child, onFulfillment, onRejection);
        }
        return child;
    }

    public Promise onRejected(Callback onRejection){
        // The identity callback passes fulfilled values straight through to the child.
        return then((v)->v, onRejection);
    }

    public Promise thenFinally(Callback onFinally){
        return then(new Callback(){
            @Override
            public Object run(Object result){
                // onFinally always receives null; the fulfilled value is passed on unchanged.
                onFinally.run(null);
                return result;
            }
        }, new Callback(){
            @Override
            public Object run(Object reason){
                onFinally.run(null);
                // Returning a rejected promise makes the child adopt it, so the original reason
                // keeps propagating after onFinally has run.
                return rejected(reason);
            }
        });
    }

    /**
     * Promise() calls doRun, which dispatches to this overridden run, so the returned promise has
     * already settled.
     */
    public static Promise fulfilled(final Object result){
        return new Promise(){
            @Override
            public void run(Promise p){
                p.fulfill(result);
            }
        };
    }

    public static Promise rejected(final Object reason){
        return new Promise(){
            @Override
            public void run(Promise p){
                p.reject(reason);
            }
        };
    }

    protected static void handleThenable(Promise promise, Promise value){
        //Thenable is what they call a promise in the browser.
        if(value._state == State.FULFILLED){
            fulfill(promise, value._result);
        } else if(promise._state == State.REJECTED){
            reject(promise, value._result);
        } else {
            // Otherwise this listens on value directly, with no child. The resolve in the first
            // callback means that a promise which fulfills with yet another promise is unwrapped
            // again.
            subscribe(value,null,new Promise.Callback(){
                @Override
                public Object run(Object v){
                    resolve(promise, v);
                    return null;
                }
            },new Promise.Callback(){
                @Override
                public Object run(Object reason){
                    reject(promise, reason);
                    return null;
                }
            });
        }
    }

    /**
     * Example: resolving p with a plain string fulfills p with that string, resolving it with
     * another pending promise q makes p follow q, and resolving it with p itself rejects p.
     */
    protected static void resolve(Promise promise, Object object){
        if(promise == object){
            reject(promise, new SelfFullfillment());
        } else if(object instanceof Promise){
            Promise v = (Promise)object;
            handleThenable(promise, v);
        } else {
            fulfill(promise, object);
        }
    }

    protected static void publishRejection(Promise promise){
        if(promise._onerror != null) {
            promise._onerror.run(promise._result);
        }
        // Unlike fulfill, rejection always calls publish; publish returns at once when there are
        // no subscribers.
        publish(promise);
    }

    protected static void fulfill(Promise promise, Object value){
        if(promise._state!= State.PENDING)return;//Do nothing if resolved.
        promise._result = value;
        promise._state = State.FULFILLED;
        if(promise._subscribers.size() > 0) {
            publish(promise);
        }
    }

    protected static void reject(Promise promise, Object reason){
        if(promise._state != State.PENDING)return;//Do nothing if resolved.
        promise._state = State.REJECTED;
        promise._result = reason;
        publishRejection(promise);
    }

    protected static void subscribe(Promise parent, Promise child, Callback onFulfillment, Callback onRejection){
        ArrayList<Subscription> subscribers = parent._subscribers;
        // The size is read before adding, so the immediate publish below fires only for the first
        // subscriber of a parent that has already settled. Once publish clears the list, a later
        // subscribe again counts as the first.
        int length = subscribers.size();
        parent._onerror = null;
        subscribers.add(new Subscription(child, onFulfillment, onRejection));
        if(length==0&&parent._state != State.PENDING){
            publish(parent);
        }
    }

    protected static void publish(Promise promise){
        ArrayList<Subscription> subscribers = promise._subscribers;
        State settled = promise._state;
        Object detail = promise._result;

        if(subscribers.size() == 0){
            return;
        }

        // Subscriptions run in the order they were registered, each given the callback for the
        // settled state.
        for(Subscription subscriber : subscribers) {
            Promise child = subscriber.child;
            Callback callback = null;

            if(settled == State.FULFILLED){
                callback = subscriber.onFulfillment;
            } else if(settled == State.REJECTED){
                callback = subscriber.onRejection;
            }
            if(child != null){
                invokeCallback(settled, child, callback, detail);
            } else {
                // Subscriptions with no child, as made by handleThenable, run the callback
                // directly and ignore its return value.
                callback.run(detail);
            }
        }

        //We handled all the subscribers so we no longer need this.
        promise._subscribers.clear();
    }

    /**
     * Wraps any throwable so invokeCallback can tell a thrown error apart from a returned value,
     * including a returned null.
     */
    protected static Object tryCatch(Callback callback, Object detail) throws TryCatchException {
        try {
            return callback.run(detail);
        } catch(Throwable e){
            throw new TryCatchException(e);
        }
    }

    /**
     * Settles the child from one callback: a normal return resolves it, a throw rejects it, and a
     * missing callback copies the parent's state. Example: if the parent rejects with reason r
     * while a then with no rejection handler is waiting, the child rejects with r; a rejection
     * handler that returns normally fulfills the child instead.
     */
    protected static void invokeCallback(State settled, Promise promise, Callback callback, Object detail){
        Boolean hasCallback = (callback != null);
        Object value = null;
        Throwable error = null;
        Boolean succeeded = false;
        Boolean failed = false;

        if(hasCallback){
            //We need to wrap the function execution in a try catch block
            try {
                value = tryCatch(callback, detail);
                succeeded = true;
            } catch(TryCatchException v){
                failed = true;
                error = v.error;
            }

            // A callback that returns the very child it feeds would make the child wait on itself,
            // so that case is rejected here.
            if(promise == value){
                reject(promise, new CannotReturnOwn());
                return;
            }

        } else {
            value = detail;
            succeeded = true;
        }

        if(promise._state != State.PENDING){
            //Not allowed to change state once resolved.
        } else if(hasCallback && succeeded){
            resolve(promise, value);
        } else if(failed){
            reject(promise, error);
        } else if(settled == State.FULFILLED){
            fulfill(promise, value);
        } else if(settled == State.REJECTED){
            reject(promise, value);
        }
    }


    /**
     * One pending then call; child is null for the internal listeners that handleThenable
     * registers.
     */
    public static class Subscription{
        public Promise child = null;
        public Callback onFulfillment;
        public Callback onRejection;
        Subscription(Promise _child, Callback _onFulfillment, Callback _onRejection){
            child = _child;
            onFulfillment = _onFulfillment;
            onRejection = _onRejection;
        }
    }

    public static class Defer extends Promise {
        long _timeout = 0;
        /**
         * This field hides Promise._result, so the delayed value is kept apart from the promise's
         * own result until fulfill stores it there.
         */
        Object _result = null;
        public Defer(long timeout, Object result){
            // super(true) delays run() until the timeout and result are set.
            super(true);
            _timeout = timeout;
            _result = result;
            doRun();
        }

        @Override
        public void run(final Promise promise){
            // The wait happens on a new thread, so the fulfillment and every callback it triggers
            // run on that thread; an interrupt only shortens the wait.
            Thread thread = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(_timeout);
                    } catch(InterruptedException e){

                    }
                    promise.fulfill(_result);
                }
            };
            thread.start();
        }
    }

    /**
     * Races p against a promise that the handler rejects with a timeout exception after timeout
     * milliseconds, and whichever settles first decides the result. The timer still fires later,
     * but by then it changes nothing.
     */
    public static Promise RejectAfterTimeout(final Promise p, final long timeout, final Handler h){
        return new OnFirstPromise(Arrays.asList(new Promise[]{
                p, new Promise(new PromiseRun(){
        @Override
        public void run(final Promise _p){
                h.postDelayed(new Runnable(){
            @Override
            public void run(){
                _p.reject(new Exception("Timeout exceeded."));
            }
        }, timeout);
        }
        })}));
    }

    public static class OnEveryPromise extends Promise {
        /**
         * Starts at one and is compared before it is incremented, so with three promises the third
         * result sees 3 and fulfills. An empty list never calls onResult, so the promise stays
         * pending.
         */
        int _count = 1;
        List<Promise> _promises;
        ArrayList<Object> _results;

        public OnEveryPromise(List<Promise> promises){
            super(true);
            _promises = promises;
            // One slot per promise, so each result keeps its promise's place whatever the order.
            _results = new ArrayList<Object>(Collections.nCopies(promises.size(), null));
            doRun();
        }

        /**
         * Synchronized because the inputs may settle on different threads.
         */
        synchronized void onResult(int i, Object v){
            _results.set(i, v);
            if(_count++ == _promises.size()){
                fulfill(_results);
            }
        }

        /**
         * Carries the loop index into each handler, because the loop variable changes and so
         * cannot be captured.
         */
        class CombinedCallbackWithIndex extends CombinedCallback{
            public int index = 0;
            CombinedCallbackWithIndex(int i){
                index = i;
            }
        }

        @Override
        public void run(final Promise promise){
            for(int i = 0; i < _promises.size(); ++i){
                _promises.get(i).then(new CombinedCallbackWithIndex(i){
                    @Override
                    public Object fulfilled(Object arg){
                        onResult(index, arg);
                        return null;
                    }
                    @Override
                    public Object rejected(Object arg){
                        // The first rejection rejects the whole promise; later results and
                        // rejections meet the settle-once guard and change nothing.
                        reject(arg);
                        return null;
                    }
                });
            }
        }
    }

    public static class OnFirstPromise extends Promise {
        /**
         * Ensures that only the first input to settle, by either outcome, decides this promise; an
         * empty list leaves it pending.
         */
        Boolean hasResulted = false;
        List<Promise> _promises;
        public OnFirstPromise(List<Promise> promises){
            super(true);
            _promises = promises;
            doRun();
        }

        @Override
        public void run(final Promise promise){
            for(Promise _p : _promises){
                _p.then((Object v)->{
                    // Inside the lambda, this is the OnFirstPromise itself, so both handlers lock
                    // the same monitor.
                    synchronized(this){
                        if(!hasResulted){
                            hasResulted = true;
                            fulfill(v);
                        }
                        return null;
                    }
                }, (Object v)->{
                    synchronized(this){
                        if(!hasResulted){
                            hasResulted = true;
                            reject(v);
                        }
                        return null;
                    }
                });
            }
        }
    }
}
