package com.ixlerex.cosnier.pbn.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

public class SeekBarPreferenceDialog extends PreferenceDialogFragmentCompat
        implements SeekBar.OnSeekBarChangeListener
{
    private SeekBarPreference preference;
    private TextView messageView;
    private TextView valueView;
    private SeekBar seekBar;

    /**
     * Create the dialog for the preference.
     * @return Newly created dialog.
     */

    public static SeekBarPreferenceDialog newInstance( Preference preference )
    {
        SeekBarPreferenceDialog instance = new SeekBarPreferenceDialog();

        Bundle bundle = new Bundle( 1 );
        bundle.putString( "key", preference.getKey() );
        instance.setArguments( bundle );

        return instance;
    }

    /**
     * Called by DialogFragment to create a view.
     */

    @Override
    protected View onCreateDialogView( Context context )
    {
        LinearLayout layout = new LinearLayout( context );
        layout.setOrientation( LinearLayout.VERTICAL );
        layout.setPadding( 6, 6, 6, 6 );

        messageView = new TextView( context );
        // onBindDialogView shows the preference's dialog message in the view with this id.
        messageView.setId( android.R.id.message );
        layout.addView( messageView );

        valueView = new TextView( context );
        valueView.setGravity( Gravity.CENTER_HORIZONTAL );
        // The size is in sp, the TextView default unit; the padding above is in raw pixels.
        valueView.setTextSize( 32 );

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

        layout.addView( valueView, params );

        seekBar = new SeekBar( context );
        // The listener is attached before setProgress, so a nonzero initial progress fills
        // valueView through onProgressChanged.
        seekBar.setOnSeekBarChangeListener( this );

        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

        layout.addView( seekBar, params );

        // getPreference must return a SeekBarPreference, or the cast throws.
        preference = (SeekBarPreference) getPreference();

        int minValue = preference.getMinValue();
        int maxValue = preference.getMaxValue();

        // A SeekBar starts at 0, so the range is shifted by minValue. Min 5 and max 50 give 0..45,
        // and value 20 becomes progress 15.
        seekBar.setMax( maxValue - minValue );

        int value = preference.getCurrentValue();
        seekBar.setProgress( value - minValue );
        // At the minimum, setProgress changes nothing and calls no listener, so the value is shown here.
        onProgressChanged( seekBar, seekBar.getProgress(), false );

        return layout;
    }

    /**
     * Called by DialogFragment to bind the dialog view.
     */

    @Override
    protected void onBindDialogView( View view )
    {
        super.onBindDialogView( view );
    }

    /**
     * Called by DialogFragment when it is closing.
     */

    @Override
    public void onDialogClosed( boolean positiveResult )
    {

    }

    /**
     * Called when a dialog button is clicked.
     */

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        // Only the positive button saves; other buttons leave the preference unchanged.
        if ( which == DialogInterface.BUTTON_POSITIVE ) {
            int value = preference.getMinValue() + seekBar.getProgress();
            preference.setValueAndPersist( value );
        }
    }

    /**
     * Called when the seek bar progress changes.
     */

    @Override
    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
        // Shows the value as it would be saved, using the preference's own formatting.
        int value = preference.getMinValue() + progress;

        String text = preference.formatValue( value );
        valueView.setText( text );
    }

    @Override
    public void onStartTrackingTouch( SeekBar seekBar ) {

    }

    @Override
    public void onStopTrackingTouch( SeekBar seekBar ) {

    }
}
