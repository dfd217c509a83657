package com.lanvarel;

@SuppressWarnings({
	"javadoc"
})
public final class R {
	public static final class attr {
	}
	public static final class color {
		public static final int sighting_dialog_background = 0x7f050000;
		public static final int sighting_dialog_latin = 0x7f050002;
		public static final int sighting_dialog_title = 0x7f050001;
		public static final int sighting_dialog_comment = 0x7f050003;
		public static final int sighting_dialog_coordinates = 0x7f050004;
	}

	public static final class drawable {
		public static final int icon = 0x7f020000;
		public static final int marker_birds = 0x7f020001;
		public static final int marker_butterflies = 0x7f020002;
		public static final int marker_fishes = 0x7f020003;
		public static final int marker_plants = 0x7f020004;
		public static final int naturegate_launcher = 0x7f020005;
		public static final int naturegate_splash = 0x7f020006;
		public static final int sighting_dialog_background = 0x7f020007;
	}

	public static final class id {
		public static final int button_cancel = 0x7f080003;
		public static final int button_capture = 0x7f080002;
		public static final int camera_preview = 0x7f080000;
		public static final int comment = 0x7f080008;
		public static final int coordinates = 0x7f080009;
		public static final int image = 0x7f08000a;
		public static final int latin = 0x7f080007;
		public static final int layout_root = 0x7f080005;
		public static final int linearLayout1 = 0x7f080001;
		public static final int mapview = 0x7f080004;
		public static final int title = 0x7f080006;
	}

	public static final class layout {
		public static final int foregroundcameraplugin = 0x7f030000;
		public static final int main = 0x7f030001;
		public static final int mapview = 0x7f030002;
		public static final int sighting_dialog_layout = 0x7f030003;
	}

	public static final class string {
		public static final int app_name = 0x7f060000;
		public static final int capture_name = 0x7f06000c;
		public static final int coordinates = 0x7f060009;
		public static final int intent_add_map_pins = 0x7f060005;
		public static final int intent_clear_map_pins = 0x7f060006;
		public static final int intent_hide_map = 0x7f060008;
		public static final int intent_set_map_data = 0x7f060004;
		public static final int intent_show_map = 0x7f060007;
		public static final int item_unavailable = 0x7f060002;
		public static final int lblCancelar = 0x7f06000b;
		public static final int lblCapturar = 0x7f06000a;
		public static final int purchase_cancelled = 0x7f060003;
		public static final int service_unavailable = 0x7f060001;
	}

	public static final class xml {
		public static final int config = 0x7f040000;
	}

	public static final class style {
		public static final int sighting_dialog_latin = 0x7f070001;
		public static final int sighting_dialog_title = 0x7f070000;
		public static final int sighting_dialog_comment = 0x7f070002;
		public static final int sighting_dialog_coordinates = 0x7f070003;
		public static final int sighting_dialog_image = 0x7f070004;
	}
}
