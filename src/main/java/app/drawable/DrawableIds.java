/*
 * Maps drawable names to fixed int values, one public constant per name, with no methods and no
 * state beyond these values. Every value shares the upper half 0x7f08. Names appear in ASCII
 * order, and the values rise with them, so the lower half grows from 0x000a at the top to 0x025e
 * at the bottom. Nothing here checks a value against anything outside the class; callers only read
 * the constants by name.
 */
package app.drawable;

/**
 * The class is final, and every field is a public static final int with a constant initializer, so
 * each one is a compile-time constant. The Java compiler copies the value into every class that
 * reads it, so a changed number reaches those classes only once they are recompiled. Reading one
 * of these fields also does not trigger initialization of this class. Because they are constants,
 * they can serve as switch case labels, and two constants with the same value could not both label
 * cases in one switch.
 */
public final class DrawableIds {
    /**
     * The lower 16 bits do not form a contiguous range. This value is 0x000a and the next is
     * 0x000c, so no constant here holds 0x7f08000b. More holes follow at 0x001a, 0x001e, 0x001f,
     * 0x0021, 0x0024 and 0x0028, so a loop over a numeric range of ids will meet values with no
     * name in this class.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f08000a;
    public static final int abc_btn_borderless_material = 0x7f08000c;
    public static final int abc_btn_check_material = 0x7f08000d;
    /**
     * The suffix numbers do not track the values. _000 is 0x7f08000e and _015 is 0x7f08000f, one
     * apart although the suffixes differ by fifteen, so adding a suffix number to the first id
     * does not reach a later one. The _00001/_00012 switch pair and the _000/_005 scrubber pair
     * below behave the same way, each being two adjacent values.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000e;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000f;
    public static final int abc_btn_colored_material = 0x7f080010;
    public static final int abc_btn_default_mtrl_shape = 0x7f080011;
    public static final int abc_btn_radio_material = 0x7f080012;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080013;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080014;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080015;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080016;
    public static final int abc_cab_background_internal_bg = 0x7f080017;
    public static final int abc_cab_background_top_material = 0x7f080018;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080019;
    public static final int abc_dialog_material_background = 0x7f08001b;
    public static final int abc_edit_text_material = 0x7f08001c;
    public static final int abc_ic_ab_back_material = 0x7f08001d;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080020;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080022;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080023;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080025;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080026;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080027;
    /**
     * The three star sizes and their half variants sit contiguously at 0x0029 through 0x002e, in
     * the order 16dp, 36dp, 48dp for each, because black sorts before half_black. The next
     * constant jumps to 0x0033.
     */
    public static final int abc_ic_star_black_16dp = 0x7f080029;
    public static final int abc_ic_star_black_36dp = 0x7f08002a;
    public static final int abc_ic_star_black_48dp = 0x7f08002b;
    public static final int abc_ic_star_half_black_16dp = 0x7f08002c;
    public static final int abc_ic_star_half_black_36dp = 0x7f08002d;
    public static final int abc_ic_star_half_black_48dp = 0x7f08002e;
    public static final int abc_list_divider_mtrl_alpha = 0x7f080033;
    /**
     * Ten values, 0x0034 through 0x003d, go unnamed between abc_list_divider_mtrl_alpha and this
     * constant. From here through abc_tint_switch_track at 0x005d the values run with no hole: 32
     * names over 0x003e to 0x005d.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003e;
    public static final int abc_popup_background_mtrl_mult = 0x7f08003f;
    public static final int abc_ratingbar_indicator_material = 0x7f080040;
    public static final int abc_ratingbar_material = 0x7f080041;
    public static final int abc_ratingbar_small_material = 0x7f080042;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080043;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080044;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080045;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080046;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080047;
    public static final int abc_seekbar_thumb_material = 0x7f080048;
    public static final int abc_seekbar_tick_mark_material = 0x7f080049;
    public static final int abc_seekbar_track_material = 0x7f08004a;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f08004b;
    public static final int abc_spinner_textfield_background_material = 0x7f08004c;
    public static final int abc_switch_thumb_material = 0x7f08004d;
    public static final int abc_switch_track_mtrl_alpha = 0x7f08004e;
    public static final int abc_tab_indicator_material = 0x7f08004f;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f080050;
    public static final int abc_text_cursor_material = 0x7f080051;
    public static final int abc_text_select_handle_left_mtrl_dark = 0x7f080052;
    public static final int abc_text_select_handle_left_mtrl_light = 0x7f080053;
    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080054;
    public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080055;
    public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080056;
    public static final int abc_text_select_handle_right_mtrl_light = 0x7f080057;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080058;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f080059;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f08005a;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08005b;
    public static final int abc_textfield_search_material = 0x7f08005c;
    public static final int abc_tint_switch_track = 0x7f08005d;
    /**
     * This value is 0x005f, so 0x005e is skipped after abc_tint_switch_track. From here on the
     * names carry no abc_ prefix and sort after all the abc_ names.
     */
    public static final int activity_title_bar = 0x7f08005f;
    public static final int background_holo_light = 0x7f080060;
    /**
     * This value is 0x0064 while background_holo_light is 0x0060, so 0x0061 through 0x0063 are
     * unnamed. The btn_ names from here to btn_switch_to_on_mtrl_00012 then run without a hole:
     * 160 names over 0x0064 to 0x0103.
     */
    public static final int btn_borderless_material = 0x7f080064;
    public static final int btn_check_buttonless_off = 0x7f080065;
    public static final int btn_check_buttonless_on = 0x7f080066;
    /**
     * The suffixes 000 to 005 are contiguous from 0x0067, so suffix n maps to 0x7f080067 + n for n
     * from 0 to 5; for example, 003 gives 0x006a. The two special sequences that follow use the
     * same layout, starting at 0x006d and at 0x0073.
     */
    public static final int btn_checkbox_indeterminate_to_checked_mtrl_000 = 0x7f080067;
    public static final int btn_checkbox_indeterminate_to_checked_mtrl_001 = 0x7f080068;
    public static final int btn_checkbox_indeterminate_to_checked_mtrl_002 = 0x7f080069;
    public static final int btn_checkbox_indeterminate_to_checked_mtrl_003 = 0x7f08006a;
    public static final int btn_checkbox_indeterminate_to_checked_mtrl_004 = 0x7f08006b;
    public static final int btn_checkbox_indeterminate_to_checked_mtrl_005 = 0x7f08006c;
    public static final int btn_checkbox_special_indeterminate_to_checked_mtrl_000 = 0x7f08006d;
    public static final int btn_checkbox_special_indeterminate_to_checked_mtrl_001 = 0x7f08006e;
    public static final int btn_checkbox_special_indeterminate_to_checked_mtrl_002 = 0x7f08006f;
    public static final int btn_checkbox_special_indeterminate_to_checked_mtrl_003 = 0x7f080070;
    public static final int btn_checkbox_special_indeterminate_to_checked_mtrl_004 = 0x7f080071;
    public static final int btn_checkbox_special_indeterminate_to_checked_mtrl_005 = 0x7f080072;
    public static final int btn_checkbox_special_unchecked_to_indeterminate_mtrl_000 = 0x7f080073;
    public static final int btn_checkbox_special_unchecked_to_indeterminate_mtrl_001 = 0x7f080074;
    public static final int btn_checkbox_special_unchecked_to_indeterminate_mtrl_002 = 0x7f080075;
    public static final int btn_checkbox_special_unchecked_to_indeterminate_mtrl_003 = 0x7f080076;
    public static final int btn_checkbox_special_unchecked_to_indeterminate_mtrl_004 = 0x7f080077;
    public static final int btn_checkbox_special_unchecked_to_indeterminate_mtrl_005 = 0x7f080078;
    /**
     * _005_disable sorts directly after _005 and takes 0x0079. It therefore sits between this
     * sequence and btn_checkbox_to_on rather than at the end of the btn_checkbox names.
     */
    public static final int btn_checkbox_special_unchecked_to_indeterminate_mtrl_005_disable = 0x7f080079;
    /**
     * Here base plus suffix stops working. _000_light sorts between _000 and _001, so _000 is
     * 0x007a but _001 is 0x007c, and for n of 1 or more the value is 0x7f08007b + n (005 gives
     * 0x0080). Adding 3 to _000 lands on _002, not _003.
     */
    public static final int btn_checkbox_to_on_mtrl_000 = 0x7f08007a;
    public static final int btn_checkbox_to_on_mtrl_000_light = 0x7f08007b;
    public static final int btn_checkbox_to_on_mtrl_001 = 0x7f08007c;
    public static final int btn_checkbox_to_on_mtrl_002 = 0x7f08007d;
    public static final int btn_checkbox_to_on_mtrl_003 = 0x7f08007e;
    public static final int btn_checkbox_to_on_mtrl_004 = 0x7f08007f;
    public static final int btn_checkbox_to_on_mtrl_005 = 0x7f080080;
    public static final int btn_checkbox_to_on_mtrl_005_disable = 0x7f080081;
    public static final int btn_checkbox_to_on_mtrl_005_disable_light = 0x7f080082;
    /**
     * The bare _disable and _disable_light names sort after every numbered suffix, because a
     * letter follows mtrl_ where the numbered names have a digit. They take 0x0083 and 0x0084.
     */
    public static final int btn_checkbox_to_on_mtrl_disable = 0x7f080083;
    public static final int btn_checkbox_to_on_mtrl_disable_light = 0x7f080084;
    /**
     * This is another contiguous run: suffixes 000 to 005 at 0x0085 through 0x008a, then the two
     * _005_disable variants at 0x008b and 0x008c.
     */
    public static final int btn_checkbox_unchecked_to_indeterminate_mtrl_000 = 0x7f080085;
    public static final int btn_checkbox_unchecked_to_indeterminate_mtrl_001 = 0x7f080086;
    public static final int btn_checkbox_unchecked_to_indeterminate_mtrl_002 = 0x7f080087;
    public static final int btn_checkbox_unchecked_to_indeterminate_mtrl_003 = 0x7f080088;
    public static final int btn_checkbox_unchecked_to_indeterminate_mtrl_004 = 0x7f080089;
    public static final int btn_checkbox_unchecked_to_indeterminate_mtrl_005 = 0x7f08008a;
    public static final int btn_checkbox_unchecked_to_indeterminate_mtrl_005_disable = 0x7f08008b;
    public static final int btn_checkbox_unchecked_to_indeterminate_mtrl_005_disable_light = 0x7f08008c;
    /**
     * Where a suffix carries variants, they sort as _disable, _disable_light, _light. So _000
     * takes 0x008d, its three variants take 0x008e through 0x0090, and _001 starts at 0x0091. The
     * plain suffixes 001 to 005 run to 0x0095, followed by the _005 variants at 0x0096 and 0x0097.
     */
    public static final int btn_circle_checkbox_to_on_mtrl_000 = 0x7f08008d;
    public static final int btn_circle_checkbox_to_on_mtrl_000_disable = 0x7f08008e;
    public static final int btn_circle_checkbox_to_on_mtrl_000_disable_light = 0x7f08008f;
    public static final int btn_circle_checkbox_to_on_mtrl_000_light = 0x7f080090;
    public static final int btn_circle_checkbox_to_on_mtrl_001 = 0x7f080091;
    public static final int btn_circle_checkbox_to_on_mtrl_002 = 0x7f080092;
    public static final int btn_circle_checkbox_to_on_mtrl_003 = 0x7f080093;
    public static final int btn_circle_checkbox_to_on_mtrl_004 = 0x7f080094;
    public static final int btn_circle_checkbox_to_on_mtrl_005 = 0x7f080095;
    public static final int btn_circle_checkbox_to_on_mtrl_005_disable = 0x7f080096;
    public static final int btn_circle_checkbox_to_on_mtrl_005_disable_light = 0x7f080097;
    /**
     * The same variant layout repeats with suffixes up to 009. _000 and its three variants take
     * 0x0098 through 0x009b, and 001 to 009 take 0x009c through 0x00a4. The _009 variants and the
     * bare _disable follow at 0x00a5 through 0x00a7.
     */
    public static final int btn_circle_special_checkbox_to_on_mtrl_000 = 0x7f080098;
    public static final int btn_circle_special_checkbox_to_on_mtrl_000_disable = 0x7f080099;
    public static final int btn_circle_special_checkbox_to_on_mtrl_000_disable_light = 0x7f08009a;
    public static final int btn_circle_special_checkbox_to_on_mtrl_000_light = 0x7f08009b;
    public static final int btn_circle_special_checkbox_to_on_mtrl_001 = 0x7f08009c;
    public static final int btn_circle_special_checkbox_to_on_mtrl_002 = 0x7f08009d;
    public static final int btn_circle_special_checkbox_to_on_mtrl_003 = 0x7f08009e;
    public static final int btn_circle_special_checkbox_to_on_mtrl_004 = 0x7f08009f;
    public static final int btn_circle_special_checkbox_to_on_mtrl_005 = 0x7f0800a0;
    public static final int btn_circle_special_checkbox_to_on_mtrl_006 = 0x7f0800a1;
    public static final int btn_circle_special_checkbox_to_on_mtrl_007 = 0x7f0800a2;
    public static final int btn_circle_special_checkbox_to_on_mtrl_008 = 0x7f0800a3;
    public static final int btn_circle_special_checkbox_to_on_mtrl_009 = 0x7f0800a4;
    public static final int btn_circle_special_checkbox_to_on_mtrl_009_disable = 0x7f0800a5;
    public static final int btn_circle_special_checkbox_to_on_mtrl_009_disable_light = 0x7f0800a6;
    public static final int btn_circle_special_checkbox_to_on_mtrl_disable = 0x7f0800a7;
    /**
     * These two names are adjacent at 0x00a8 and 0x00a9 because material sorts before mtrl.
     */
    public static final int btn_default_material = 0x7f0800a8;
    public static final int btn_default_mtrl_shape = 0x7f0800a9;
    /**
     * Sixteen suffixes with no variants between them take 0x00aa through 0x00b9, so suffix n maps
     * to 0x7f0800aa + n; 015 gives 0xaa + 15 = 0xb9.
     */
    public static final int btn_image_checkbox_to_on_mtrl_000 = 0x7f0800aa;
    public static final int btn_image_checkbox_to_on_mtrl_001 = 0x7f0800ab;
    public static final int btn_image_checkbox_to_on_mtrl_002 = 0x7f0800ac;
    public static final int btn_image_checkbox_to_on_mtrl_003 = 0x7f0800ad;
    public static final int btn_image_checkbox_to_on_mtrl_004 = 0x7f0800ae;
    public static final int btn_image_checkbox_to_on_mtrl_005 = 0x7f0800af;
    public static final int btn_image_checkbox_to_on_mtrl_006 = 0x7f0800b0;
    public static final int btn_image_checkbox_to_on_mtrl_007 = 0x7f0800b1;
    public static final int btn_image_checkbox_to_on_mtrl_008 = 0x7f0800b2;
    public static final int btn_image_checkbox_to_on_mtrl_009 = 0x7f0800b3;
    public static final int btn_image_checkbox_to_on_mtrl_010 = 0x7f0800b4;
    public static final int btn_image_checkbox_to_on_mtrl_011 = 0x7f0800b5;
    public static final int btn_image_checkbox_to_on_mtrl_012 = 0x7f0800b6;
    public static final int btn_image_checkbox_to_on_mtrl_013 = 0x7f0800b7;
    public static final int btn_image_checkbox_to_on_mtrl_014 = 0x7f0800b8;
    public static final int btn_image_checkbox_to_on_mtrl_015 = 0x7f0800b9;
    /**
     * The light sequence follows as its own contiguous block of sixteen at 0x00ba through 0x00c9,
     * with suffix n at 0x7f0800ba + n. _transparent sorts after it and takes 0x00ca.
     */
    public static final int btn_image_checkbox_to_on_mtrl_light_000 = 0x7f0800ba;
    public static final int btn_image_checkbox_to_on_mtrl_light_001 = 0x7f0800bb;
    public static final int btn_image_checkbox_to_on_mtrl_light_002 = 0x7f0800bc;
    public static final int btn_image_checkbox_to_on_mtrl_light_003 = 0x7f0800bd;
    public static final int btn_image_checkbox_to_on_mtrl_light_004 = 0x7f0800be;
    public static final int btn_image_checkbox_to_on_mtrl_light_005 = 0x7f0800bf;
    public static final int btn_image_checkbox_to_on_mtrl_light_006 = 0x7f0800c0;
    public static final int btn_image_checkbox_to_on_mtrl_light_007 = 0x7f0800c1;
    public static final int btn_image_checkbox_to_on_mtrl_light_008 = 0x7f0800c2;
    public static final int btn_image_checkbox_to_on_mtrl_light_009 = 0x7f0800c3;
    public static final int btn_image_checkbox_to_on_mtrl_light_010 = 0x7f0800c4;
    public static final int btn_image_checkbox_to_on_mtrl_light_011 = 0x7f0800c5;
    public static final int btn_image_checkbox_to_on_mtrl_light_012 = 0x7f0800c6;
    public static final int btn_image_checkbox_to_on_mtrl_light_013 = 0x7f0800c7;
    public static final int btn_image_checkbox_to_on_mtrl_light_014 = 0x7f0800c8;
    public static final int btn_image_checkbox_to_on_mtrl_light_015 = 0x7f0800c9;
    public static final int btn_image_checkbox_to_on_mtrl_transparent = 0x7f0800ca;
    public static final int btn_keyboard_key_material = 0x7f0800cb;
    /**
     * Only _000 has a _light variant, so _001 is 0x00ce, and for n from 1 to 10 the value is
     * 0x7f0800cd + n, giving 0x00d7 for 010. The four checked and disable names follow at 0x00d8
     * through 0x00db.
     */
    public static final int btn_radio_to_on_mtrl_000 = 0x7f0800cc;
    public static final int btn_radio_to_on_mtrl_000_light = 0x7f0800cd;
    public static final int btn_radio_to_on_mtrl_001 = 0x7f0800ce;
    public static final int btn_radio_to_on_mtrl_002 = 0x7f0800cf;
    public static final int btn_radio_to_on_mtrl_003 = 0x7f0800d0;
    public static final int btn_radio_to_on_mtrl_004 = 0x7f0800d1;
    public static final int btn_radio_to_on_mtrl_005 = 0x7f0800d2;
    public static final int btn_radio_to_on_mtrl_006 = 0x7f0800d3;
    public static final int btn_radio_to_on_mtrl_007 = 0x7f0800d4;
    public static final int btn_radio_to_on_mtrl_008 = 0x7f0800d5;
    public static final int btn_radio_to_on_mtrl_009 = 0x7f0800d6;
    public static final int btn_radio_to_on_mtrl_010 = 0x7f0800d7;
    public static final int btn_radio_to_on_mtrl_checked_disable = 0x7f0800d8;
    public static final int btn_radio_to_on_mtrl_checked_disable_light = 0x7f0800d9;
    public static final int btn_radio_to_on_mtrl_disable = 0x7f0800da;
    public static final int btn_radio_to_on_mtrl_disable_light = 0x7f0800db;
    /**
     * This sequence uses the same layout as the circle special one above. _000 and its three
     * variants take 0x00dc through 0x00df, suffixes 001 to 009 take 0x00e0 through 0x00e8, and the
     * _009 variants and bare _disable take 0x00e9 through 0x00eb.
     */
    public static final int btn_special_checkbox_to_on_mtrl_000 = 0x7f0800dc;
    public static final int btn_special_checkbox_to_on_mtrl_000_disable = 0x7f0800dd;
    public static final int btn_special_checkbox_to_on_mtrl_000_disable_light = 0x7f0800de;
    public static final int btn_special_checkbox_to_on_mtrl_000_light = 0x7f0800df;
    public static final int btn_special_checkbox_to_on_mtrl_001 = 0x7f0800e0;
    public static final int btn_special_checkbox_to_on_mtrl_002 = 0x7f0800e1;
    public static final int btn_special_checkbox_to_on_mtrl_003 = 0x7f0800e2;
    public static final int btn_special_checkbox_to_on_mtrl_004 = 0x7f0800e3;
    public static final int btn_special_checkbox_to_on_mtrl_005 = 0x7f0800e4;
    public static final int btn_special_checkbox_to_on_mtrl_006 = 0x7f0800e5;
    public static final int btn_special_checkbox_to_on_mtrl_007 = 0x7f0800e6;
    public static final int btn_special_checkbox_to_on_mtrl_008 = 0x7f0800e7;
    public static final int btn_special_checkbox_to_on_mtrl_009 = 0x7f0800e8;
    public static final int btn_special_checkbox_to_on_mtrl_009_disable = 0x7f0800e9;
    public static final int btn_special_checkbox_to_on_mtrl_009_disable_light = 0x7f0800ea;
    public static final int btn_special_checkbox_to_on_mtrl_disable = 0x7f0800eb;
    /**
     * Twelve suffixes numbered from 00001 rather than 00000 take 0x00ec through 0x00f7, so suffix
     * n maps to 0x7f0800eb + n for n from 1 to 12; 00012 gives 0x00f7.
     */
    public static final int btn_switch_to_off_mtrl_00001 = 0x7f0800ec;
    public static final int btn_switch_to_off_mtrl_00002 = 0x7f0800ed;
    public static final int btn_switch_to_off_mtrl_00003 = 0x7f0800ee;
    public static final int btn_switch_to_off_mtrl_00004 = 0x7f0800ef;
    public static final int btn_switch_to_off_mtrl_00005 = 0x7f0800f0;
    public static final int btn_switch_to_off_mtrl_00006 = 0x7f0800f1;
    public static final int btn_switch_to_off_mtrl_00007 = 0x7f0800f2;
    public static final int btn_switch_to_off_mtrl_00008 = 0x7f0800f3;
    public static final int btn_switch_to_off_mtrl_00009 = 0x7f0800f4;
    public static final int btn_switch_to_off_mtrl_00010 = 0x7f0800f5;
    public static final int btn_switch_to_off_mtrl_00011 = 0x7f0800f6;
    public static final int btn_switch_to_off_mtrl_00012 = 0x7f0800f7;
    /**
     * The to_on sequence follows directly at 0x00f8 through 0x0103, with suffix n at 0x7f0800f7 +
     * n; for example, 00012 gives 0xf7 + 12 = 0x103.
     */
    public static final int btn_switch_to_on_mtrl_00001 = 0x7f0800f8;
    public static final int btn_switch_to_on_mtrl_00002 = 0x7f0800f9;
    public static final int btn_switch_to_on_mtrl_00003 = 0x7f0800fa;
    public static final int btn_switch_to_on_mtrl_00004 = 0x7f0800fb;
    public static final int btn_switch_to_on_mtrl_00005 = 0x7f0800fc;
    public static final int btn_switch_to_on_mtrl_00006 = 0x7f0800fd;
    public static final int btn_switch_to_on_mtrl_00007 = 0x7f0800fe;
    public static final int btn_switch_to_on_mtrl_00008 = 0x7f0800ff;
    public static final int btn_switch_to_on_mtrl_00009 = 0x7f080100;
    public static final int btn_switch_to_on_mtrl_00010 = 0x7f080101;
    public static final int btn_switch_to_on_mtrl_00011 = 0x7f080102;
    public static final int btn_switch_to_on_mtrl_00012 = 0x7f080103;
    /**
     * After 0x0103 the values jump to 0x010b, leaving 0x0104 through 0x010a unnamed. This group of
     * four then runs from 0x010b to 0x010e.
     */
    public static final int control_background_40dp_material = 0x7f08010b;
    public static final int design_bottom_navigation_item_background = 0x7f08010c;
    public static final int dialog_background_material = 0x7f08010d;
    public static final int dialog_picker_background_material = 0x7f08010e;
    /**
     * The values jump again, from 0x010e to 0x0149, and these two names are adjacent at 0x0149 and
     * 0x014a.
     */
    public static final int hy_btn_normal = 0x7f080149;
    public static final int hy_btn_press = 0x7f08014a;
    /**
     * The ic_ names are spread with holes between them: 0x014f and 0x0150, then 0x0152 through
     * 0x0158, then 0x015e and 0x015f, then 0x0170. Their values cannot be reached by counting from
     * the first one.
     */
    public static final int ic_commit_search_api_mtrl_alpha = 0x7f08014f;
    public static final int ic_error_icon = 0x7f080150;
    public static final int ic_menu_delete_material = 0x7f080152;
    public static final int ic_menu_done_material = 0x7f080153;
    public static final int ic_menu_phone_material = 0x7f080154;
    public static final int ic_menu_save_material = 0x7f080155;
    public static final int ic_menu_search_material = 0x7f080156;
    public static final int ic_menu_setting_material = 0x7f080157;
    public static final int ic_menu_share_material = 0x7f080158;
    public static final int ic_search_close_selector = 0x7f08015e;
    public static final int ic_search_hint_material = 0x7f08015f;
    public static final int ic_success_icon = 0x7f080170;
    public static final int indicator_check_mark_dark = 0x7f080175;
    public static final int indicator_check_mark_light = 0x7f080176;
    /**
     * The fourteen numberpicker names form one unbroken run, 0x018a through 0x0197. They are
     * grouped as down, input and up, and within each group they follow alphabetical order.
     */
    public static final int numberpicker_down_disabled = 0x7f08018a;
    public static final int numberpicker_down_disabled_focused = 0x7f08018b;
    public static final int numberpicker_down_normal = 0x7f08018c;
    public static final int numberpicker_down_pressed = 0x7f08018d;
    public static final int numberpicker_down_selected = 0x7f08018e;
    public static final int numberpicker_input_disabled = 0x7f08018f;
    public static final int numberpicker_input_normal = 0x7f080190;
    public static final int numberpicker_input_pressed = 0x7f080191;
    public static final int numberpicker_input_selected = 0x7f080192;
    public static final int numberpicker_up_disabled = 0x7f080193;
    public static final int numberpicker_up_disabled_focused = 0x7f080194;
    public static final int numberpicker_up_normal = 0x7f080195;
    public static final int numberpicker_up_pressed = 0x7f080196;
    public static final int numberpicker_up_selected = 0x7f080197;
    /**
     * The op_ block starts here at 0x0199 and ends at 0x023c. Inside it only 0x01c3 and 0x01e3 are
     * skipped, giving three contiguous runs: 0x0199 to 0x01c2, 0x01c4 to 0x01e2, and 0x01e4 to
     * 0x023c.
     */
    public static final int op_action_bar_item_background_material = 0x7f080199;
    public static final int op_actionbar_background = 0x7f08019a;
    public static final int op_actionbar_background_nodivider = 0x7f08019b;
    public static final int op_actionbar_background_with_tab = 0x7f08019c;
    public static final int op_appbar_background = 0x7f08019d;
    public static final int op_avd_hide_password = 0x7f08019e;
    public static final int op_avd_show_password = 0x7f08019f;
    public static final int op_bottom_navigation_background = 0x7f0801a0;
    public static final int op_btn_borderless_material_dark = 0x7f0801a1;
    public static final int op_btn_borderless_material_light = 0x7f0801a2;
    public static final int op_btn_borderless_mini_material_dark = 0x7f0801a3;
    public static final int op_btn_borderless_mini_material_light = 0x7f0801a4;
    public static final int op_btn_check_material_anim = 0x7f0801a5;
    public static final int op_btn_checkbox_circle_material_anim = 0x7f0801a6;
    public static final int op_btn_checkbox_circle_material_anim_light = 0x7f0801a7;
    public static final int op_btn_checkbox_circle_special_material_anim = 0x7f0801a8;
    public static final int op_btn_checkbox_circle_special_material_anim_light = 0x7f0801a9;
    public static final int op_btn_checkbox_material_anim = 0x7f0801aa;
    public static final int op_btn_checkbox_material_anim_light = 0x7f0801ab;
    public static final int op_btn_checkbox_special_material_anim = 0x7f0801ac;
    public static final int op_btn_checkbox_special_material_anim_light = 0x7f0801ad;
    public static final int op_btn_clock_material = 0x7f0801ae;
    public static final int op_btn_default_material_dark = 0x7f0801af;
    public static final int op_btn_default_material_light = 0x7f0801b0;
    public static final int op_btn_default_mtrl_shape = 0x7f0801b1;
    public static final int op_btn_image_checkbox_material_anim = 0x7f0801b2;
    public static final int op_btn_image_checkbox_material_light_anim = 0x7f0801b3;
    public static final int op_btn_image_single_choice = 0x7f0801b4;
    public static final int op_btn_image_single_choice_light = 0x7f0801b5;
    public static final int op_btn_image_single_choice_selector = 0x7f0801b6;
    public static final int op_btn_image_single_choice_selector_light = 0x7f0801b7;
    public static final int op_btn_image_single_choice_uncheck = 0x7f0801b8;
    public static final int op_btn_keyboard_key_material = 0x7f0801b9;
    public static final int op_btn_mini_material_dark = 0x7f0801ba;
    public static final int op_btn_mini_material_light = 0x7f0801bb;
    public static final int op_btn_mini_mtrl_shape = 0x7f0801bc;
    public static final int op_btn_outline_material_dark = 0x7f0801bd;
    public static final int op_btn_outline_material_light = 0x7f0801be;
    public static final int op_btn_outline_mtrl_shape_dark = 0x7f0801bf;
    public static final int op_btn_outline_mtrl_shape_light = 0x7f0801c0;
    public static final int op_btn_radio_material_anim = 0x7f0801c1;
    public static final int op_btn_radio_material_anim_light = 0x7f0801c2;
    public static final int op_design_fab_background = 0x7f0801c4;
    public static final int op_design_ic_visibility = 0x7f0801c5;
    public static final int op_design_ic_visibility_off = 0x7f0801c6;
    public static final int op_design_password_eye = 0x7f0801c7;
    public static final int op_design_snackbar_background = 0x7f0801c8;
    public static final int op_drop_down_item_background = 0x7f0801c9;
    public static final int op_drop_down_item_background_bottom = 0x7f0801ca;
    public static final int op_drop_down_item_background_top = 0x7f0801cb;
    public static final int op_edit_text_error_material_dark = 0x7f0801cc;
    public static final int op_edit_text_error_material_light = 0x7f0801cd;
    public static final int op_edit_text_material_dark = 0x7f0801ce;
    /**
     * Each _nopadding name sorts right after its base name. So material_dark and
     * material_dark_nopadding are 0x01ce and 0x01cf, and the light pair takes 0x01d0 and 0x01d1.
     */
    public static final int op_edit_text_material_dark_nopadding = 0x7f0801cf;
    public static final int op_edit_text_material_light = 0x7f0801d0;
    public static final int op_edit_text_material_light_nopadding = 0x7f0801d1;
    public static final int op_empty_view_material = 0x7f0801d2;
    public static final int op_empty_view_shape = 0x7f0801d3;
    public static final int op_hint_search_view_background_dark = 0x7f0801d4;
    public static final int op_hint_search_view_background_dark_with_shadow = 0x7f0801d5;
    public static final int op_hint_search_view_background_light = 0x7f0801d6;
    public static final int op_hint_search_view_background_light_with_shadow = 0x7f0801d7;
    public static final int op_ic_ab_back_material = 0x7f0801d8;
    public static final int op_ic_arrow_drop_down = 0x7f0801d9;
    public static final int op_ic_arrow_drop_up = 0x7f0801da;
    public static final int op_ic_checkbox_checked = 0x7f0801db;
    public static final int op_ic_checkbox_checked_to_unchecked_animation = 0x7f0801dc;
    public static final int op_ic_checkbox_unchecked = 0x7f0801dd;
    public static final int op_ic_checkbox_unchecked_to_checked_animation = 0x7f0801de;
    public static final int op_ic_chevron_end = 0x7f0801df;
    public static final int op_ic_chevron_start = 0x7f0801e0;
    public static final int op_ic_clear_material = 0x7f0801e1;
    public static final int op_ic_clear_material_disabled = 0x7f0801e2;
    public static final int op_ic_menu_moreoverflow_material = 0x7f0801e4;
    public static final int op_ic_search_api_material = 0x7f0801e5;
    public static final int op_ic_select_all_material = 0x7f0801e6;
    public static final int op_ic_select_half_material = 0x7f0801e7;
    public static final int op_item_background_material = 0x7f0801e8;
    /**
     * Each op_major and op_minor name is followed directly by its _animation name, so each of
     * these eight pairs differs by one; for example, op_major_a_b is 0x01e9 and
     * op_major_a_b_animation is 0x01ea. Together the pairs cover 0x01e9 through 0x01f8.
     */
    public static final int op_major_a_b = 0x7f0801e9;
    public static final int op_major_a_b_animation = 0x7f0801ea;
    public static final int op_major_b_a = 0x7f0801eb;
    public static final int op_major_b_a_animation = 0x7f0801ec;
    public static final int op_major_b_c = 0x7f0801ed;
    public static final int op_major_b_c_animation = 0x7f0801ee;
    public static final int op_major_c_b = 0x7f0801ef;
    public static final int op_major_c_b_animation = 0x7f0801f0;
    public static final int op_minor_a_b = 0x7f0801f1;
    public static final int op_minor_a_b_animation = 0x7f0801f2;
    public static final int op_minor_b_a = 0x7f0801f3;
    public static final int op_minor_b_a_animation = 0x7f0801f4;
    public static final int op_minor_b_c = 0x7f0801f5;
    public static final int op_minor_b_c_animation = 0x7f0801f6;
    public static final int op_minor_c_b = 0x7f0801f7;
    public static final int op_minor_c_b_animation = 0x7f0801f8;
    public static final int op_notification_tile_bg = 0x7f0801f9;
    public static final int op_notify_panel_notification_icon_bg = 0x7f0801fa;
    /**
     * These names sort so that op_number_picker_ comes before op_numberpicker_, because the
     * underscore is lower than p in ASCII. The up button therefore sits at 0x01fd, ahead of the
     * down button at 0x01fe.
     */
    public static final int op_number_picker_divider_material = 0x7f0801fb;
    public static final int op_number_picker_divider_material_light = 0x7f0801fc;
    public static final int op_number_picker_up_btn = 0x7f0801fd;
    public static final int op_numberpicker_down_btn = 0x7f0801fe;
    public static final int op_numberpicker_input = 0x7f0801ff;
    public static final int op_picker_am_pm_padding = 0x7f080200;
    public static final int op_popup_background_material_dark = 0x7f080201;
    public static final int op_popup_background_material_light = 0x7f080202;
    public static final int op_preference_list_item_divider = 0x7f080203;
    public static final int op_preference_list_item_divider_dark = 0x7f080204;
    public static final int op_preference_list_item_divider_light = 0x7f080205;
    public static final int op_progress_horizontal_material = 0x7f080206;
    public static final int op_progress_horizontal_material_light = 0x7f080207;
    public static final int op_progress_indeterminate_horizontal_material = 0x7f080208;
    public static final int op_progress_indeterminate_horizontal_material_light = 0x7f080209;
    public static final int op_progress_large_material = 0x7f08020a;
    public static final int op_progress_large_material_light = 0x7f08020b;
    public static final int op_progress_medium_material = 0x7f08020c;
    public static final int op_progress_medium_material_light = 0x7f08020d;
    public static final int op_progress_progressdialog_horizontal_material = 0x7f08020e;
    public static final int op_progress_progressdialog_material = 0x7f08020f;
    public static final int op_progress_small_material = 0x7f080210;
    public static final int op_progress_small_material_light = 0x7f080211;
    public static final int op_rectangle_floating_action_button = 0x7f080212;
    /**
     * The thumb names sort so that each _animation_dark and _animation_light pair comes before the
     * matching plain _dark and _light pair. For pressed_to_unpressed, the _animation pair is at
     * 0x0215 and 0x0216 and the plain pair at 0x0217 and 0x0218; unpressed_to_pressed repeats this
     * at 0x0219 through 0x021c.
     */
    public static final int op_seekbar_thumb_material_anim_dark = 0x7f080213;
    public static final int op_seekbar_thumb_material_anim_light = 0x7f080214;
    public static final int op_seekbar_thumb_pressed_to_unpressed_animation_dark = 0x7f080215;
    public static final int op_seekbar_thumb_pressed_to_unpressed_animation_light = 0x7f080216;
    public static final int op_seekbar_thumb_pressed_to_unpressed_dark = 0x7f080217;
    public static final int op_seekbar_thumb_pressed_to_unpressed_light = 0x7f080218;
    public static final int op_seekbar_thumb_unpressed_to_pressed_animation_dark = 0x7f080219;
    public static final int op_seekbar_thumb_unpressed_to_pressed_animation_light = 0x7f08021a;
    public static final int op_seekbar_thumb_unpressed_to_pressed_dark = 0x7f08021b;
    public static final int op_seekbar_thumb_unpressed_to_pressed_light = 0x7f08021c;
    public static final int op_seekbar_track_material_dark = 0x7f08021d;
    public static final int op_seekbar_track_material_light = 0x7f08021e;
    public static final int op_switch_floating_action_button = 0x7f08021f;
    public static final int op_switch_thumb_material_anim = 0x7f080220;
    public static final int op_switch_thumb_material_light_anim = 0x7f080221;
    public static final int op_switch_track_material = 0x7f080222;
    public static final int op_switch_track_material_light = 0x7f080223;
    public static final int op_tab_indicator_material = 0x7f080224;
    public static final int op_text_cursor_material_dark = 0x7f080225;
    public static final int op_text_cursor_material_light = 0x7f080226;
    public static final int op_text_select_handle_left_material_dark = 0x7f080227;
    public static final int op_text_select_handle_left_material_light = 0x7f080228;
    public static final int op_text_select_handle_middle_material_dark = 0x7f080229;
    public static final int op_text_select_handle_middle_material_light = 0x7f08022a;
    public static final int op_text_select_handle_right_material_dark = 0x7f08022b;
    public static final int op_text_select_handle_right_material_light = 0x7f08022c;
    public static final int op_textfield_activated_mtrl_alpha = 0x7f08022d;
    public static final int op_textfield_default_mtrl_alpha = 0x7f08022e;
    public static final int op_time_picker_editable_background = 0x7f08022f;
    public static final int op_time_separator = 0x7f080230;
    public static final int op_toast_bg = 0x7f080231;
    public static final int op_tooltips_background_dark = 0x7f080232;
    public static final int op_tooltips_background_light = 0x7f080233;
    /**
     * These names close the op_ block. Large, medium, small and indeterminate_horizontal each have
     * a _light partner one value higher, while progressdialog, at 0x0238, has none.
     */
    public static final int op_vector_drawable_progress_bar_large = 0x7f080234;
    public static final int op_vector_drawable_progress_bar_large_light = 0x7f080235;
    public static final int op_vector_drawable_progress_bar_medium = 0x7f080236;
    public static final int op_vector_drawable_progress_bar_medium_light = 0x7f080237;
    public static final int op_vector_drawable_progress_bar_progressdialog = 0x7f080238;
    public static final int op_vector_drawable_progress_bar_small = 0x7f080239;
    public static final int op_vector_drawable_progress_bar_small_light = 0x7f08023a;
    public static final int op_vector_drawable_progress_indeterminate_horizontal = 0x7f08023b;
    public static final int op_vector_drawable_progress_indeterminate_horizontal_light = 0x7f08023c;
    /**
     * After the op_ block, 0x023d is skipped. This constant takes 0x023e, and the next jumps to
     * 0x0253, leaving 0x023f through 0x0252 unnamed.
     */
    public static final int screen_background_selector_light = 0x7f08023e;
    public static final int switch_thumb_material_anim = 0x7f080253;
    public static final int switch_track_material = 0x7f080254;
    /**
     * The tail still has holes: 0x0255 and 0x0258 have no name, so the left, middle and right
     * text_select_handle ids are 0x0256, 0x0257 and 0x0259.
     */
    public static final int text_select_handle_left_mtrl_alpha = 0x7f080256;
    public static final int text_select_handle_middle_mtrl_alpha = 0x7f080257;
    public static final int text_select_handle_right_mtrl_alpha = 0x7f080259;
    public static final int textfield_search_activated_mtrl_alpha = 0x7f08025a;
    public static final int textfield_search_default_mtrl_alpha = 0x7f08025b;
    public static final int title_bar = 0x7f08025c;
    public static final int toast_frame_dark = 0x7f08025d;
    /**
     * At 0x7f08025e this is the highest value in the class. Every value stays below 0x80000000, so
     * each constant is a positive int, and comparing or sorting them as signed ints keeps the
     * declaration order.
     */
    public static final int toast_frame_light = 0x7f08025e;
}
