/*
 * An integer preference whose display settings and range are read from the XML attributes in the
 * constructor. SeekBarPreferenceDialog reads the min, max and current values from it, shows values
 * through formatValue and commits the chosen value through setValueAndPersist. currentValue starts
 * at the XML default and is replaced when onSetInitialValue runs.
 */
package com.ixlerex.cosnier.pbn.helpers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Seekbar preference helps to setup integer values.
 */

public class SeekBarPreference extends DialogPreference
{
    private Context context;

    /**
     * Initialize preference dialog from resource attributes.
     */

    public SeekBarPreference( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        // The context must be stored before the resolveStringAttribute calls below, because they
        // use it to look up string resources.
        this.context = context;

        dialogMessage = resolveStringAttribute( attrs, "http://schemas.android.com/apk/res/android", "dialogMessage" );
        // Falls back to 0 when the XML gives no default.
        defaultValue = attrs.getAttributeIntValue( "http://schemas.android.com/apk/res/android", "defaultValue",
                0 );

        currentValue = defaultValue;
        displayScale = attrs.getAttributeFloatValue( "http://schemas.android.com/apk/res-auto", "displayScale", 1 );
        suffix = resolveStringAttribute( attrs, "http://schemas.android.com/apk/res-auto", "suffix" );
        suffixes = resolveStringAttribute( attrs, "http://schemas.android.com/apk/res-auto", "suffixes" );
        displayFormat = attrs.getAttributeValue( "http://schemas.android.com/apk/res-auto", "displayFormat" );
        // min comes from the app namespace and defaults to 0, while max comes from the android
        // namespace and defaults to 100.
        minValue = attrs.getAttributeIntValue( "http://schemas.android.com/apk/res-auto", "min", 0 );
        maxValue = attrs.getAttributeIntValue( "http://schemas.android.com/apk/res/android", "max", 100 );
    }

    private int minValue;
    public int getMinValue() {
        return minValue;
    }

    private int maxValue;
    public int getMaxValue() {
        return maxValue;
    }

    private int defaultValue;
    private int currentValue = 0;

    /**
     * Obtain attribute value from android resource.
     * A value of the form "@id" is resolved to the string resource with that id.
     */

    private String resolveStringAttribute( AttributeSet attrs, String namespace, String name )
    {
        String value = attrs.getAttributeValue( namespace, name );
        // A value such as "@123" is looked up as string resource 123. When the text after '@' is
        // not a number, the NumberFormatException is swallowed and the raw text is returned.
        if ( value != null && value.length() > 1 && value.charAt( 0 ) == '@' ) {
            try {
                int resourceId = Integer.parseInt( value.substring( 1 ) );
                value = context.getString( resourceId );
            } catch( NumberFormatException ex ) { }
        }

        return value;
    }

    /**
     * Get the current preference value.
     */

    public int getCurrentValue() { return currentValue; }

    /**
     * Get the current preference value as string.
     */

    public String getCurrentText() { return formatValue( currentValue ); }

    /**
     * Variables retrieved from preference xml.
     */

    private String dialogMessage;
    @Override
    public String getDialogMessage() {
        return dialogMessage;
    }

    private String suffix;
    private String suffixes;
    private String displayFormat;
    private float displayScale = 1;

    /**
     * Set the current value.
     */

    public void setCurrentValue( int v ) { currentValue = v; }

    /**
     * Assign value and hand it over to the preference.
     */

    public void setValueAndPersist( int v ) {
        // Only stores, notifies and persists the value. The summary changes only when
        // updateSummary is called.
        currentValue = v;
        callChangeListener( Integer.valueOf( v ) );
        persistInt( v );
    }

    /**
     * Format the preference value for display, applying scale, format and suffix.
     */

    public String formatValue( int value )
    {
        // The format receives the scaled float, so it needs a float specifier such as "%.1f".
        // Without a format, value 5 at scale 0.5 gives "2.5", while scale 1 gives "5".
        String text = ( displayFormat != null ) ? String.format( displayFormat, value * displayScale )
                : ( displayScale != 1 ) ? String.valueOf( value * displayScale ) : String.valueOf( value );

        // The plural suffix applies only when the scaled value exceeds 1. With suffix "second" and
        // suffixes "seconds", 3 gives "3 seconds" and 1 gives "1 second". If only suffix is set,
        // it is used for every value.
        if ( value * displayScale > 1 ) {
            if ( suffixes != null ) {
                return text + " " + suffixes;
            } else if ( suffix != null ) {
                return text + " " + suffix;
            }
        } else {
            if ( suffix != null ) {
                return text + " " + suffix;
            }
        }

        return text;
    }

    public void updateSummary() {
        setSummary( getCurrentText() );
    }

    @Override
    protected void onSetInitialValue( boolean restorePersistedValue, Object defaultValue )
    {
        super.onSetInitialValue( restorePersistedValue, defaultValue );

        // The parameter defaultValue shadows the field, hence this.defaultValue. When restoring, a
        // non-persisting preference gets 0. Otherwise the supplied default is used.
        currentValue = ( restorePersistedValue ) ? ( shouldPersist() ) ? getPersistedInt( this.defaultValue ) : 0
                : (Integer)defaultValue;
    }
}
