package com.tallezo.mathdoc.components;

/**
 * Any implementer of this interface serves as the source for an eye dropper button. When the eye dropper
 * button is pressed on a color chooser this instance's enableEyedropper method is called. This object
 * is responsible for for notifying the specified WmiColorChooserListener of colors that
 * are picked in an implementation specific manner. While the eye dropper is being used disableEyedropper
 * will be called in the case that the chooser is being close prematurely.
 *
 * A common use for this mechanism is to look close color picker (i.e. an MJavaPane) such that the user
 * can bring up a color chooser dropdown in one instance and pick a color from another.
 */
public interface WmiColorChooserEyedropperSource
{
    /**
     * Called when the eyedropper is pressed. Picked colors must be reported to this listener until
     * disableEyedropper is called.
     */
    public void enableEyedropper(WmiColorChooserListener listener);
    
    /**
     * Called when the chooser closes before picking ends. Reporting to the earlier listener must
     * stop.
     */
    public void disableEyedropper();
}
