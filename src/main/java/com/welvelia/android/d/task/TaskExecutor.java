/*
 * Runs IntegerJob and ProgressJob work on a fixed set of daemon worker threads and reports
 * outcomes through a Handler on the thread that built the executor. submit and enqueue append
 * tasks to a shared queue and wake a worker through one of three TaskWaiter monitors. Each worker
 * is bound to one waiter; in takeTask it sorts the queue and takes the first task whose priority
 * reaches that waiter's level, or blocks until woken. A task sends at most one end report, and
 * claimReport decides whether run or cancel sends it. stop() clears the queue and interrupts
 * workers; start() recreates them.
 */
package com.welvelia.android.d.task;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.welvelia.android.d.task.Callbacks.Cancellable;
import com.welvelia.android.d.task.Callbacks.ErrorCallback;
import com.welvelia.android.d.task.Callbacks.ProgressJob;
import com.welvelia.android.d.task.Callbacks.ResultReceiver;
import com.welvelia.android.d.task.Callbacks.Subscriber;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TaskExecutor exécute les tâches asynchrones sur un pool de threads,
 * par groupe puis par ordre de priorité.<br>
 */

public class TaskExecutor implements TaskDispatcher {

	private final static String TAG = TaskExecutor.class.getSimpleName();

	/**
	 * Carries a job and the throwable it raised from the worker thread to ResultHandler inside an
	 * UNCAUGHT_ERROR_MESSAGE.
	 */
	protected static final class TaskFailure {
        final ErrorCallback task;
        final Throwable error;

        TaskFailure(final ErrorCallback t, final Throwable e) {
            task = t;
            error = e;
        }
    }
	
	private final class ResultHandler extends Handler {
	    
        /**
         * Each end message calls one callback and then subscribe(null), which drops the job's link
         * to its result receiver once the task is over.
         */
        @Override
        public void handleMessage(Message mess) {
            // Once stop() clears running, and until start() sets it again, pending messages are
            // dropped and their callbacks never run.
            if (isRunning())
                switch (mess.what) {
                case UNCAUGHT_ERROR_MESSAGE:
                    TaskFailure tf = (TaskFailure)mess.obj;
                    try {
                        tf.task.onError(tf.error);
                    }
                    catch (Throwable ex) {
                        // A throwing callback never escapes handleMessage: the throwable goes to
                        // errorHandler when one is set and is otherwise dropped, and the job is
                        // still detached afterwards.
                        if (errorHandler != null)
                            errorHandler.onError(ex);
                    }
                    ((Subscriber<?>)tf.task).subscribe(null);
                break;
                case ON_FINISH_MESSAGE:
                    try {
                        ((ErrorCallback)mess.obj).onFinish();
                    }
                    catch (Throwable ex) {
                        if (errorHandler != null)
                            errorHandler.onError(ex);
                    }
                    ((Subscriber<?>)mess.obj).subscribe(null);
                break;
                // A job that returned false reaches onError with a null error, which lets a
                // callback tell this case apart from an uncaught exception.
                case TASK_FAILED_MESSAGE:
                    try {
                        ((ErrorCallback)mess.obj).onError(null);
                    }
                    catch (Throwable ex) {
                        if (errorHandler != null)
                            errorHandler.onError(ex);
                    }
                    ((Subscriber<?>)mess.obj).subscribe(null);
                break;
                // Posted by the cancel thread only after the job's onCancel has returned, so
                // onStop always follows onCancel.
                case TASK_CANCELLED_MESSAGE:
                    try {
                        ((Cancellable)mess.obj).onStop();
                    }
                    catch (Throwable ex) {
                        if (errorHandler != null)
                            errorHandler.onError(ex);
                    }
                    ((Subscriber<?>)mess.obj).subscribe(null);
                break;
                // listenerActive changes only here on the handler thread, so the hook's stop and
                // start alternate even when duplicate start or end messages are queued.
                case ON_TASK_END:
                    if (listener != null && listenerActive) {
                        listener.stop();
                        listenerActive = false;
                    }
                break;
                case ON_TASK_START:
                    if (listener != null && !listenerActive) {
                        listenerActive = true;
                        listener.start();
                    }
                break;
                // Integer progress for progressCallback; stop() sets that callback to null, so
                // progress of this kind is ignored afterwards.
                case PROGRESS_MESSAGE:
                    try {
                        if (progressCallback != null)
                            progressCallback.onResult((Integer[])mess.obj);
                    }
                    catch (Throwable ex) {
                        if (errorHandler != null)
                            errorHandler.onError(ex);
                    }
                break;
                case PROGRESS_MESSAGE_TASK:
                    ProgressUpdate<?> pu = (ProgressUpdate<?>)mess.obj;
                    try {
                        pu.deliver();
                    }
                    catch (Throwable ex) {
                        if (errorHandler != null)
                            errorHandler.onError(ex);
                    }
                break;
                }
            super.handleMessage(mess);
        }
    }

