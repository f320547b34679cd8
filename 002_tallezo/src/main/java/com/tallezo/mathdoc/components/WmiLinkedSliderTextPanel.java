package com.tallezo.mathdoc.components;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A label, a slider and a text field that show one value. Moving the slider updates the
 * text and entering a number in the text field moves the slider; either way the change
 * listeners hear of it.
 */
public class WmiLinkedSliderTextPanel
{
    private JLabel label;
    private JSlider slider;
    private JTextField textField;
    private EventListenerList listeners = new EventListenerList();
    private boolean updating = false;

    /**
     * @param name the component name of the slider and the text field
     * @param labelText the text of the label before the slider
     * @param min the smallest value
     * @param max the largest value
     * @param increment the step between slider ticks
     */
    public WmiLinkedSliderTextPanel(String name, String labelText, int min, int max, int increment)
    {
        label = new JLabel(labelText);
        slider = new JSlider(min, max, min);
        slider.setUI(new WmiSliderUI(slider));
        slider.setMinorTickSpacing(increment);
        slider.setSnapToTicks(true);
        slider.setName(name);
        textField = new JTextField(Integer.toString(min), 4);
        textField.setName(name);
        label.setLabelFor(slider);

        slider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                if (!updating)
                {
                    updating = true;
                    textField.setText(Integer.toString(slider.getValue()));
                    updating = false;
                    if (!slider.getValueIsAdjusting())
                    {
                        fireStateChanged();
                    }
                }
            }
        });
        textField.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                commitText();
            }
        });
        textField.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                commitText();
            }
        });
    }

    /**
     * Moves the slider to the number in the text field, kept within the slider's range. Text
     * that is no number is replaced by the slider's value.
     */
    private void commitText()
    {
        int value;
        try
        {
            value = (int)Math.round(Double.parseDouble(textField.getText().trim()));
        }
        catch (NumberFormatException e)
        {
            textField.setText(Integer.toString(slider.getValue()));
            return;
        }
        value = Math.max(slider.getMinimum(), Math.min(slider.getMaximum(), value));
        textField.setText(Integer.toString(value));
        if (value != slider.getValue())
        {
            updating = true;
            slider.setValue(value);
            updating = false;
            fireStateChanged();
        }
    }

    private void fireStateChanged()
    {
        ChangeEvent event = new ChangeEvent(this);
        Object[] list = listeners.getListenerList();
        for (int i = list.length - 2; i >= 0; i -= 2)
        {
            if (list[i] == ChangeListener.class)
            {
                ((ChangeListener)list[i + 1]).stateChanged(event);
            }
        }
    }

    public void addChangeListener(ChangeListener listener)
    {
        listeners.add(ChangeListener.class, listener);
    }

    public double getValue()
    {
        return slider.getValue();
    }

    /**
     * Shows the value without telling the listeners.
     */
    public void setValue(int value)
    {
        updating = true;
        slider.setValue(value);
        textField.setText(Integer.toString(slider.getValue()));
        updating = false;
    }

    public void setEnabled(boolean enabled)
    {
        label.setEnabled(enabled);
        slider.setEnabled(enabled);
        textField.setEnabled(enabled);
    }

    /**
     * Adds the label, the slider and the text field to the row of the constraints, from its
     * column on. The constraints are left at the text field's column.
     */
    public void addComponents(Container panel, GridBagConstraints c)
    {
        c.gridwidth = 1;
        panel.add(label, c);
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridwidth = 2;
        panel.add(slider, c);
        c.gridx += 2;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.gridwidth = 1;
        panel.add(textField, c);
    }
}
