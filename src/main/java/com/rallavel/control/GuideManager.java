/*
 * Runs a numbered sequence of overlay guides, numbers 1 to 4, on top of a screen. Callers enable
 * guide numbers and register, per number, a rect source, a click listener and a shown listener.
 * All three are held by weak references, so registering does not keep them alive. showGuide
 * removes any overlay already shown, builds the layout for nextGuide and attaches it either inside
 * the given parent or as an application window, then saves the index through GuideStore. Callers
 * advance with nextGuideIndex before calling showGuide; currentGuide -1 means the sequence has not
 * started.
 */
package com.rallavel.control;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rallavel.fun.free.R;
import com.rallavel.view.GuideOverlayView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * New User Guide
 */
public class GuideManager {
	/**
	 * These maps are keyed by guide number; setGuideEnabled(false) clears a number's entries.
	 */
	private Map<Integer, WeakReference<RectRefresher>> rectRefreshers;
	private Map<Integer, WeakReference<GuideTargetClickListener>> clickListeners;
	private Map<Integer, WeakReference<GuideListener>> guideListeners;
	/**
	 * Guide numbers that showGuide is allowed to display.
	 */
	private Set<Integer> enabledGuides;
	
	/**
	 * Set only when an overlay is added as a window; removeGuideView uses it for an overlay that
	 * has no ViewManager parent.
	 */
	private WindowManager windowManager;

	private static GuideManager instance = new GuideManager();

	private GuideManager() {
		rectRefreshers = new HashMap<Integer, WeakReference<RectRefresher>>();
		clickListeners = new HashMap<Integer, WeakReference<GuideTargetClickListener>>();
		guideListeners = new HashMap<Integer, WeakReference<GuideListener>>();
		enabledGuides = new HashSet<Integer>();
		// -1 means not started; the first showGuide then loads the start index from GuideStore.
		currentGuide = -1;
		nextGuide = 1;
	}

	public static GuideManager getInstance() {
		return instance;
	}

	public interface RectRefresher {
		public Rect getRect();
	}
	
	/**
	 * A refresher for the guide now on screen takes effect at once; for any other guide it is
	 * picked up when that guide is shown.
	 */
	public void setRectRefresher(int guide, RectRefresher refresher) {
		WeakReference<RectRefresher> ref = new WeakReference<RectRefresher>(refresher);
		rectRefreshers.put(guide, ref);
		if (guide == currentGuide && guideView != null) {
			guideView.setRectRefresher(ref);
			guideView.updateGuideRect();
		}
	}
	
	public void refreshGuide() {
		if (guideView != null) {
			guideView.updateGuideRect();
		}
	}

	public interface GuideListener {
		public void onGuideShown();
	}
	
	public interface GuideTargetClickListener {
		public void onGuideClick();
	}

	public interface GuideClickListener extends GuideTargetClickListener, GuideListener {

	}

	public void setGuideClickListener(int guide, GuideTargetClickListener listener) {
		clickListeners.put(guide, new WeakReference<GuideTargetClickListener>(listener));
	}

	public void setGuideListener(int guide, GuideListener listener) {
		guideListeners.put(guide, new WeakReference<GuideListener>(listener));
	}

	/**
	 * Disabling also removes the overlay if that guide is on screen and drops all its
	 * registrations, so re-enabling needs fresh registrations.
	 */
	public void setGuideEnabled(int guide, boolean enabled) {
		if (enabled)
			enabledGuides.add(guide);
		else
			enabledGuides.remove(guide);

		if (!enabled && guide == currentGuide) {
			removeGuideView();
		}
		if (!enabled) {
			clickListeners.remove(guide);
			guideListeners.remove(guide);
			rectRefreshers.remove(guide);
		}
	}

	private void removeGuideView() {
		if (guideView != null) {
			ViewParent parent = guideView.getParent();
			// An overlay added inside a ViewGroup is removed through that parent. A window-level
			// overlay's parent is not a ViewManager, so it goes through windowManager instead.
			if (parent instanceof ViewManager) {
				((ViewManager) parent).removeView(guideView);
			} else {
				if (windowManager != null) {
					windowManager.removeView(guideView);
				}
			}
			// Cleared so refreshGuide and setRectRefresher skip updates while no overlay is shown.
			guideView = null;
		}
	}
	
