/*
 * A JLabel that shows activity by cycling through a list of icons and shows a static icon when
 * stopped. The constructor chooses one of three image sets from the platform and the
 * textured-window system property, loads them into progressImageVector and creates a daemon Timer.
 * start(int) schedules a TimerTask that calls update at a fixed rate. update advances imageIndex
 * on the calling thread and queues the shared swapper on the Swing event thread to show that
 * frame. stop cancels the task and restores the static icon, release cancels the Timer, and
 * dispose does both and drops the images.
 */
package com.tallezo.mathdoc.components;

import com.tallezo.util.RuntimePlatform;

import java.awt.Dimension;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class WmiAsyncProgressIndicator extends JLabel implements WmiComponent {
    
    /**
     * Twenty frames running from dot10 down to dot00 and back up to dot09. Wrapping from the last
     * frame to the first continues the back-and-forth sweep.
     */
    private static final String[] PROGRESS_IMAGES = {
        "com/tallezo/mathdoc/components/resources/progress/default/dot10.png",
        "com/tallezo/mathdoc/components/resources/progress/default/dot09.png",
        "com/tallezo/mathdoc/components/resources/progress/default/dot08.png",
        "com/tallezo/mathdoc/components/resources/progress/default/dot07.png",        
        "com/tallezo/mathdoc/components/resources/progress/default/dot06.png",
        "com/tallezo/mathdoc/components/resources/progress/default/dot05.png",
        "com/tallezo/mathdoc/components/resources/progress/default/dot04.png",
        "com/tallezo/mathdoc/components/resources/progress/default/dot03.png",        
        "com/tallezo/mathdoc/components/resources/progress/default/dot02.png",
        "com/tallezo/mathdoc/components/resources/progress/default/dot01.png",
        "com/tallezo/mathdoc/components/resources/progress/default/dot00.png",
        "com/tallezo/mathdoc/components/resources/progress/default/dot01.png",        
        "com/tallezo/mathdoc/components/resources/progress/default/dot02.png",
        "com/tallezo/mathdoc/components/resources/progress/default/dot03.png",
        "com/tallezo/mathdoc/components/resources/progress/default/dot04.png",
        "com/tallezo/mathdoc/components/resources/progress/default/dot05.png",        
        "com/tallezo/mathdoc/components/resources/progress/default/dot06.png",
        "com/tallezo/mathdoc/components/resources/progress/default/dot07.png",
        "com/tallezo/mathdoc/components/resources/progress/default/dot08.png",
        "com/tallezo/mathdoc/components/resources/progress/default/dot09.png",        
    };
    
    private static final String STATIC_PROGRESS_IMAGE = "com/tallezo/mathdoc/components/resources/progress/default/static.png";
    
    /**
     * Twelve spinner frames, used on the Mac when the window is not textured.
     */
    private static final String[] MAC_PROGRESS_IMAGES = {
        "com/tallezo/mathdoc/components/resources/progress/mac/spinner00.png",
        "com/tallezo/mathdoc/components/resources/progress/mac/spinner01.png",
        "com/tallezo/mathdoc/components/resources/progress/mac/spinner02.png",
        "com/tallezo/mathdoc/components/resources/progress/mac/spinner03.png",
        "com/tallezo/mathdoc/components/resources/progress/mac/spinner04.png",
        "com/tallezo/mathdoc/components/resources/progress/mac/spinner05.png",
        "com/tallezo/mathdoc/components/resources/progress/mac/spinner06.png",
        "com/tallezo/mathdoc/components/resources/progress/mac/spinner07.png",
        "com/tallezo/mathdoc/components/resources/progress/mac/spinner08.png",
        "com/tallezo/mathdoc/components/resources/progress/mac/spinner09.png",
        "com/tallezo/mathdoc/components/resources/progress/mac/spinner10.png",
        "com/tallezo/mathdoc/components/resources/progress/mac/spinner11.png",
    };
    private static final String MAC_STATIC_PROGRESS_IMAGE = "com/tallezo/mathdoc/components/resources/progress/mac/static.png";

    /**
     * Same frame count as the plain Mac set, used when isTexturedWindow returns true.
     */
    private static final String[] MAC_TEXTURED_PROGRESS_IMAGES = {
        "com/tallezo/mathdoc/components/resources/progress/mac_t/spinner00.png",
        "com/tallezo/mathdoc/components/resources/progress/mac_t/spinner01.png",
        "com/tallezo/mathdoc/components/resources/progress/mac_t/spinner02.png",
        "com/tallezo/mathdoc/components/resources/progress/mac_t/spinner03.png",
        "com/tallezo/mathdoc/components/resources/progress/mac_t/spinner04.png",
        "com/tallezo/mathdoc/components/resources/progress/mac_t/spinner05.png",
        "com/tallezo/mathdoc/components/resources/progress/mac_t/spinner06.png",
        "com/tallezo/mathdoc/components/resources/progress/mac_t/spinner07.png",
        "com/tallezo/mathdoc/components/resources/progress/mac_t/spinner08.png",
        "com/tallezo/mathdoc/components/resources/progress/mac_t/spinner09.png",
        "com/tallezo/mathdoc/components/resources/progress/mac_t/spinner10.png",
        "com/tallezo/mathdoc/components/resources/progress/mac_t/spinner11.png",
    };
    private static final String MAC_TEXTURED_STATIC_PROGRESS_IMAGE = "com/tallezo/mathdoc/components/resources/progress/mac_t/static.png";
    
    
    ////////////////
    // Variables:
    
    private ImageIcon staticStateIcon = null;
    /**
     * Holds the animation frames in display order. dispose clears it and sets it to null, and
     * WmiProgressImageUpdater checks for null before reading it.
     */
    private Vector progressImageVector;

    /**
     * Declared volatile because update may write it on the timer thread while
     * WmiProgressImageUpdater reads it on the event thread.
     */
    private volatile int imageIndex;
    private Timer updateTimer = null;
    private WmiProgressUpdater updater = null;
    /**
     * One runnable is reused for every frame. It reads imageIndex when it runs, not when it is
     * queued, so two queued runs can show the same frame.
     */
    private WmiProgressImageUpdater swapper = new WmiProgressImageUpdater();
    
    public WmiAsyncProgressIndicator() {
        progressImageVector = new Vector();        

        // Only one image set is loaded, chosen by platform and then by textured window.
        if (RuntimePlatform.isMac()) {
            if (isTexturedWindow()) {
                loadImageTable(MAC_TEXTURED_STATIC_PROGRESS_IMAGE, MAC_TEXTURED_PROGRESS_IMAGES);                
            } else {
                loadImageTable(MAC_STATIC_PROGRESS_IMAGE, MAC_PROGRESS_IMAGES);               
            }
        } else {
            loadImageTable(STATIC_PROGRESS_IMAGE, PROGRESS_IMAGES);   
        }

        // loadImageTable's stop call set this to 0; the constructor then replaces it with the
        // frame count. At that index the swapper shows nothing, and the next update wraps to frame
        // 0.
        imageIndex = progressImageVector.size();
        // true makes the timer's thread a daemon, so it does not keep the JVM running.
        updateTimer = new Timer(true);
    }
    
    /**
     * Cancels and releases the Timer used by this object.
     */
    public void release()
    {
        try {
            // Any exception from cancel is ignored, and the field is cleared either way.
            updateTimer.cancel();
        }
        catch ( Exception e ) {
            // Ignored.
        }
        
        updateTimer = null;
    }

    public WmiAsyncProgressIndicator(int width, int height) {
        this();
        // Runs after this(), so it replaces the preferred size that loadImageTable took from the
        // static icon.
        this.setPreferredSize(new Dimension(width, height));
    }
    
    /**
     * True only on the Mac when the apple.awt.brushMetalLook system property is set and
     * Boolean.valueOf reads it as true, ignoring case. Any other value gives false.
     */
    protected boolean isTexturedWindow() {       
        boolean windowIsTextured = false;
        
        if (RuntimePlatform.isMac()) {
            String brushMetalLook = System.getProperty("apple.awt.brushMetalLook");
            if (brushMetalLook != null) {
                windowIsTextured = Boolean.valueOf(brushMetalLook).booleanValue();
            }            
        }
                
        return windowIsTextured;
    }
    
    /**
     * Loads the static icon first, which also sets the preferred size to its width and height.
     * Then it loads each frame in order and stops at the first image that fails to load. Frames
     * loaded before a failure stay in the vector. Returns false if any image failed. The closing
     * stop call shows the static icon and resets imageIndex.
     */
    protected boolean loadImageTable(String staticState, String[] progressImages) {
        boolean loadSuccessful = true;
        
        if (staticState != null) {
            staticStateIcon = WmiComponentUtil.getImageIcon(staticState);

            if (staticStateIcon != null) {
                this.setPreferredSize(new Dimension(staticStateIcon.getIconWidth(), staticStateIcon.getIconHeight()));        
            } else {
                loadSuccessful = false;
            }
        }
        
        for (int i = 0; i < progressImages.length && loadSuccessful; i++) {
            ImageIcon nextImage = WmiComponentUtil.getImageIcon(progressImages[i]);
        
            if (nextImage != null) {
                progressImageVector.add(nextImage);
            } else {
                loadSuccessful = false;
            }
        }
        
        stop();
        
        return loadSuccessful;
    }
    
    /**
     * Resets the current image to be the first one and then invokes update,
     * which will actually show the image.
     */
    public void start() {
        // update adds one before showing. With 20 frames this shows the frame at index 1; with a
        // single frame it wraps and shows index 0.
        imageIndex = 0;
        update();
    }

    /**
     * Start the progress indicator with a timed update loop.
     * @param interval The interval in milliseconds between updates.
     */
    public void start(int interval) {
        // Only one task is scheduled at a time. A second call while updater is set does nothing,
        // even with a different interval. The first update fires at once because the delay is 0.
        if (updater == null) {
            updater = new WmiProgressUpdater();
            updateTimer.schedule(updater, 0, interval);
        }
    }
    
    /**
     * Advances to the next image and shows it on-screen.
     */
    public void update() {
        // Wraps at the end: with 20 frames, index 19 moves to 0. The icon change is queued to the
        // event thread because this may run on the timer thread.
        int nextIndex = imageIndex + 1;
        if (nextIndex >= progressImageVector.size()) {
            nextIndex = 0;
        }
        imageIndex = nextIndex;
        SwingUtilities.invokeLater(swapper);
    }
    
    /**
     * Returns the progress indicator to its 'stopped' state.
     */
    public void stop() {
        // Cancels only the task, so the Timer can still schedule a new one on the next start(int).
        if (updater != null) {
            updater.cancel();
            updater = null;
        }
        
        if (staticStateIcon != null) {
            this.setIcon(staticStateIcon);
        }  
        
        imageIndex = 0;
    }
    
    private class WmiProgressUpdater extends TimerTask {
        public void run() {
            update();
        }
    }
    
    /**
     * An instance of this inner class is invoked on the EventDispatch thread
     * to actually show the next image.
     */
    private class WmiProgressImageUpdater implements Runnable {
        public void run() {
            // Each field is read once into a local, so the null and range checks and the get use
            // the same values. Returning when the index is out of range covers the constructor's
            // starting index, which equals the frame count.
            Vector images = progressImageVector;
            int index = imageIndex;
            if (images == null || index >= images.size()) {
                return;
            }
            WmiAsyncProgressIndicator.this.setIcon((ImageIcon) images.get(index));
            // paintImmediately repaints at once on the event thread instead of waiting for a
            // queued repaint.
            WmiAsyncProgressIndicator.this.paintImmediately(WmiAsyncProgressIndicator.this.getBounds());
        }
    }


     /////// Interface: WmiComponent

    public void dispose() {
        // stop comes first, so the task is cancelled and the static icon is set before the Timer
        // is released and the images are cleared.
        this.stop();
        release();
        progressImageVector.clear();
        progressImageVector = null;
        swapper = null;
    }
}
