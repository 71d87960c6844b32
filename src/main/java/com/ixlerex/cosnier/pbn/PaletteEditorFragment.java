/*
 * Edits one working palette of colours in a frameless dialog with three tabs: a colour picker, a
 * colour taken by tapping an image, and a library of palettes held by
 * PaintByNumberActivity.settingsStore. The working colours live in `colors`, mirrored index for
 * index by the radio buttons in `colorButtons`. Checking a button sets selectedColorIndex, and the
 * picker, image taps and undo all write into that slot through updateColor. Saving from the
 * toolbar builds a Palette from `colors` and passes it to the registered PaletteEditorListener.
 * Library export and import go through system document intents, and their JSON is read or written
 * in onActivityResult. A first-run preference starts a click-driven showcase help tour.
 */
package com.ixlerex.cosnier.pbn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;

import androidx.core.view.MenuCompat;

import com.ixlerex.cosnier.pbn.engine.NativePBN;
import com.ixlerex.cosnier.pbn.helpers.ClickableImageView;
import com.ixlerex.cosnier.pbn.helpers.ColorRadioButton;
import com.ixlerex.cosnier.pbn.helpers.ImageUtils;
import com.ixlerex.cosnier.pbn.helpers.PaletteView;
import com.ixlerex.cosnier.pbn.helpers.colorpicker.ColorPickerView;
import com.ixlerex.cosnier.pbn.helpers.showcaseview.ShowcaseView;
import com.ixlerex.cosnier.pbn.helpers.showcaseview.targets.Target;
import com.ixlerex.cosnier.pbn.helpers.showcaseview.targets.ToolbarActionItemTarget;
import com.ixlerex.cosnier.pbn.helpers.showcaseview.targets.ViewTarget;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The caller supplies the colours with loadPalette and a listener with setEditorListener. Closing
 * with the back arrow reports (false, null), and the save action reports (true, palette).
 */
public class PaletteEditorFragment extends AppCompatDialogFragment {
    private Context context;
    private ViewGroup rootView;
    private Toolbar toolbar;
    /**
     * The help-tour overlay. It is created in showHelp, and the tour's click listener changes its
     * target, texts and button on each step.
     */
    private ShowcaseView mshowcase = null;

    private boolean isFirstRun = false;

    /**
     * Request codes passed with each started intent. onActivityResult uses them to tell the
     * three results apart, so they must stay distinct.
     */
    private static int pickImageRequest = 10;
    private static int importRequest = 11;
    private static int exportRequest = 12;

    /**
     * Index into both colors and colorButtons of the checked colour button, or -1 before any
     * button has been checked. Image taps are ignored while it is negative.
     */
    private int selectedColorIndex = -1;
    /**
     * Colour the selected slot held when its button was checked. Both undo buttons restore this
     * value.
     */
    private int selectedColor = -1;

    private RadioGroup paletteGroup;
    private TabHost tabHost;

    private ListView paletteListView;
    private PaletteListAdapter paletteAdapter;

    private ColorPickerView colorPicker;
    private TextView hexText;
    private ImageButton undoHexButton;
    private ImageButton undoButton;
    private ClickableImageView imageView;
    private ImageButton cameraButton;
    private ImageButton cameraResetButton;

    private ContentResolver contentResolver;

    private PaletteEditorListener editorListener;

    /**
     * Parallel to colors: button i shows colors.get(i) and carries i as its tag.
     */
    private ArrayList<ColorRadioButton> colorButtons = new ArrayList<>();
    private ArrayList<Integer> colors = new ArrayList<>();
    private AdapterView.OnItemClickListener itemClickListener = this::onPaletteItemClick;
    /**
     * URI of the last user image that decoded successfully. onCreateView reloads it when the view
     * is recreated, and the reset button clears it so the engine image is shown again.
     */
    private Uri pendingImageUri = null;

    /**
     * Step the next tour click will show. showHelp sets it to 1, and each click shows that step
     * and then increments it.
     */
    private int helpStep = 0;