	/**
	 * Puts tasks of the given group before all others, then orders by descending priority: with
	 * group -1, B(group -1, priority 0) sorts before A(group 0, priority 2), and on the same side
	 * priority 2 precedes priority 1.
	 */
	private class TaskComparator implements Comparator<Object> {
		private final int group;

		TaskComparator(int g) {
			group = g;
		}

		public int compare(final ExecutableTask t1, final ExecutableTask t2) {
			if (t1.group == group && t2.group != group)
				return -1;
			if (t1.group != group && t2.group == group)
				return 1;
			return t2.priority - t1.priority;
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compare((ExecutableTask)lhs, (ExecutableTask)rhs);
		}
	}

	/**
	 * Wraps an IntegerJob for the queue; task is set to null when run ends, so a later cancel()
	 * finds nothing to cancel and skips onCancel.
	 */
	protected class SingleTask extends ExecutableTask {
		protected Callbacks.IntegerJob task;

		protected SingleTask(Callbacks.IntegerJob t, int gr, int p, boolean rep) {
			super(gr, p, rep);
			task = t;
		}

		@Override
		public void run() {
			boolean success = false;
			final Callbacks.IntegerJob job = task;

			try {
				success = job.call();

				// The end report goes out only if no cancel has been seen and claimReport wins; if
				// cancel() claimed first, its thread sends TASK_CANCELLED_MESSAGE instead, so the
				// job gets one end callback.
				if (!cancelled && !Thread.currentThread().isInterrupted() && claimReport()) {
					if (success)
						sendMessage(ON_FINISH_MESSAGE, job, 0);
					else
						sendMessage(TASK_FAILED_MESSAGE, job, 0);
				}
			}
			catch (InterruptedException e) {
				// tâche interrompue : rien n'est signalé
			}
			catch (Throwable e) {
				if (!cancelled && !Thread.currentThread().isInterrupted() && claimReport()) {
					sendMessage(UNCAUGHT_ERROR_MESSAGE, new TaskFailure(job, e), 0);
				}
			}
			finally {
				task = null;
			}
		}

		@Override
		public boolean cancel() {
			final Callbacks.IntegerJob job = task;

			// A task that has already reported its end is not cancelled any more.
			if (job != null && claimReport()) {
				// onCancel runs on a separate thread, so cancel() returns without waiting for it;
				// cancelled becomes true only after onCancel returns.
				new Thread() {
					@Override
					public void run() {
						job.onCancel();
						cancelled = true;
						sendMessage(TASK_CANCELLED_MESSAGE, job, 0);
					}
				}.start();
			}
			// Returns the TimerTask.cancel result, which is false for a task that was never
			// scheduled on a Timer.
			return super.cancel();
		}

		@Override
		public String toString() {
			return null;
		}
	}

	/**
	 * body is captured when the update is created because run() sets taskBody to null in its
	 * finally block, so an update posted just before the job ends is still delivered.
	 */
	protected class ProgressUpdate<T> {
		public GenericTask<?, T> genTask;
		public ProgressJob<?, T> body;
		public final T[] results;

		public ProgressUpdate(final GenericTask<?, T> parent, final T... res) {
			genTask = parent;
			body = genTask.taskBody;
			results = res;
		}

		public void deliver() throws Exception {
			// Results are dropped once the task is marked cancelled; both references are released
			// after delivery.
			if (!genTask.cancelled && body != null) {
				body.onResult(results);
			}
			genTask = null;
			body = null;
		}

		@Override
		public String toString() {
			return null;
		}
	}

	/**
	 * The protected constructor fixes group and priority at 0 and leaves owner, taskBody and
	 * params null; they must be assigned before the task is queued, because run() and onResult()
	 * use them.
	 */
	protected class GenericTask<I, R> extends ExecutableTask implements ResultReceiver<R> {
		protected ProgressJob<I, R> taskBody;
		protected I[] params;
        TaskExecutor owner;
		
