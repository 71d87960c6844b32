/*
 * Holds fixed integer ids for array resources as public compile-time constants; the seven values
 * are consecutive, and the parameter entries come in item and value pairs with neighbouring ids.
 */
package com.ixlerex.cosnier.pbn;

/**
 * Array resource ids
 */
public final class ArrayIds {
	public static final int action_panel_export_image_type_array=2130903040;
	public static final int pnb_parameters_background_map_item=2130903041;
	public static final int pnb_parameters_background_map_value=2130903042;
	public static final int pnb_parameters_blur_types_item=2130903043;
	public static final int pnb_parameters_blur_types_value=2130903044;
	public static final int pnb_parameters_paper_size_item=2130903045;
	public static final int pnb_parameters_paper_size_value=2130903046;
}
