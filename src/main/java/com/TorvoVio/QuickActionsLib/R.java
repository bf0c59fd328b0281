package com.TorvoVio.QuickActionsLib;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int popup = 2131230961;
        public static final int icon = 2131230925;

        public static final int menu_ok = 2131230938;
        public static final int menu_search = 2131230939;

        public static final int menu_cancel = 2131230934;
        public static final int menu_eraser = 2131230936;
        public static final int popup_holo_light = 2131230962;
        public static final int menu_up_arrow = 2131230940;
        public static final int menu_down_arrow = 2131230935;
        public static final int menu_info = 2131230937;
        public static final int arrow_up = 2131230824;
        public static final int arrow_down = 2131230822;
        public static final int arrow_up_holo_light = 2131230825;
        public static final int arrow_down_holo_light = 2131230823;
        public static final int action_item_btn = 2131230817;
        public static final int action_item_selected = 2131230820;
        public static final int action_item_btn_light = 2131230819;
        public static final int action_item_btn_dark = 2131230818;
        public static final int abs__menu_dropdown_panel_holo_light1 = 2131230815;
        public static final int abs__menu_dropdown_panel_holo_light = 2131230814;
        public static final int abs__menu_dropdown_panel_holo_dark1 = 2131230813;
        public static final int abs__menu_dropdown_panel_holo_dark = 2131230812;
        public static final int abs__btn_cab_done_pressed_holo_light = 2131230811;
        public static final int abs__btn_cab_done_pressed_holo_dark = 2131230810;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int main = 2131427399;

        public static final int toolbar_vertical = 2131427443;
        public static final int toolbar_horizontal = 2131427442;

        // Vertical Layout
        public static final int popup_vertical = 2131427422;
        public static final int action_item_vertical = 2131427356;

        // Horizontal Layout
        public static final int popup_horizontal = 2131427421;
        public static final int action_item_horizontal = 2131427355;
        public static final int horiz_separator = 2131427390;

        private layout() {
        }
    }

    public static final class string {
        public static final int hello = 2131558546;
        public static final int app_name = 2131558446;

        private string() {
        }
    }

    public static final class style {
        public static final int Animations = 2131623944;

        public static final int Animations_PopUpMenu = 2131623952;
        public static final int Animations_PopUpMenu_Center = 2131623953;
        public static final int Animations_PopUpMenu_Left = 2131623954;
        public static final int Animations_PopUpMenu_Reflect = 2131623955;
        public static final int Animations_PopUpMenu_Right = 2131623956;

        public static final int Animations_PopDownMenu = 2131623947;
        public static final int Animations_PopDownMenu_Center = 2131623948;
        public static final int Animations_PopDownMenu_Left = 2131623949;
        public static final int Animations_PopDownMenu_Reflect = 2131623950;
        public static final int Animations_PopDownMenu_Right = 2131623951;

        private style() {
        }
    }

    public static final class id {
        public static final int iv_icon = 2131296410;
        public static final int tracks = 2131296630;
        public static final int btn1 = 2131296313;
        public static final int btn2 = 2131296314;
        public static final int btn3 = 2131296315;

        public static final int arrow_down = 2131296295;
        public static final int arrow_up = 2131296296;
        public static final int scroller = 2131296515;
        public static final int tv_title = 2131296636;
        public static final int iv_layout = 2131296411;
        public static final int bg_layout = 2131296300;

        private id() {
        }
    }

    public static final class anim {
        public static final int pump_top = 2130771990;
        public static final int pump_bottom = 2130771989;
        public static final int disappear = 2130771982;
        public static final int rail = 2130771991;

        public static final int grow_from_top = 2130771986;
        public static final int grow_from_bottom = 2130771983;
        public static final int grow_from_topleft_to_bottomright = 2130771987;
        public static final int grow_from_topright_to_bottomleft = 2130771988;
        public static final int grow_from_bottomright_to_topleft = 2130771985;
        public static final int grow_from_bottomleft_to_topright = 2130771984;

        public static final int shrink_from_top = 2130771995;
        public static final int shrink_from_bottom = 2130771992;
        public static final int shrink_from_topright_to_bottomleft = 2130771997;
        public static final int shrink_from_topleft_to_bottomright = 2130771996;
        public static final int shrink_from_bottomright_to_topleft = 2130771994;
        public static final int shrink_from_bottomleft_to_topright = 2130771993;

        private anim() {
        }
    }
}