		@Override
		public void onResult(R... result) {
			// Called by the job on the worker thread through the subscribe(this) link; the results
			// cross to the handler thread wrapped in a ProgressUpdate.
			owner.sendMessage(PROGRESS_MESSAGE_TASK, owner.new ProgressUpdate<R>(this, result), 0);
		}

		@Override
		public void run() {
			boolean success = false;
			final ProgressJob<I, R> job = taskBody;

			try {
				// Subscribing before doInBackground lets the job publish progress through onResult
				// while it runs.
				job.subscribe(this);
				success = job.doInBackground(params);
				if (!cancelled && !Thread.currentThread().isInterrupted() && claimReport()) {
					if (success)
						owner.sendMessage(ON_FINISH_MESSAGE, job, 0);
					else
						owner.sendMessage(TASK_FAILED_MESSAGE, job, 0);
				}
			}
			catch (InterruptedException e) {
				// tâche interrompue : rien n'est signalé
			}
			catch (Throwable e) {
				if (!cancelled && !Thread.currentThread().isInterrupted() && claimReport()) {
                    owner.sendMessage(UNCAUGHT_ERROR_MESSAGE, new TaskFailure(job, e), 0);
				}
			}
			finally {
				taskBody = null;
				params = null;
			}
		}

		@Override
		public boolean cancel() {
			final ProgressJob<I, R> job = taskBody;

			if (job != null && claimReport()) {
				new Thread() {
					@Override
					public void run() {
						job.onCancel();
						cancelled = true;
						owner.sendMessage(TASK_CANCELLED_MESSAGE, job, 0);
					}
				}.start();
			}
			return super.cancel();
		}

		@Override
		public String toString() {
			return null;
		}

		protected GenericTask() {
			super(0, 0, false);
		}
	}

	/**
	 * Daemon, so an idle worker blocked in takeTask does not keep the VM alive.
	 */
	private class WorkerThread extends Thread {
		/**
		 * EXECUTE runs tasks. PRIORITY_WAIT parks the thread on its own monitor at the next loop
		 * as PRIORITY_WAITING until start() notifies it. QUIT ends the loop.
		 */
		protected int state = STATE_EXECUTE;
		protected ExecutableTask currentTask = null;

		private final TaskWaiter waiter;

		public WorkerThread(TaskWaiter tw) {
			setDaemon(true);
			waiter = tw;
		}

		/**
		 * Synchronized on the thread itself, the monitor a parked worker waits on; the interrupt
		 * also wakes a worker blocked in TaskWaiter.await.
		 */
		public synchronized void cancelTask() {
			final ExecutableTask task = currentTask;
			if (task != null) {
				task.cancel();
			}
			interrupt();
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
			while (state != STATE_QUIT) {
				try {
					if (state == STATE_PRIORITY_WAIT) {
						state = STATE_PRIORITY_WAITING;
						synchronized (this) {
							this.wait();
						}
					}
				}
				catch (InterruptedException e) {
					// An interrupt while parked ends the thread outright, which is how stop()
					// removes a parked worker.
					break;
				}
				// currentTask is null while the worker is blocked in takeTask, so cancelTask then
				// only interrupts it.
				currentTask = null;
				ExecutableTask t = takeTask(waiter);
				currentTask = t;
				// A task taken after stop() set QUIT is dropped without running, and the loop then
				// exits.
				if (state == STATE_EXECUTE && t != null) {
					try {
						t.run();
					}
					catch (Throwable e) {
					    if (errorHandler != null)
					        errorHandler.onError(e);
					}
				}
			}
		}
	}

	/**
	 * Extends TimerTask so a task can also be scheduled on a Timer; group and priority drive
	 * TaskComparator and the choice of waiter.
	 */
	public abstract class ExecutableTask extends TimerTask implements Runnable {
		public final int group, priority;
		public final boolean repeatable;
		protected boolean cancelled = false;
		private boolean reported = false;

		protected ExecutableTask(final int gr, final int p, final boolean rep) {
			group = gr;
			priority = p;
			repeatable = rep;
		}

		/** True for the first caller only: a task reports its end, or its cancel, once. */
		protected synchronized boolean claimReport() {
			final boolean first = !reported;
			reported = true;
			return first;
		}
	}

	/** Point d'attente des threads pour un niveau de priorité donné. */
	class TaskWaiter {
		/**
		 * Changed only under this object's lock, it counts threads inside await(), so
		 * wakeIfWaiting can report whether its notify reached a thread.
		 */
		private int waitingCount = 0;
		public final String name;
		public final int priority;

