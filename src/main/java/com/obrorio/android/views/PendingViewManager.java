/*
 * Buffers ViewHub calls until a real ViewHub is supplied, then forwards them. Each interface
 * method shown, and each ForwardingCallbacks method, checks delegate while holding the manager's
 * monitor: with no delegate it records a Runnable describing the call, otherwise it calls the
 * delegate directly. setDelegate stores the delegate, runs the recorded calls in their original
 * order, and then clears the list, so calls made before setDelegate reach the delegate ahead of
 * later ones. getInstance offers a shared instance, but the constructor is public as well.
 */
package com.obrorio.android.views;

import android.app.Activity;

import com.obrorio.android.monitor.ViewHub;
import com.obrorio.android.net.UrlLoader;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class PendingViewManager implements
		ViewHub {
	private static PendingViewManager instance;
	/**
	 * Package-private so the Pending*Call runnables can read it when they are replayed; while it
	 * is null, calls are queued.
	 */
	ViewHub delegate;
	// calls made before a delegate is set; replayed in setDelegate
	private ArrayList pending;
	private ViewHub.ViewCallbacks callbacks;
	
	
	public PendingViewManager() {
		pending= new ArrayList();
		// One ForwardingCallbacks per manager, returned by getCallbacks even before a delegate
		// exists, so callers can keep it across the switch to a delegate.
		callbacks=new ForwardingCallbacks();
	}
	
	/**
	 * Created lazily on the first call and returned unchanged on every later call.
	 */
	static public PendingViewManager getInstance(){
		if (instance==null){
			instance=new PendingViewManager();
		}
		return instance;
	}
	
	
	@Override
	public final ViewCallbacks getCallbacks() {
		return callbacks;
	}

    @Override
    public final synchronized void activityDestroyed(Activity activity) {
        if (delegate==null){
            pending.add(new PendingActivityCall(this, activity));
        } else {
            delegate.activityDestroyed(activity);
        }
    }
	
	@Override
	public final synchronized void addCallbacks(ViewHub.ActivityCallbacks event) {
		if (delegate==null){
            pending.add(new PendingShowEventCall(this, event));
		} else {
			delegate.addCallbacks(event);
		}
	}
	
	@Override
	public final synchronized void dispatchRequest(ViewHub.ViewRequest request) {
		if (delegate==null){
            pending.add(new PendingRequestCall(this, request));
		} else {
			delegate.dispatchRequest(request);
		}
	}

    public final synchronized void setDelegate(ViewHub delegate) {
        // The delegate must be assigned before the loop, because each queued runnable reads
        // pvManager.delegate when it runs. The replay also runs while this monitor is held, so no
        // new call can be queued or forwarded in the middle of it.
        this.delegate=delegate;
        for (Iterator iterator=pending.iterator(); iterator.hasNext();){
            ((Runnable)iterator.next()).run();
        }
        // Clearing after the loop, rather than removing entries during it, keeps the iterator
        // valid.
        pending.clear();
    }

    @Override
	public final synchronized void activityStarted(Class activityClass) {
		if (delegate==null){
            pending.add(new PendingClassCall(this, activityClass));
        } else {
            delegate.activityStarted(activityClass);
        }
	}

	@Override
	public final synchronized void handleJson(JSONObject jsonObj) {
		if (delegate==null){
            pending.add(new PendingJsonCall(this, jsonObj));
        } else {
            delegate.handleJson(jsonObj);
        }
	}
	
	@Override
	public final synchronized void removeCallbacks(ViewHub.ActivityCallbacks event) {
		if (delegate==null){
            pending.add(new PendingHideEventCall(this, event));
        } else {
            delegate.removeCallbacks(event);
        }
	}
	
	final class ForwardingCallbacks implements ViewHub.ViewCallbacks {
		final PendingViewManager outer = PendingViewManager.this;

		@Override
		public final void showMessage(String data) {
            // Locks the same monitor as the manager's synchronized methods, so queueing here never
            // interleaves with the replay in setDelegate.
            synchronized (outer) {
                if (delegate==null){
                    pending.add(new PendingShowMessageCall(this, data));
                } else {
                    delegate.getCallbacks().showMessage(data);
                }
            }
		}

		@Override
		public final void showPayloadMessage(String data, UrlLoader.EventPayload payload) {
            synchronized (outer) {
                if (delegate==null){
                    pending.add(new PendingMessageCall(this, data, payload));
                } else {
                    delegate.getCallbacks().showPayloadMessage(data, payload);
                }
            }
		}

		@Override
		public final void showPair(String key, String value, boolean persistent) {
            synchronized (outer) {
                if (delegate==null){
                    pending.add(new PendingShowPairCall(this, key, value, persistent));
                } else {
                    delegate.getCallbacks().showPair(key, value, persistent);
                }
            }
		}

		@Override
		public final void hideMessage(String data) {
            synchronized (outer) {
                if (delegate==null){
                    pending.add(new PendingHideMessageCall(this, data));
                } else {
                    delegate.getCallbacks().hideMessage(data);
                }
            }
		}

		@Override
		public final void clearMessage(String data) {
            synchronized (outer) {
                if (delegate==null){
                    pending.add(new PendingClearMessageCall(this, data));
                } else {
                    delegate.getCallbacks().clearMessage(data);
                }
            }
		}
	}
}
