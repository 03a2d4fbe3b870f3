/*
 * Client-side wrapper around a persistent-connection service reached over binder: it sends byte
 * payloads and delivers connection-state, incoming-data and ack events to local listeners. Each
 * send or query looks up the service through getService, and any RemoteException clears the cached
 * sService so the next lookup fetches it again. Listener lists are static and shared by every
 * instance; the first listener of a kind registers one shared stub with the service, and removing
 * the last one unregisters it. Binder-thread events are posted to the main looper through sHandler
 * and dispatched from a snapshot while sLock is marked as looping; add/remove calls made during
 * dispatch are queued and replayed once looping ends.
 */
package com.qihoo360.kidwatch.persistentconn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.qihoo360.kidwatch.binder.QihooServiceManager;
import com.qihoo360.kidwatch.core.CoreServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PersistentConnManager {
	private static final String TAG = "PersistConn.Manager";
	private static final boolean DEBUG = true;

	public static final String BIND_SERVICE_ACTION = "com.qihoo360.kidwatch.persistentconn.ACTION_BIND_PERSISTENT_SERVICE";

	/**
	 * Codes 0 to 6 also index RESULT_STRING, so any new code needs a matching entry placed before
	 * the final "RESULT_UNKNOWN" slot.
	 */
	public static final int RESULT_OK = 0;								// 请求发送成功

	public static final int RESULT_FAIL_UNKNOWN = 1;					// 发送失败，原因未明
	public static final int RESULT_FAIL_UNINITIALIZED = 2;				// 发送失败，尚未初始化
	public static final int RESULT_FAIL_SERVICE_STOPPED = 3;			// 发送失败，原因是长连接服务未启动
	public static final int RESULT_FAIL_NOT_CONNECTED = 4;				// 发送失败，原因是长连接服务未连接
	public static final int RESULT_FAIL_TIMEOUT = 5;					// 发送失败，等待超时
	public static final int RESULT_FAIL_CANCELED = 6;					// 发送失败，消息已取消

	public static final String EXTRA_COMMAND_SERIAL = "command_serial";				// key: 请求的序号
	public static final String EXTRA_COMMAND_OP = "command_op";						// key: 请求的op
	public static final String EXTRA_COMMAND_ATTRIBUTE = "command_attribute";		// key: 请求的属性
	public static final String EXTRA_COMMAND_FROM = "command_from";					// key: 请求的来源jid
	
	/**
	 * Priorities go to the service unchanged; numerically LOW 5 < NORMAL 10 < HIGH 15 < URGENT 20.
	 */
	public static final int PRIORITY_NORMAL = 10;									// 指定消息发送优先级 - 普通
	public static final int PRIORITY_HIGH = 15;									// 指定消息发送优先级 - 高
	public static final int PRIORITY_LOW = 5;										// 指定消息发送优先级 - 低
	public static final int PRIORITY_URGENT = 20;									// 指定消息发送优先级 - 紧急

	/**
	 * Name under which getService looks up the service binder in the registry.
	 */
	private static final String SERVICE_NAME = "persistentconn-service";

	private static final String PERSISTENT_CONN_ACTION = "com.qihoo.kids.PERSISTENT_CONN";

	// 按结果码索引，最后一项用于未知结果码
	private static final String[] RESULT_STRING = {
			"RESULT_OK",
			"RESULT_FAIL_UNKNOWN",
			"RESULT_FAIL_UNINITIALIZED",
			"RESULT_FAIL_SERVICE_STOPPED",
			"RESULT_FAIL_NOT_CONNECTED",
			"RESULT_FAIL_TIMEOUT",
			"RESULT_FAIL_CANCELED",
			"RESULT_UNKNOWN"
	};

	/**
	 * Holds the application context, so an instance does not keep a caller's Activity alive.
	 */
	private Context mContext;
	/**
	 * Shared by all instances; set by getService and by the binding callbacks, and reset to null
	 * after every RemoteException so the next call looks the binder up again.
	 */
	private static IPersistentConnectionService sService;
	/**
	 * Monitor for the callback lists and the delayed-modification queue; it also carries the
	 * looping flag that decides whether add/remove apply now or are queued.
	 */
	private static final LoopLock sLock = new LoopLock();
	/**
	 * Reassigned by every constructor, always to the main looper; relayCallbackToMainThread needs
	 * at least one instance to have been constructed.
	 */
	private static Handler sHandler;

	private static List<DataCallback> sDataCallbacks = new ArrayList<>();
	private static List<ConnectionCallback> sConnectionCallbacks = new ArrayList<>();
	/**
	 * Add/remove requests made while a dispatch loop is running; drained in order by
	 * handleDelayModifyCallbacks when looping is turned off.
	 */
	private static List<DelayModifyCallbackInfo> sDelayHandledCallbacks = new ArrayList<>();

	/**
	 * Ids returned by the service at registration; 0 means not registered, since failures and
	 * unregistering both reset them to 0.
	 */
	private static int sDataCallbackId;
	private static int sConnectionCallbackId;

	public static interface DataCallback {
		void onReceiveData(byte[] data);	// 接受二进制数据
		void onReceiveAck(String ackId);			//	接受应答
	}

	public static interface ConnectionCallback {
		void onStateChanged(boolean connected);		// 长连接状态改变
	}

	/**
	 * getTimeout is read once, at send time, and passed to the service together with the stub; the
	 * result arrives on the main thread as onReceiveAck or onWaitAckTimeout.
	 */
	public static interface AckCallback {
		void onReceiveAck(String ack);
		void onWaitAckTimeout();
		long getTimeout();
	}


	/**
	 * The getService call here fills the sService cache early if the binder is already published.
	 */
	public PersistentConnManager(@NonNull Context context) {
		mContext = context.getApplicationContext();
		getService();
		sHandler = new Handler(Looper.getMainLooper());
	}

	public int sendData(@NonNull byte[] data, @Nullable AckCallback callback) {
		return sendData(data, PRIORITY_NORMAL, callback);
	}

	/**
	 * Returns the service's own result code, or RESULT_FAIL_UNKNOWN when no service is found or
	 * the remote call throws. A null callback sends no stub and a timeout of 0; repeatCount and
	 * repeatInterval are sent as 0.
	 */
	public int sendData(@NonNull byte[] data, int priority, @Nullable AckCallback callback) {
		int result = RESULT_FAIL_UNKNOWN;
		IPersistentConnectionService service = getService();
		if(service != null) {
			try {
				result = service.sendData(data, 0, 0L, priority, callback == null ? null : new AckCallbackStub(callback), callback == null ? 0L : callback.getTimeout());
			} catch (RemoteException e) {
				sService = null;
				result = RESULT_FAIL_UNKNOWN;
				loge("send data exception, " + e + ", " + e.getMessage());
			}
		}
		return result;
	}

	public int sendData(@NonNull byte[] data, int repeatCount, long repeatInterval, @Nullable AckCallback callback) {
		return sendData(data, repeatCount, repeatInterval, PRIORITY_NORMAL, callback);
	}

	/**
	 * repeatCount and repeatInterval are forwarded unchanged; how they are used is decided by the
	 * service.
	 */
	public int sendData(@NonNull byte[] data, int repeatCount, long repeatInterval, int priority, @Nullable AckCallback callback) {
		int result = RESULT_FAIL_UNKNOWN;
		IPersistentConnectionService service = getService();
		if(service != null) {
			try {
				result = service.sendData(data, repeatCount, repeatInterval, priority, callback == null ? null : new AckCallbackStub(callback), callback == null ? 0L : callback.getTimeout());
			} catch (RemoteException e) {
				sService = null;
				result = RESULT_FAIL_UNKNOWN;
				loge("send data exception, " + e + ", " + e.getMessage());
			}
		}
		return result;
	}

	@WorkerThread
	public int sendDataSync(@NonNull byte[] data, long timeout) {
		return sendDataSync(data, PRIORITY_NORMAL, timeout);
	}

	/**
	 * Blocks the calling thread until the service returns or its timeout ends, so it must not run
	 * on the main thread.
	 */
	@WorkerThread
	public int sendDataSync(@NonNull byte[] data, int priority, long timeout) {
		int result = RESULT_FAIL_UNKNOWN;
		IPersistentConnectionService service = getService();
		if(service != null) {
			try {
				result = service.sendDataSync(data, priority, timeout);
			} catch (RemoteException e) {
				sService = null;
				result = RESULT_FAIL_UNKNOWN;
				loge("send data exception, " + e + ", " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * While a dispatch is running, the request is only queued. Otherwise a duplicate is not added
	 * again, the shared stub is registered when the list goes from empty to one, and the callback
	 * always gets the current state at once, on the caller's thread and under sLock.
	 */
	public void addCallback(@NonNull ConnectionCallback callback) {
		synchronized (sLock) {
			if(sLock.isLooping()) {
				logd("addCallback (connection) but is looping, add later");
				sDelayHandledCallbacks.add(new DelayModifyCallbackInfo(this, DelayModifyCallbackInfo.TYPE_ADD, callback));
			} else {
				if (sConnectionCallbacks.contains(callback)) {
					logd("addCallback (connection) but already existed, size=" + sConnectionCallbacks.size());
				} else {
					if(sConnectionCallbacks.size() == 0) {
						registerConnectionCallback();
					}
					sConnectionCallbacks.add(callback);
					logd("addCallback (connection): " + callback + ", size=" + sConnectionCallbacks.size());
				}

				IPersistentConnectionService service = getService();
				try {
					// If no service is found, the new callback receives onStateChanged(false).
					callback.onStateChanged(service != null && service.isConnected());
				} catch (RemoteException e) {
					sService = null;
					loge("trigger connection callback exception, " + e + ", " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Same queuing and registration rules as the connection variant, but no event is fired at
	 * once, because there is no current data to report.
	 */
	public void addCallback(@NonNull DataCallback callback) {
		synchronized (sLock) {
			if(sLock.isLooping()) {
				logd("addCallback (data) but is looping, add later");
				sDelayHandledCallbacks.add(new DelayModifyCallbackInfo(this, DelayModifyCallbackInfo.TYPE_ADD, callback));
			} else {
				if(sDataCallbacks.contains(callback)) {
					logd("addCallback (data) but already existed, size=" + sDataCallbacks.size());
				} else {
					if(sDataCallbacks.size() == 0) {
						registerDataCallback();
					}
					sDataCallbacks.add(callback);
					logd("addCallback (data): " + callback + ", size=" + sDataCallbacks.size());
				}
			}
		}
	}

	/**
	 * Unregisters only when the list becomes empty and an id is held; id 0 means registration
	 * never succeeded, so there is nothing to unregister.
	 */
	public void removeCallback(@NonNull ConnectionCallback callback) {
		synchronized (sLock) {
			if(sLock.isLooping()) {
				logd("removeCallback (connection) but is looping, remove later");
				sDelayHandledCallbacks.add(new DelayModifyCallbackInfo(this, DelayModifyCallbackInfo.TYPE_REMOVE, callback));
			} else {
				sConnectionCallbacks.remove(callback);
				logd("removeCallback (connection), size=" + sConnectionCallbacks.size());
				if(sConnectionCallbacks.size() == 0 && sConnectionCallbackId != 0) {
					unregisterConnectionCallback();
				}
			}
		}
	}

	public void removeCallback(@NonNull DataCallback callback) {
		synchronized (sLock) {
			if(sLock.isLooping()) {
				logd("removeCallback (data) but is looping, remove later");
				sDelayHandledCallbacks.add(new DelayModifyCallbackInfo(this, DelayModifyCallbackInfo.TYPE_REMOVE, callback));
			} else {
				sDataCallbacks.remove(callback);
				logd("removeCallback (data), size=" + sDataCallbacks.size());
				if(sDataCallbacks.size() == 0 && sDataCallbackId != 0) {
					unregisterDataCallback();
				}
			}
		}
	}

	/**
	 * Example: 5 gives "RESULT_FAIL_TIMEOUT"; -1 and 9 fall outside the range and get the last
	 * entry, "RESULT_UNKNOWN".
	 */
	public String resultCodeToString(int resultCode) {
		if(resultCode < 0 || resultCode >= RESULT_STRING.length) {
			return RESULT_STRING[RESULT_STRING.length - 1];
		}
		return RESULT_STRING[resultCode];
	}

	/**
	 * Returns false when no service is found or the remote call throws.
	 */
	public boolean isConnected() {
		boolean result = false;
		IPersistentConnectionService service = getService();
		if(service != null) {
			try {
				result = service.isConnected();
			} catch (RemoteException e) {
				sService = null;
				loge("send data exception, " + e + ", " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Runs after a binding connects: it registers the shared stubs again for listeners already
	 * held and sends the current state to every connection listener.
	 */
	private void initial() {
		IPersistentConnectionService service = getService();
		if(service != null) {
			try {
				if(sConnectionCallbacks.size() > 0) {
					// 注册状态回调，并尝试触发回调
					registerConnectionCallback();
					boolean connected = service.isConnected();
					synchronized (sLock) {
						// Looping makes add/remove calls from inside onStateChanged queue instead
						// of changing the list being iterated, which would throw
						// ConcurrentModificationException; setLooping(false) then replays them.
						sLock.setLooping(true);
						for(ConnectionCallback callback : sConnectionCallbacks) {
							callback.onStateChanged(connected);
						}
						sLock.setLooping(false);
					}
				}
				if(sDataCallbacks.size() > 0) {
					// 注册数据回调
					registerDataCallback();
				}
			} catch (RemoteException e) {
				sService = null;
				loge("initial exception, " + e + ", " + e.getMessage());
			}
		}
	}

	private void registerConnectionCallback() {
		IPersistentConnectionService service = getService();
		if(service != null) {
			try {
				// The returned id is kept so that unregisterConnectionCallback can later pass it
				// back.
				sConnectionCallbackId = service.registerConnectionCallback(sConnectionCallbackStub);
			} catch (RemoteException e) {
				sService = null;
				loge("register connection callback exception, " + e + ", " + e.getMessage());
				sConnectionCallbackId = 0;
			}
		}
	}

	private void registerDataCallback() {
		IPersistentConnectionService service = getService();
		if(service != null) {
			try {
				sDataCallbackId = service.registerDataCallback(sDataCallbackStub);
			} catch (RemoteException e) {
				sService = null;
				loge("register data callback exception, " + e + ", " + e.getMessage());
				sDataCallbackId = 0;
			}
		}
	}

	private void unregisterConnectionCallback() {
		IPersistentConnectionService service = getService();
		if(service != null) {
			try {
				service.unregisterConnectionCallback(sConnectionCallbackId);
			} catch (RemoteException e) {
				sService = null;
				loge("unregister connection callback exception, " + e + ", " + e.getMessage());
			} finally {
				// Cleared even when the remote call fails, so no stale id is used again.
				sConnectionCallbackId = 0;
			}
		}
	}

	private void unregisterDataCallback() {
		IPersistentConnectionService service = getService();
		if(service != null) {
			try {
				service.unregisterDataCallback(sDataCallbackId);
			} catch (RemoteException e) {
				sService = null;
				loge("unregister data callback exception, " + e + ", " + e.getMessage());
			} finally {
				sDataCallbackId = 0;
			}
		}
	}

	/**
	 * Queries the registry on every call under sLock; when it returns no binder, the previously
	 * cached sService, possibly null, is returned. Callers that already hold sLock can enter here
	 * because Java monitors are reentrant.
	 */
	public IPersistentConnectionService getService(){
		synchronized(sLock){
			IBinder binder = QihooServiceManager.getInstance(mContext).getService(SERVICE_NAME);
			logd("get the service binder from QihooServiceManager:" + binder);
			if(binder != null)
				sService = IPersistentConnectionService.Stub.asInterface(binder);
			return sService;
		}
	}

	private Intent getServiceIntent() {
		Intent intent = new Intent(BIND_SERVICE_ACTION);
		intent.setPackage("com.qihoo360.kidwatch");
		return intent;
	}

	/**
	 * On connect, caches the service and re-registers listeners through initial; on disconnect,
	 * clears the cache and binds again with this same connection.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			sService = IPersistentConnectionService.Stub.asInterface(service);
			initial();
			logd("Service is connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sService = null;
			loge("onServiceDisconnected...., try to reconnect");
			mContext.bindService(getServiceIntent(), this, Context.BIND_AUTO_CREATE);
		}
	};

	/**
	 * Binds only when no service is cached. bindService delivers onServiceConnected asynchronously
	 * on the main thread, so the value returned right after binding reflects only what was cached
	 * before.
	 */
	private IPersistentConnectionService bindAndGetService(){
		synchronized(sLock){
			if(sService == null){
				loge("Service is not connected, BIND_SERVICE_ACTION connect it, pkg=" + mContext.getPackageName());
				Intent intent = new Intent(BIND_SERVICE_ACTION);
				intent.setPackage(mContext.getPackageName());
				mContext.bindService(intent, new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						sService = IPersistentConnectionService.Stub.asInterface(service);
						logd("Service is connected");
						initial();
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
                        loge("onServiceDisconnected...., try to reconnect");
                        sService = null;
						// Rebinds with the same intent and this connection object after a
						// disconnect.
						mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
					}
				}, Context.BIND_AUTO_CREATE);
				if(sService == null) {
					loge("Service is not connected");
				}
			}
			return sService;
		}
	}

	private void waitResponse() {
		loge("Service is connectting and set the timer.....");
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				loge("timer notify the lock");
				notifyLock();
			}
		}, 500);
		mLock.lock();
		try {
			loge("mCondition.await.....");
			mCondition.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mLock.unlock();
	}
	private void notifyLock() {
		if (mLock.isLocked()) {
			mCondition.notifyAll();

		}
	}
	ReentrantLock mLock = new ReentrantLock();
	final Condition mCondition = mLock.newCondition();

	/**
	 * Called from setLooping(false) while the LoopLock monitor, which is sLock itself, is held.
	 * Each request is replayed in order through the public add/remove of the instance that queued
	 * it, which now apply directly because looping is off. An add followed by a remove of the same
	 * callback therefore ends in removal, and a replayed connection add fires its immediate state
	 * event.
	 */
	private static void handleDelayModifyCallbacks() {
		logd("start handle delayed callbacks, size=" + sDelayHandledCallbacks.size());
		for(DelayModifyCallbackInfo info : sDelayHandledCallbacks) {
			if(info.type == DelayModifyCallbackInfo.TYPE_ADD) {
				if (info.callback instanceof ConnectionCallback) {
					info.persistentConnManager.addCallback((ConnectionCallback)info.callback);
				} else if (info.callback instanceof DataCallback) {
					info.persistentConnManager.addCallback((DataCallback)info.callback);
				} else {
					loge("invalid delay add callback: " + info.callback);
				}
			} else if(info.type == DelayModifyCallbackInfo.TYPE_REMOVE) {
				if (info.callback instanceof ConnectionCallback) {
					info.persistentConnManager.removeCallback((ConnectionCallback) info.callback);
				} else if (info.callback instanceof DataCallback) {
					info.persistentConnManager.removeCallback((DataCallback) info.callback);
				} else {
					loge("invalid delay remove callback: " + info.callback);
				}
			} else {
				loge("invalid delay modify callback info, type=" + info.type);
			}
		}
		// Cleared only after every entry has been replayed.
		sDelayHandledCallbacks.clear();
		logd("finish handle delayed callbacks");
	}

	/**
	 * Moves delivery from the binder thread to the main thread, so listener code always runs
	 * there.
	 */
	private static void relayCallbackToMainThread(Runnable runnable) {
		sHandler.post(runnable);
	}

	/**
	 * One stub is shared by all connection listeners and registered once, whatever the listener
	 * count.
	 */
	private static IConnectionCallback.Stub sConnectionCallbackStub = new IConnectionCallback.Stub() {
		@Override
		public void onStateChanged(boolean isConnected) throws RemoteException {
			relayCallbackToMainThread(new ConnectionCallbackRunnable(isConnected));
		}
	};

	private static IDataCallback.Stub sDataCallbackStub = new IDataCallback.Stub() {
		@Override
		public void onReceiveData(byte[] data) throws RemoteException {
			// Data and ack are posted as separate runnables, each with the other field null.
			relayCallbackToMainThread(new DataCallbackRunnable(data, null));
		}

		@Override
		public void onReceiveAck(String ackId) throws RemoteException {
			relayCallbackToMainThread(new DataCallbackRunnable(null, ackId));
		}
	};

	/**
	 * A new stub is made for each send and wraps only that call's AckCallback, so each ack reaches
	 * only its own sender.
	 */
	private class AckCallbackStub extends IAckCallback.Stub {

		private AckCallback mAckCallback;

		private AckCallbackStub(AckCallback callback) {
			mAckCallback = callback;
		}

		@Override
		public void onReceiveAck(String ack) throws RemoteException {
			relayCallbackToMainThread(new AckCallbackRunnable(mAckCallback, ack));
		}

		@Override
		public void onWaitAckTimeout() throws RemoteException {
			// A null ack tells AckCallbackRunnable that this is a timeout.
			relayCallbackToMainThread(new AckCallbackRunnable(mAckCallback, null));
		}
	}

	private static class ConnectionCallbackRunnable implements Runnable {

		private boolean mConnected;

		private ConnectionCallbackRunnable(boolean connected) {
			mConnected = connected;
		}

		/**
		 * Copies the list under the lock, then calls listeners outside it with looping set, so
		 * their add/remove requests are queued; the final setLooping(false) replays those
		 * requests.
		 */
		@Override
		public void run() {
			ConnectionCallback[] callbacks = null;
			synchronized (sLock) {
				int size = sConnectionCallbacks.size();
				if(size > 0) {
					callbacks = new ConnectionCallback[size];
					callbacks = sConnectionCallbacks.toArray(callbacks);
				}
				// Set even when the list is empty; the later setLooping(false) then only drains
				// any queued requests.
				sLock.setLooping(true);
			}
			if(callbacks != null) {
				for(ConnectionCallback callback : callbacks) {
					callback.onStateChanged(mConnected);
				}
			}
			synchronized (sLock) {
				sLock.setLooping(false);
			}
		}
	}

	private static class DataCallbackRunnable implements Runnable {

		private byte[] mData;
		private String mAck;

		private DataCallbackRunnable(byte[] data, String ack) {
			mData = data;
			mAck = ack;
		}

		@Override
		public void run() {
			DataCallback[] callbacks = null;
			synchronized (sLock) {
				int size = sDataCallbacks.size();
				if(size > 0) {
					callbacks = new DataCallback[size];
					callbacks = sDataCallbacks.toArray(callbacks);
				}
				sLock.setLooping(true);
			}
			if(callbacks != null) {
				for(DataCallback callback : callbacks) {
					// The stub always leaves one field null, so each runnable calls only one of
					// the two methods on each listener.
					if(mData != null) {
						callback.onReceiveData(mData);
					}
					if(mAck != null) {
						callback.onReceiveAck(mAck);
					}
				}
			}
			synchronized (sLock) {
				sLock.setLooping(false);
			}
		}
	}

	private static class AckCallbackRunnable implements Runnable {
		private AckCallback mAckCallback;
		private String mAck;
		private AckCallbackRunnable(AckCallback callback, String ack) {
			mAckCallback = callback;
			mAck = ack;
		}

		@Override
		public void run() {
			// A null ack marks a timeout, as posted by onWaitAckTimeout.
			if(mAck == null) {
				mAckCallback.onWaitAckTimeout();
			} else {
				mAckCallback.onReceiveAck(mAck);
			}
		}
	}

	/**
	 * Serves as the monitor object for sLock as well as the looping flag; setLooping(false) drains
	 * the queued requests synchronously while still holding the monitor.
	 */
	private static class LoopLock {
		private boolean mLooping;
		private synchronized void setLooping(boolean looping){
			mLooping = looping;
			if(!mLooping) {
				handleDelayModifyCallbacks();
			}
		}
		private synchronized boolean isLooping(){
			return mLooping;
		}
	}

	/**
	 * One queued add or remove: the instance to replay it through, TYPE_ADD or TYPE_REMOVE, and a
	 * ConnectionCallback or DataCallback stored as Object and told apart with instanceof when
	 * replayed.
	 */
	private static class DelayModifyCallbackInfo {
		private static final int TYPE_ADD = 1;
		private static final int TYPE_REMOVE = 2;
		public PersistentConnManager persistentConnManager;
		public int type;
		public Object callback;

		private DelayModifyCallbackInfo(PersistentConnManager persistentConnManager, int type, Object callback) {
			this.persistentConnManager = persistentConnManager;
			this.type = type;
			this.callback = callback;
		}
	}

	/**
	 * DEBUG is a constant true, so every debug message is logged.
	 */
	private static void logd(String msg) {
		if(DEBUG) {
			Log.d(TAG, msg);
		}
	}

	private static void loge(String msg) {
		if(DEBUG) {
			Log.e(TAG, msg);
		}
	}

	/**
	 * Pre-binds the core service, then builds a manager so that its constructor performs a service
	 * lookup and sets sHandler; any exception is caught and only logged.
	 */
	public static void preStartService(Context context) {
		try {
			CoreServiceManager.preBind(context);
			new PersistentConnManager(context);
		} catch (Exception e) {
			Log.e("START","exception when start the persistenconnservice");
		}
	}

}
