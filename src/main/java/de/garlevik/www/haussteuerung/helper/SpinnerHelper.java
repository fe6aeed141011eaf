package de.garlevik.www.haussteuerung.helper;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * Wraps a Spinner and forwards onItemSelected / onNothingSelected to a proxied
 * listener only when the selected position actually changes.
 *
 * Positions set through setSelection() or setAdapter() are recorded as the
 * last selected position, so they do not trigger the proxied listener.
 */
public class SpinnerHelper implements AdapterView.OnItemSelectedListener
{
    private final Spinner spinner;
    /**
     * -1 means "nothing selected", the same value as AdapterView.INVALID_POSITION.
     */
    private int lastPosition = -1;
    private AdapterView.OnItemSelectedListener proxiedItemSelectedListener = null;

    /**
     * constructor
     *
     * @param view spinner view as object
     */
    public SpinnerHelper(final Object view)
    {
        // A null view leaves spinner null. Any object that is not a Spinner throws
        // ClassCastException here.
        this.spinner = (null != view) ? (Spinner) view : null;
    }

    /**
     * getter for spinner
     *
     * @return Spinner spinner
     */
    public Spinner getSpinner()
    {
        return this.spinner;
    }

    /**
     * enhance setSelection() of spinner-object
     *
     * @param position   spinner element to be selected
     * @param animate    animate spinner selection
     */
    public void setSelection(final int position, final boolean animate)
    {
        // Recorded before the spinner reports the change, so the callback it fires sees an equal
        // position and is swallowed. Negative positions clamp to -1, so -5 is stored as -1.
        this.lastPosition = Math.max(-1, position);
        this.spinner.setSelection(position, animate);
    }

    /**
     * enhance setOnItemSelectedListener() of spinner-object
     *
     * @param onItemSelectedListener   onItemSelectedListener for spinner selection
     */
    public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener onItemSelectedListener)
    {
        this.proxiedItemSelectedListener = onItemSelectedListener;
        // This helper is registered only while a proxied listener exists. Passing null removes the
        // spinner's listener entirely.
        this.spinner.setOnItemSelectedListener((null == this.proxiedItemSelectedListener) ? null : this);
    }

    /**
     * forwards an item selection to the proxied listener if the position changed
     *
     * @param parent spinners parent-object
     * @param view spinners view-object
     * @param position position of the spinners selected item
     * @param id id of the spinners selected item
     */
    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // Reselecting the current position never reaches the proxied listener.
        if (position != this.lastPosition)
        {
            this.lastPosition = position;
            if (null != this.proxiedItemSelectedListener)
            {
                this.proxiedItemSelectedListener.onItemSelected(parent, view, position, id);
            }
        }
    }

    /**
     * forwards a "no item"-selection to the proxied listener if something was selected before
     *
     * @param parent spinners parent-object
     */
    @Override
    public void onNothingSelected(final AdapterView<?> parent)
    {
        // Fires only after a real selection, so repeated "nothing selected" events are dropped.
        if (-1 != this.lastPosition)
        {
            this.lastPosition = -1;
            if (null != this.proxiedItemSelectedListener)
            {
                this.proxiedItemSelectedListener.onNothingSelected(parent);
            }
        }
    }

    /**
     * enhance setAdapter() of spinner-object
     *
     * @param adapter spinners adapter providing all spinner-items
     */
    public void setAdapter(final SpinnerAdapter adapter)
    {
        // A non-empty adapter makes the spinner select item 0 by itself. Recording 0 first
        // suppresses that callback. An empty adapter leaves lastPosition unchanged.
        if (adapter.getCount() > 0)
        {
            this.lastPosition = 0;
        }
        this.spinner.setAdapter(adapter);
    }
}