		public TaskWaiter(String n, int p) {
			name = n;
			priority = p;
		}

		/** Attend d'être réveillé par wakeIfWaiting(). */
		public final void await() throws InterruptedException {
			synchronized (this) {
				waitingCount++;
				try {
					// wait releases this lock, so wakeIfWaiting can enter while the count still
					// includes this thread.
					wait();
				}
				catch (InterruptedException e) {
					throw e;
				}
				catch (Exception e) {
				}
				finally {
					waitingCount--;
				}
			}
		}

		/** Réveille un thread en attente ; retourne false si aucun n'attend. */
		public final boolean wakeIfWaiting() {
			synchronized (this) {
				boolean waiting = waitingCount > 0;
				if (waiting) {
					// notify wakes one thread, so one enqueue wakes at most one worker.
					notify();
				}
				return waiting;
			}
		}
	}

	private static final int UNCAUGHT_ERROR_MESSAGE = 13111, ON_FINISH_MESSAGE = 13112,
			TASK_FAILED_MESSAGE = 13113, TASK_CANCELLED_MESSAGE = 13114,
			ON_TASK_END = 13115, ON_TASK_START = 13116,
			PROGRESS_MESSAGE = 13117, PROGRESS_MESSAGE_TASK = 13118;


	private final static int
			STATE_EXECUTE = 1,
			STATE_PRIORITY_WAIT = 2,
			STATE_PRIORITY_WAITING = 3,
			STATE_QUIT = 4;

	/**
	 * maxt is the number of worker slots. Threads are created only by start().
	 */
	public TaskExecutor(int maxt) {
        maxThreads = maxt;
        threads = new WorkerThread[maxt];
        queue = new LinkedList<ExecutableTask>();
    }

	private final void sendMessage(final int type, final Object o, final int param) {
	    // Message.obtain reuses pooled messages; posting through handler moves the callback onto
	    // its Looper thread from any worker.
	    Message mess = Message.obtain();
	    mess.obj = o;
	    mess.arg1 = param;
	    mess.what = type;
	    handler.sendMessage(mess);
	}
	
	protected ExecutableTask takeTask(TaskWaiter waiter) {
        ExecutableTask sgt = null;
        try {
            // The waiter's lock is held from the queue check into await(), so an enqueue in between
            // finds the thread waiting and wakes it.
            synchronized (waiter) {
                synchronized (queue) {
                    // Sorting on every take orders tasks that enqueue appended unsorted;
                    // Collections.sort is stable, so equal tasks keep their arrival order.
                    Collections.sort(queue, new TaskComparator(baseGroup));
                    sgt = null;
                    for (ExecutableTask et : queue) {
                        // Slot 0's waiter (level 2) takes only priority 2 and above, slot 1's
                        // takes level 1 and above, and other slots take any priority; a skipped
                        // task stays queued for a lower-level thread.
                        if (et.priority >= waiter.priority) {
                            sgt = et;
                            break;
                        }
                    }
                    if (sgt != null) {
                        queue.remove(sgt);
                        // Taking a task outside baseGroup ends the hook's active period.
                        if (sgt.group != baseGroup && listener != null && listenerActive) {
                            sendMessage(ON_TASK_END, null, -1);
                        }
                        return sgt;
                    }
                }
                try {
                    if (listener != null && listenerActive) {
                        sendMessage(ON_TASK_END, null, -1);
                    }
                
                    // takeTask returns null after the wake-up, so the worker loop checks its state
                    // again before the next take.
                    waiter.await();

                }
                catch (InterruptedException e) {
                
                }
            }
        } catch (Exception e) {
            
        }
        return null;
    }
	
	@Override
    public void start() {
        synchronized (threads) {
            running = true;
            for (int i = 0; i < maxThreads; i++) {
                WorkerThread thread = threads[i];
                // With maxt 4, slots 0 to 3 get the high, medium, low and low waiters.
                TaskWaiter waiter = waiters[Math.min(i, highPriority)];
                if (thread == null || !thread.isAlive()) {
                    thread = new WorkerThread(waiter);
                    thread.state = STATE_EXECUTE;
                    thread.start();
                } else {
                    // A live thread is reused: a pending or actual priority wait is turned back
                    // into EXECUTE, and a parked thread is notified on its own monitor.
                    switch (thread.state) {
                    case STATE_EXECUTE:
                        break;
                    case STATE_PRIORITY_WAIT:
                        thread.state = STATE_EXECUTE;
                        break;
                    case STATE_PRIORITY_WAITING:
                        thread.state = STATE_EXECUTE;
                        synchronized (thread) {
                            thread.notify();
                        }
                        break;
                    case STATE_QUIT:
                        thread = new WorkerThread(waiter);
                        thread.state = STATE_EXECUTE;
                        thread.start();
                        break;
                    }
                }
                threads[i] = thread;
            }
        }
        if (timer == null)
            timer = new Timer();
    }