    private void onPaletteItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        openPalette(i);
    }

    /**
     * Returns false when decoding throws, so onActivityResult keeps the previous pendingImageUri.
     * On success the image cursor is hidden because no pixel has been picked from the new image
     * yet.
     */
    private boolean loadImage(Uri intentData) {
        try {
            Bitmap in = ImageUtils.loadBitmap(context, intentData.toString());
            imageView.setImageBitmap(in);
            imageView.setShowCursor(false);
            return true;
        } catch (Exception ignore) {
            return false;
        }

    }

    /**
     * Inserts opaque black right after the given slot, then rebuilds every button, which re-checks
     * button 0. Example: [A, B, C] with index 1 becomes [A, B, black, C]. An index of -1 or one
     * past the end does nothing.
     */
    private void addColorAfter(int selectedColorIndex) {
        if(selectedColorIndex < 0 || selectedColorIndex >= colors.size()) {
            return;
        }

        colors.add(selectedColorIndex + 1, 0xff000000);
        refreshColorButtons();
    }


    /**
     * Precondition: selectedColorIndex must be a valid index into colorButtons. The button is
     * always drawn opaque, because 0xff000000 is ORed in, while colors stores the value exactly as
     * given, alpha bits included.
     */
    private void updateColor(int color) {
        ColorRadioButton button = colorButtons.get(selectedColorIndex);
        button.setButtonColor(0xff000000 | color);
        colors.set(selectedColorIndex, color);
        button.invalidate();
        updateHexText(color);
    }

    private void updateHexText(int color) {
        // %06X pads to at least six digits but does not cut alpha bits. For example, 0x00112233
        // prints "#112233", while 0xFF112233 prints "#FF112233".
        hexText.setText(String.format(Locale.US, "#%06X", color));
    }

    /**
     * Keeps at least two colours. With two or fewer the toast is shown before the index is
     * checked, so even an invalid index gets the message. Example: three colours allow one
     * removal, after which further removals are refused.
     */
    private void removeColor(int selectedColorIndex) {
        if(colors.size() <= 2) {
            Toast.makeText(this.getContext(),
                    getString(StringIds.toast_cannot_remove_color_from_palette),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if(selectedColorIndex < 0 || selectedColorIndex >= colors.size()) {
            return;
        }

        colors.remove(selectedColorIndex);
        refreshColorButtons();
    }

    /**
     * The new name is assigned to the palette object that getPalette returned, and the list is
     * redrawn. Cancel leaves the name unchanged.
     */
    private void renamePalette(final int index) {
        final Palette palette = PaintByNumberActivity.settingsStore.getPalette(index);
        final EditText input = new EditText(this.getContext());
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        input.setText(palette.displayName);
        input.setSingleLine();

        // Showing the keyboard is posted so it runs after the focus change finishes. It is skipped
        // if this.getContext() returns null by then.
        input.setOnFocusChangeListener((view, hasFocus) -> {
            input.post(() -> {
                if (PaletteEditorFragment.this.getContext() == null) {
                    return;
                }

                final InputMethodManager inputMethodManager =
                        (InputMethodManager) PaletteEditorFragment.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        });

        // The AlertDialog is shown before input.requestFocus(), so the focus change and the posted
        // keyboard request happen with the input already on screen.
        new AlertDialog.Builder(this.getContext())
                .setTitle(getResources().getString(StringIds.dialog_palettes_rename))
                .setMessage(getResources().getString(StringIds.dialog_palettes_new_name))
                .setView(input)
                .setPositiveButton(getResources().getString(android.R.string.ok), (dialog, whichButton) -> {
                    palette.displayName = input.getText().toString();
                    paletteAdapter.notifyDataSetChanged();
                }).setNegativeButton(getResources().getString(android.R.string.cancel), (dialog, whichButton) -> {
                    // Cancelled.
                }).show();

        input.requestFocus();
    }

    /**
     * Replaces the working colours with the library palette at index i and rebuilds the buttons,
     * which selects colour 0. The current tab is left as it is.
     */
    private void openPalette(final int i) {
        Palette palette = PaintByNumberActivity.settingsStore.getPalette(i);
        loadPalette(palette);
        refreshColorButtons();
    }

    /**
     * Asks the system for a new document with a timestamped name. The palettes are written only
     * when the result arrives in onActivityResult under exportRequest.
     */
    private void exportPalettes() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // TODO: Specify MIME type
        intent.putExtra(Intent.EXTRA_TITLE, "palettes-" + ImageUtils.getTimestamp() + ".json");
        startActivityForResult(intent, exportRequest);
    }

    /**
     * Copies the current colours into a new int array, so later edits to colors do not change the
     * returned palette. displayName is left for the caller to set.
     */
    private Palette buildPalette() {
        Palette palette = new Palette();
        palette.palette = new int[colors.size()];
        for (int color = 0; color < palette.palette.length; color++) {
            palette.palette[color] = colors.get(color);
        }
        return palette;
    }

    /**
     * Lets the user pick an existing document. Reading and parsing happen in onActivityResult
     * under importRequest.
     */
    private void importPalettes() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType("*/*");
        // TODO: Specify MIME type

        intent.putExtra(Intent.EXTRA_TITLE, "palettes.json");
        startActivityForResult(intent, importRequest);
    }

    /**
     * Shows the image the native engine currently holds. If fetching or setting it throws, the
     * view keeps whatever it showed before.
     */
    private void resetImage() {
        try {
            Bitmap in = NativePBN.getBitmap(NativePBN.paramIdImage);
            imageView.setImageBitmap(in);
        } catch (Exception ignore) {

        }
    }

    private void removeAllPalettes() {
        // Switches to the library tab, index 2, first, so the list about to be cleared is visible
        // behind the confirmation. The store is cleared only on "yes".
        tabHost.setCurrentTab(2);
        new AlertDialog.Builder(this.getContext())
                .setMessage(getString(StringIds.alert_are_you_sure))
                .setPositiveButton(getString(android.R.string.yes), (dialog, whichButton) -> {
                    PaintByNumberActivity.settingsStore.clearPalettes();
                    paletteAdapter.notifyDataSetChanged();
                })
                .setNegativeButton(getString(android.R.string.no), (dialog, whichButton) -> {
                    // Cancelled.
                })
                .show();
    }

    /**
     * Reads the count and each palette from settingsStore on every call and keeps no copy, so
     * notifyDataSetChanged after any store change is enough to refresh the list.
     */
    private static class PaletteListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;

        PaletteListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return PaintByNumberActivity.settingsStore.getCount();
        }

        @Override
        public Object getItem(int i) {
            // The item is its position, matching the index used by settingsStore.getPalette.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = inflater.inflate(
                        LayoutIds.item_view_palette, parent, false);

                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(ViewIds.textViewName);
                holder.paletteView = convertView.findViewById(ViewIds.paletteView);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView and the PaletteView.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.

            final Palette palette = PaintByNumberActivity.settingsStore.getPalette(position);
            // The format string receives the palette's name and its number of colours.
            holder.nameView.setText(String.format(context.getString(StringIds.palette_library_item_text),
                    palette.displayName, palette.palette.length));
            holder.paletteView.setPalette(palette);

            return convertView;
        }

        static class ViewHolder {
            TextView nameView;
            PaletteView paletteView;
        }
    }

    /**
     * Stores a copy of the working colours under a fixed localized name, refreshes the list and
     * shows the library tab.
     */
    private void saveCurrentPalette() {
        final Palette newPalette = buildPalette();
        newPalette.displayName = getString(StringIds.palette_editor_current_palette);
        PaintByNumberActivity.settingsStore.add(newPalette);
        paletteAdapter.notifyDataSetChanged();
        tabHost.setCurrentTab(2);
    }

    /**
     * Does nothing without a dialog. Step 0 is shown here and points at the first colour button,
     * or at the palette group when there are none. Each later step comes from the click listener
     * below.
     */
    private void showHelp() {
        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        if (dialog.getWindow() != null) {
            mshowcase = new ShowcaseView.Builder(getActivity(), false)
                    .hideOnTouchOutside()
                    // Each click advances the help tour by one step.
                    .setOnClickListener(view -> {

                        // helpStep holds the step to show on this click. Steps 1 and 2 switch tabs
                        // so the highlighted tab indicator is the one on screen, and step 7 does
                        // the same for the library tab.
                        switch (helpStep) {
                            case 1:
                                tabHost.setCurrentTab(0);
                                View tabView = tabHost.getCurrentTabView();
                                mshowcase.setShowcase(new ViewTarget(tabView), true);
                                mshowcase.setContentTitle(getString(StringIds.sv_palette_editor_title_1));
                                mshowcase.setContentText(getString(StringIds.sv_palette_editor_text_1));
                                break;
                            case 2:
                                tabHost.setCurrentTab(1);
                                tabView = tabHost.getCurrentTabView();
                                mshowcase.setShowcase(new ViewTarget(tabView), true);
                                mshowcase.setContentTitle(getString(StringIds.sv_palette_editor_title_2));
                                mshowcase.setContentText(getString(StringIds.sv_palette_editor_text_2));
                                break;
                            case 3:
                                mshowcase.setShowcase(new ViewTarget(cameraButton), true);
                                mshowcase.setContentTitle(getString(StringIds.sv_palette_editor_title_3));
                                mshowcase.setContentText(getString(StringIds.sv_palette_editor_text_3));
                                break;
                            case 4:
                                mshowcase.setShowcase(new ViewTarget(cameraResetButton), true);
                                mshowcase.setContentTitle(getString(StringIds.sv_palette_editor_title_4));
                                mshowcase.setContentText(getString(StringIds.sv_palette_editor_text_4));
                                break;
                            case 5:
                                mshowcase.setShowcase(Target.NONE, true);
                                mshowcase.setContentTitle(getString(StringIds.sv_palette_editor_title_5));
                                mshowcase.setContentText(getString(StringIds.sv_palette_editor_text_5));
                                break;
                            case 6:
                                mshowcase.setShowcase(new ToolbarActionItemTarget(toolbar, ViewIds.menu_palette_editor_save), true);
                                mshowcase.setContentTitle(getString(StringIds.sv_palette_editor_title_6));
                                mshowcase.setContentText(getString(StringIds.sv_palette_editor_text_6));
                                // From here on the overlay button reads "close" instead of "next".
                                mshowcase.setButtonText(getString(StringIds.sv_button_close));
                                break;
                            case 7:
                                tabHost.setCurrentTab(2);
                                View libraryTab = tabHost.getCurrentTabView();
                                mshowcase.setShowcase(new ViewTarget(libraryTab), true);
                                mshowcase.setContentTitle(getString(StringIds.sv_palette_editor_title_20));
                                mshowcase.setContentText(getString(StringIds.sv_palette_editor_text_20));
                                break;
                            // Hides the overlay and moves its button to the parent's bottom-right
                            // corner, with the margin taken from resources.
                            case 8:
                                mshowcase.hide();


                                RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                int margin = (int) getResources().getDimension(DimenIds.button_margin);
                                lps.setMargins(margin, margin, margin, margin);
                                mshowcase.setButtonPosition(lps);
                                break;
                            default:
                                break;
                        }

                        // Incremented after the switch, so the first click after showHelp runs
                        // case 1. Clicks past step 8 fall to default and change nothing.
                        helpStep++;

                    })
                    .buildOverFragmentDialog(rootView);
        }


        View targetView = paletteGroup;
        if (colorButtons.size() > 0) {
            targetView = colorButtons.get(0);
        }
        helpStep = 1;
        mshowcase.setTarget(new ViewTarget(targetView));
        mshowcase.setContentTitle(getString(StringIds.sv_palette_editor_title_0));
        mshowcase.setContentText(getString(StringIds.sv_palette_editor_text_0));
        mshowcase.setButtonText(getString(StringIds.sv_button_next));
        // While the tour is shown, touches do not reach the editor underneath, and a touch outside
        // hides the overlay.
        mshowcase.setBlocksTouches(true);
        mshowcase.setHideOnTouchOutside(true);
        mshowcase.show();

    }

    /**
     * Rebuilds every colour button from colors, so any index stored in a tag is always current
     * after a list change. Sizes of 60x80 dp are converted to pixels with +0.5 rounding: at
     * density 2.0 that gives 120x160, and at 2.625 it gives 158x210.
     */
    private void refreshColorButtons() {
        for (ColorRadioButton colorRadioButton : colorButtons) {
            paletteGroup.removeView(colorRadioButton);
        }
        colorButtons.clear();

        final float scale = getResources().getDisplayMetrics().density;
        final int squareWidth = (int) (60 * scale + 0.5f);
        final int squareHeight = (int) (80 * scale + 0.5f);
        if (colors != null) {
            for (int i = 0, colorsSize = colors.size(); i < colorsSize; i++) {
                final ColorRadioButton button = new ColorRadioButton(getActivity());
                button.setTag(i);
                button.setWidth(squareWidth);
                button.setHeight(squareHeight);
                // The label is the colour's index, the number shown for that colour.
                button.setText(String.format(Locale.US, "%d", i));
                button.setButtonColor(0xff000000 | colors.get(i));
                button.setOnCheckedChangeListener(colorCheckedListener);
                button.setGravity(Gravity.TOP);
                paletteGroup.addView(button);
                // Each button gets its own context-menu registration so that a long press opens
                // the colour menu built in onCreateContextMenu.
                registerForContextMenu(button);
                colorButtons.add(button);
            }
        }

        // Checking the first button runs colorCheckedListener, which selects index 0 and loads its
        // colour into the picker and undo buttons.
        if (colorButtons.size() > 0) {
            ColorRadioButton firstColor = colorButtons.get(0);
            if (firstColor != null) {
                firstColor.setChecked(true);
            }
        }
    }

    /**
     * Only the checked event is handled. The button's tag gives the index, and the colour is
     * loaded into the picker and hex text. It is also kept in selectedColor as the undo value and
     * painted opaque on both undo buttons. Every button is invalidated so the highlight redraws.
     */
    private CompoundButton.OnCheckedChangeListener colorCheckedListener = (compoundButton, isChecked) -> {
        if (isChecked) {
            selectedColorIndex = (Integer) compoundButton.getTag();
            int color = colors.get(selectedColorIndex);
            colorPicker.setColor(color);
            updateHexText(color);
            selectedColor = color;
            undoHexButton.setBackgroundColor(0xff000000 | color);
            undoButton.setBackgroundColor(0xff000000 | color);
            for (RadioButton button : colorButtons) {
                button.invalidate();
            }
        }
    };

    /**
     * colors is cleared as well, so a recreated view shows no buttons unless loadPalette is called
     * again first.
     */
    @Override
    public void onDestroyView() {
        // The views and the colour lists are cleared before super.onDestroyView() runs.
        paletteGroup.removeAllViews();
        colorButtons.clear();
        colors.clear();

        imageView.setImageBitmap(null);

        super.onDestroyView();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                           Bundle savedInstanceState) {
        this.context = this.getContext();
        // Without a context the method returns null and no view is built.
        if(this.context == null) {
            return null;
        }
        this.contentResolver = this.context.getContentResolver();

        final String title = getString(StringIds.title_palette_editor);
        // The title is set on the dialog as well as the toolbar, although onCreateDialog removes
        // the dialog's own title bar.
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }

        rootView = (ViewGroup) inflater.inflate(LayoutIds.fragment_palette_editor, parent, false);
        toolbar = rootView.findViewById(ViewIds.toolbar_palette);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(DrawableIds.ic_keyboard_backspace_black_24dp);
        // Back navigation closes the dialog and reports that nothing was saved.
        toolbar.setNavigationOnClickListener(v -> {
            dismiss();
            if(editorListener != null) {
                editorListener.onEditorResult( /*saved*/ false, null);
            }
        });

        toolbar.inflateMenu(MenuIds.fragment_palette_editor);
        // Every item, handled or not, is reported as consumed by returning true.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == ViewIds.menu_palette_editor_save) {
                // The palette is built before dismiss() runs, while the working colours are still
                // populated.
                final Palette savePalette = buildPalette();
                dismiss();
                if(editorListener != null) {
                    editorListener.onEditorResult(/*saved*/ true, savePalette);
                }
            } else if (item.getItemId() == ViewIds.menu_palette_color_add) {
                // Uses the checked colour as the insertion point, so the new black colour goes
                // right after it.
                addColorAfter(selectedColorIndex);
            } else if (item.getItemId() == ViewIds.menu_palette_color_remove) {
                removeColor(selectedColorIndex);
            } else if (item.getItemId() == ViewIds.menu_palette_selector_save_current_palette) {
                saveCurrentPalette();
            } else if (item.getItemId() == ViewIds.menu_palette_remove_all) {
                removeAllPalettes();
            } else if (item.getItemId() == ViewIds.menu_palette_export_all) {
                exportPalettes();
            } else if (item.getItemId() == ViewIds.menu_palette_import) {
                importPalettes();
            } else if (item.getItemId() == ViewIds.menu_palette_editor_help) {
                showHelp();
            }

            return true;
        });

        // Gives the toolbar at least the theme's action bar height. The attribute is resolved to a
        // resource id, and that dimension is then read in pixels.
        TypedValue tv = new TypedValue();
        final Resources.Theme theme = context.getTheme();
        if (theme != null) {
            theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true);
            final int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
            toolbar.setMinimumHeight(actionBarHeight);
        }

        setHasOptionsMenu(true);

        paletteGroup = rootView.findViewById(ViewIds.paletteView);

        tabHost = rootView.findViewById(android.R.id.tabhost);

        // setup tab host content
        tabHost.setup();
        tabHost.setCurrentTab(0);

        // Color picker tab
        TabHost.TabSpec colorPickerTab = tabHost.newTabSpec("ColorPicker");
        colorPickerTab.setIndicator(getString(StringIds.tab_color_picker));
        colorPickerTab.setContent(ViewIds.tabColorPicker);
        tabHost.addTab(colorPickerTab);

        colorPicker = rootView.findViewById(ViewIds.colorPicker);
        // A colour from the picker no longer comes from an image pixel, so the image cursor is
        // hidden.
        colorPicker.setOnColorChangedListener(color -> {
            updateColor(color);
            imageView.setShowCursor(false);
            imageView.invalidate();
        });

        undoHexButton = rootView.findViewById(ViewIds.buttonUndoColorHexaEdit);
        undoButton = rootView.findViewById(ViewIds.imageButtonUndo);
        hexText = rootView.findViewById(ViewIds.colorHexaEditText);
        // Writes the colour the slot had when it was checked back into the slot and the picker.
        final View.OnClickListener undoListener = view -> {
            updateColor(selectedColor);
            colorPicker.setColor(selectedColor);
            imageView.setShowCursor(false);
            imageView.invalidate();
        };
        undoHexButton.setOnClickListener(undoListener);

        undoButton.setOnClickListener(undoListener);


        //ImageColorPicker

        final TabHost.TabSpec imagePickerTab = tabHost.newTabSpec("ImageColorPicker");
        imagePickerTab.setIndicator(getString(StringIds.tab_image_picker));
        imagePickerTab.setContent(ViewIds.tabImageColorPicker);
        tabHost.addTab(imagePickerTab);

        imageView = rootView.findViewById(ViewIds.imageColorPicker);
        cameraButton = rootView.findViewById(ViewIds.imageButtonCamera);
        cameraResetButton = rootView.findViewById(ViewIds.imageButtonCameraReset);

        imageView.setMaxZoom(16);
        // The picked image comes back to onActivityResult under pickImageRequest.
        // ACTION_OPEN_DOCUMENT is used on KitKat and later, ACTION_GET_CONTENT before that.
        cameraButton.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                    ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, pickImageRequest);
        });

        cameraResetButton.setOnClickListener(v -> {
            pendingImageUri = null;
            resetImage();
        });

        // Keeps a user-chosen image across view recreation. Without one, the engine's image is
        // shown.
        if (pendingImageUri != null) {
            loadImage(pendingImageUri);
        } else {
            resetImage();
        }

        // Only acts once a colour slot is selected. The drawable is cast to BitmapDrawable to read
        // pixels directly.
        imageView.setOnClickCoordListener((view, x, y) -> {
            if (selectedColorIndex >= 0) {

                final int intX = (int) x;
                final int intY = (int) y;
                final Drawable drawable = imageView.getDrawable();
                if (drawable == null) {
                    return;
                }

                final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap == null) {
                    return;
                }

                // Coordinates are truncated toward zero before the bounds check. With a
                // 100-pixel-wide bitmap, x = 99.7 becomes 99 and is accepted, x = -0.5 becomes 0
                // and is accepted, and x = 100.2 becomes 100 and is rejected.
                if (intX >= 0 && intX <= bitmap.getWidth() - 1 && intY >= 0 && intY <= bitmap.getHeight() - 1) {
                    // getPixel returns the full ARGB value, which updateColor stores unchanged.
                    // The cursor then marks the sampled pixel, and the picker is synced to the new
                    // colour.
                    final int color = bitmap.getPixel(intX, intY);
                    updateColor(color);
                    imageView.setShowCursor(true);
                    imageView.setCursorLocation(intX, intY);
                    imageView.invalidate();
                    colorPicker.setColor(color);
                }
            }
        });

        //Library tab

        TabHost.TabSpec libraryTab = tabHost.newTabSpec("Library");
        libraryTab.setIndicator(getString(StringIds.tab_palette_library));
        libraryTab.setContent(ViewIds.tabImagePaletteLibrary);
        tabHost.addTab(libraryTab);

        final Button saveCurrentButton = rootView.findViewById(ViewIds.buttonSaveCurrentPalette);
        saveCurrentButton.setOnClickListener(view -> saveCurrentPalette());

        paletteListView = rootView.findViewById(ViewIds.listViewPalettes);
        // The empty view is shown whenever the adapter's count is zero.
        final View emptyView = rootView.findViewById(ViewIds.empty);
        if (emptyView != null) {
            paletteListView.setEmptyView(emptyView);
        }
        // A tap on a row loads that palette into the editor, and a long press opens the palette
        // context menu.
        paletteListView.setOnItemClickListener(itemClickListener);
        paletteListView.setAdapter(paletteAdapter = new PaletteListAdapter(this.getContext()));
        registerForContextMenu(paletteListView);

        // Builds the buttons from the colours given to loadPalette before the view was created.
        refreshColorButtons();

        // The preference defaults to true and is set to false before the tour starts, so the tour
        // runs automatically only once. apply() saves it in the background.
        if (ImageUtils.getPreferences(getActivity()).getBoolean("firstRunPaletteEditor", true)) {
            if (isFirstRun) {
                Log.d("PBNPaletteEditor", "It was the first run!");
            }
            ImageUtils.getPreferences(getActivity()).edit().putBoolean("firstRunPaletteEditor", false).apply();

            showHelp();
        }

        return rootView;
    }

    /**
     * Results other than RESULT_OK, and results with no data or no URI, are ignored. IOExceptions
     * are printed and leave the editor unchanged, while other exceptions propagate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (resultCode == Activity.RESULT_OK) {

            if (data == null) {
                return;
            }

            if (requestCode == pickImageRequest) {
                Uri intentData = data.getData();
                if (intentData == null) {
                    return;
                }

                // pendingImageUri changes only when the new image decodes, so a failed pick keeps
                // the earlier image for recreation.
                if (loadImage(intentData)) {
                    pendingImageUri = intentData;
                }
            } else if (requestCode == exportRequest) {
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }

                try {
                    // If the resolver returns null, nothing is written and no error is shown.
                    final OutputStream fd = contentResolver.openOutputStream(uri);
                    if (fd != null) {
                        // Closing the writer, also when writing fails, closes the underlying
                        // stream from the content resolver. The text is written as UTF-8.
                        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                                fd, StandardCharsets.UTF_8))) {
                            // Use settings store to dump all palettes
                            writer.write(PaintByNumberActivity.settingsStore.toJsonString());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == importRequest) {
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                try {

                    final InputStream fd = contentResolver.openInputStream(uri);
                    if (fd != null) {
                        final StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        // readLine strips line endings, so each line gets '\n' back before the
                        // JSON is parsed as a whole. The reader and its stream are closed also
                        // when reading fails.
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                                fd, StandardCharsets.UTF_8))) {
                            while ((line = reader.readLine()) != null) {
                                stringBuilder.append(line).append('\n');
                            }
                        }

                        // The whole document is handed to the store in one call, and the list is
                        // refreshed and the library tab shown afterwards.
                        final String containerJson = stringBuilder.toString();
                        PaintByNumberActivity.settingsStore.parsePalettes(containerJson);
                        paletteAdapter.notifyDataSetChanged();
                        tabHost.setCurrentTab(2);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies p.palette into the working list without rebuilding buttons. Callers rebuild with
     * refreshColorButtons, or let onCreateView do it when called before the view exists. p.palette
     * must not be null.
     */
    public void loadPalette(Palette p) {
        colors.clear();
        for (int i = 0; i < p.palette.length; i++) {
            colors.add(p.palette[i]);
        }

    }

    /**
     * A null listener is allowed: both result calls check it first.
     */
    void setEditorListener(PaletteEditorListener editorListener) {
        this.editorListener = editorListener;
    }

    /**
     * savedPalette is false with a null palette when the editor is closed by the back arrow, and
     * true with a freshly built palette on save.
     */
    public interface PaletteEditorListener {
        void onEditorResult(boolean savedPalette, Palette palette);
    }

    /**
     * Palette-list items use the row position from AdapterContextMenuInfo. Colour-button items
     * find their button through the action view set in onCreateContextMenu and use its index tag.
     * Unmatched items return false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int itemId = item.getItemId();
        if (itemId == ViewIds.menu_palette_open) {
            openPalette(info.position);
            return true;
        }
        if (itemId == ViewIds.menu_palette_rename) {
            renamePalette(info.position);
            return true;
        }
        if (itemId == ViewIds.menu_palette_remove) {
            PaintByNumberActivity.settingsStore.removePalette(info.position);
            paletteAdapter.notifyDataSetChanged();
            return true;
        }
        if (itemId == ViewIds.menu_palette_remove_all) {
            removeAllPalettes();
            return true;
        }
        if (itemId == ViewIds.menu_palette_export_all) {
            exportPalettes();
            return true;
        }
        if (itemId == ViewIds.menu_palette_import) {
            importPalettes();
            return true;
        }

        // Set to the long-pressed view for every item in onCreateContextMenu.
        View view = item.getActionView();
        if (view instanceof ColorRadioButton) {
            if (itemId == ViewIds.menu_palette_color_add) {
                addColorAfter((Integer) view.getTag());
                return true;
            }
            if (itemId == ViewIds.menu_palette_color_remove) {
                removeColor((Integer) view.getTag());
                return true;
            }
        }


        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A frameless dialog styled with the app theme.
        setStyle(STYLE_NO_FRAME, StyleIds.AppTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the window's content is set, which is why the title bar
        // is removed here as the dialog is created.
        final Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    /**
     * Picks the menu by the long-pressed view: the palette list gets the library menu with group
     * dividers, and a colour button gets the colour menu. Both are routed to onContextItemSelected
     * by per-item click listeners.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (getActivity() == null) {
            return;
        }

        if (v == paletteListView) {
            getActivity().getMenuInflater().inflate(
                    MenuIds.contextual_palette_selector, menu);
            MenuCompat.setGroupDividerEnabled(menu, true);
        } else if (v instanceof ColorRadioButton) {
            getActivity().getMenuInflater().inflate(MenuIds.contextual_palette_color, menu);

        }

        // Each item's own click listener calls onContextItemSelected directly and reports the
        // click as handled.
        MenuItem.OnMenuItemClickListener clickListener = item -> {
            onContextItemSelected(item);
            return true;
        };
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem menuItem = menu.getItem(i);
            // Every item carries the long-pressed view, so onContextItemSelected can read a colour
            // button's index tag for add and remove. The palette list items use
            // AdapterContextMenuInfo.position instead.
            menuItem.setActionView(v);
            menuItem.setOnMenuItemClickListener(clickListener);
        }
    }
}