	/**
	 * With a parent, the overlay fills it. Without one, it becomes a full-screen translucent
	 * application window laid out over the whole screen.
	 */
	private void addGuideView(Context context, ViewGroup parent, GuideOverlayView child) {
		if (parent != null) {
			parent.addView(child, new FrameLayout.LayoutParams(
	    			FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		} else {
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, 
					PixelFormat.TRANSLUCENT);
			windowManager.addView(child, params);
		}
	}
	
	private int currentGuide;
	private int nextGuide;
	
	/**
	 * Counts from currentGuide, not from the previous nextGuide, so repeated calls return the same
	 * number. Example: with currentGuide 2, every call returns 3 until a guide is shown.
	 */
	public int nextGuideIndex() {
		nextGuide = currentGuide + 1;
		return nextGuide;
	}

	private GuideOverlayView guideView;

	public boolean showGuide(Context context, ViewGroup parent) {
		// GuideStore.getInitialIndex gives 100, so nextGuide becomes 100. That fails the range
		// check below, so the call saves 5 and returns false.
		if (currentGuide == -1) {
			currentGuide = GuideStore.getInstance().getInitialIndex(context);
			nextGuide = currentGuide;
		}
		
		removeGuideView();

		// Valid guides are 1 to 4. Any other number ends the sequence by storing 5 as the current
		// guide.
		if (nextGuide <= 0 || nextGuide > 4) {
			//Out of range
			currentGuide = 5;
			GuideStore.getInstance().saveGuideIndex(context, currentGuide);
			return false;
		}
		
		// A disabled guide shows nothing, does not advance currentGuide, and re-saves the
		// unchanged index.
		if (!enabledGuides.contains(nextGuide)) {
			//Guide not enabled
			GuideStore.getInstance().saveGuideIndex(context, currentGuide);
			return false;
		}

		guideView = createGuideView(context, nextGuide);

		if (guideView == null) {
			//Layout not exists
			GuideStore.getInstance().saveGuideIndex(context, currentGuide);
			return false;
		}

		addGuideView(context, parent, guideView);

		// currentGuide moves forward only after the view is attached.
		currentGuide = nextGuide;
		guideView.setGuideClickListener(new GuideCallbackImpl(currentGuide));
		// This may be null when no refresher was registered for this guide.
		guideView.setRectRefresher(rectRefreshers.get(currentGuide));
		guideView.updateGuideRect();
		GuideStore.getInstance().saveGuideIndex(context, currentGuide);
		
		return true;
	}

	public int getCurrentGuide() {
		return currentGuide;
	}

	/**
	 * Guide numbers outside 1 to 4 leave layoutId at 0, and the method returns null.
	 */
	public GuideOverlayView createGuideView(Context context, int guide) {
		int layoutId = 0;
		
		switch(guide) {
			case 1:
				layoutId = R.layout.view_guide_main_points;
				break;
			case 2:
				layoutId = R.layout.view_guide_main_task;
				break;
			case 3:
				layoutId = R.layout.view_guide_task_download;
				break;
			case 4:
				layoutId = R.layout.view_guide_main_reward;
				break;
		}
		
		GuideOverlayView view = null;
		
		if (layoutId != 0) {
            view = new GuideOverlayView(context);
            view.setContentLayout(layoutId);
		}
		
		return view;
	}

    /**
     * Bound to one guide number. Each callback looks the listener up at call time, so listeners
     * registered later are found, and a missing or cleared reference is skipped silently.
     */
    private class GuideCallbackImpl implements GuideClickListener {
        private int guideIndex;

        GuideCallbackImpl(int guide) {
            guideIndex = guide;
        }

        @Override
        public void onGuideClick() {
            WeakReference<GuideTargetClickListener> weakRef = clickListeners
                    .get(guideIndex);
            if (weakRef != null) {
                GuideTargetClickListener listener = weakRef.get();
                if (listener != null) {
                    listener.onGuideClick();
                }
            }
        }

        @Override
        public void onGuideShown() {
            WeakReference<GuideListener> weakRef = guideListeners
                    .get(guideIndex);
            if (weakRef != null) {
                GuideListener listener = weakRef.get();
                if (listener != null) {
                    listener.onGuideShown();
                }
            }
        }
    }
}