	@Override
	public void submit(Callbacks.IntegerJob ijb, int gr, int prio) {
		// Every submitted job is wrapped in a SingleTask marked repeatable.
		enqueue(new SingleTask(ijb, gr, prio, true));
	}
	
	public void enqueue(final ExecutableTask task) {
	    // The queue lock is released before any waiter lock is taken, so enqueue never holds queue
	    // while acquiring a waiter, the reverse of takeTask's waiter-then-queue order.
	    synchronized (queue) {
            queue.addLast(task);
            if (task.group == baseGroup && listener != null && !listenerActive) {
                sendMessage(ON_TASK_START, null, task.priority);
            }
        }
        // Priority 2 wakes an idle high waiter, else a medium one, else a low one; priority 1
        // tries medium then low; any other value wakes only a low waiter.
        switch (task.priority) {
            case 2:
                if(!highPrioWaiter.wakeIfWaiting()) {
                    if(medPrioWaiter.wakeIfWaiting())
                        break;
                    else
                        lowPrioWaiter.wakeIfWaiting();
                }
                break;
            case 1:
                if(!medPrioWaiter.wakeIfWaiting())
                    lowPrioWaiter.wakeIfWaiting();
                break;
            case 0:
            default:
                lowPrioWaiter.wakeIfWaiting();
                break;
        }
	}
	
    /**
     * Arrête le TaskExecutor : vide la queue et interrompt les threads.
     */
	public void stop() {
	    synchronized (threads) {
            running = false;
            // Queued tasks that never started are discarded without any callback.
            clearQueue();
            for (int i = 0; i < maxThreads; i++) {
                WorkerThread thread = threads[i];
                if (thread != null) {
                    // Only threads in EXECUTE switch to QUIT. A parked thread is interrupted by
                    // cancelTask and leaves its loop. Emptied slots make start() create new
                    // threads.
                    if (thread.state == STATE_EXECUTE)
                        thread.state = STATE_QUIT;
                    thread.cancelTask();
                    threads[i] = null;
                }
            }
        }
	    if (timer != null) {
	        timer.cancel();
	        timer = null;
	    }
	    progressCallback = null;
	}

	public boolean isRunning() {
		synchronized (threads) {
			return running;
		}
	}

	public void clearQueue() {
		synchronized (queue) {
			queue.clear();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
	    // stop() also runs when the executor is finalized and interrupts any workers still alive.
	    stop();
	    super.finalize();
	}

	private final int maxThreads;
	private final WorkerThread[] threads;
	private final LinkedList<ExecutableTask> queue;
	private Timer timer;

	/**
	 * Starts true, so ResultHandler delivers messages even before the first start().
	 */
	private boolean running = true;
	private int baseGroup = -1;

	protected TaskHook listener = null;
	/**
	 * Read by enqueue and takeTask on other threads but changed only in ResultHandler, so those
	 * places can post duplicate start or end messages, which the handler filters out.
	 */
	protected boolean listenerActive = false;

	private Callbacks.ResultReceiver<Integer> progressCallback = null;
	private ErrorListener errorHandler = null;
	private final int highPriority = 2;
	private final TaskWaiter highPrioWaiter = new TaskWaiter("HighPrioTaskWaiter", highPriority);
	private final TaskWaiter medPrioWaiter  = new TaskWaiter("MedPrioTaskWaiter",  1);
	private final TaskWaiter lowPrioWaiter  = new TaskWaiter("LowPrioTaskWaiter",  0);

    /**
     * The order matters: start() indexes this array with min(i, highPriority).
     */
    private final TaskWaiter[] waiters = new TaskWaiter[] {
        highPrioWaiter, medPrioWaiter, lowPrioWaiter
    };

    /**
     * Built during construction with the no-argument Handler constructor, so the executor must be
     * created on a thread with a Looper, and that thread runs every callback.
     */
    private final Handler handler = new ResultHandler();
}
