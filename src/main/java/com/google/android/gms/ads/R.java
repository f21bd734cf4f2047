package com.google.android.gms.ads;

public final class R {

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0x00000000;
        public static final int AdsAttrs_adSizes = 0x00000001;
        public static final int AdsAttrs_adUnitId = 0x00000002;
        public static final int[] AdsAttrs = {
                R.attr.adSize, R.attr.adSizes, R.attr.adUnitId
        };

        public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000000;
        public static final int LoadingImageView_imageAspectRatio = 0x00000001;
        public static final int LoadingImageView_circleCrop = 0x00000002;
        public static final int[] LoadingImageView = {
                R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop
        };

        public static final int MapAttrs_mapType = 0x00000000;
        public static final int MapAttrs_cameraBearing = 0x00000001;
        public static final int MapAttrs_cameraTargetLat = 0x00000002;
        public static final int MapAttrs_cameraTargetLng = 0x00000003;
        public static final int MapAttrs_cameraTilt = 0x00000004;
        public static final int MapAttrs_cameraZoom = 0x00000005;
        public static final int MapAttrs_liteMode = 0x00000006;
        public static final int MapAttrs_uiCompass = 0x00000007;
        public static final int MapAttrs_uiRotateGestures = 0x00000008;
        public static final int MapAttrs_uiScrollGestures = 0x00000009;
        public static final int MapAttrs_uiTiltGestures = 0x0000000a;
        public static final int MapAttrs_uiZoomControls = 0x0000000b;
        public static final int MapAttrs_uiZoomGestures = 0x0000000c;
        public static final int MapAttrs_useViewLifecycle = 0x0000000d;
        public static final int MapAttrs_zOrderOnTop = 0x0000000e;
        public static final int MapAttrs_uiMapToolbar = 0x0000000f;
        public static final int[] MapAttrs = {
                R.attr.mapType, R.attr.cameraBearing, R.attr.cameraTargetLat,
                R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom,
                R.attr.liteMode, R.attr.uiCompass, R.attr.uiRotateGestures,
                R.attr.uiScrollGestures, R.attr.uiTiltGestures, R.attr.uiZoomControls,
                R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop,
                R.attr.uiMapToolbar
        };
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131427644;
    }

    public static final class string {
        public static final int accept = 2131296456;
        public static final int auth_google_play_services_client_facebook_display_name = 2131296459;
        public static final int auth_google_play_services_client_google_display_name = 2131296460;
        public static final int common_android_wear_notification_needs_update_text = 2131296275;
        public static final int common_android_wear_update_text = 2131296276;
        public static final int common_android_wear_update_title = 2131296277;
        public static final int common_google_play_services_api_unavailable_text = 2131296278;
        public static final int common_google_play_services_enable_button = 2131296279;
        public static final int common_google_play_services_enable_text = 2131296280;
        public static final int common_google_play_services_enable_title = 2131296281;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131296282;
        public static final int common_google_play_services_install_button = 2131296283;
        public static final int common_google_play_services_install_text_phone = 2131296284;
        public static final int common_google_play_services_install_text_tablet = 2131296285;
        public static final int common_google_play_services_install_title = 2131296286;
        public static final int common_google_play_services_invalid_account_text = 2131296287;
        public static final int common_google_play_services_invalid_account_title = 2131296288;
        public static final int common_google_play_services_needs_enabling_title = 2131296289;
        public static final int common_google_play_services_network_error_text = 2131296290;
        public static final int common_google_play_services_network_error_title = 2131296291;
        public static final int common_google_play_services_notification_needs_update_title = 2131296292;
        public static final int common_google_play_services_notification_ticker = 2131296293;
        public static final int common_google_play_services_sign_in_failed_text = 2131296294;
        public static final int common_google_play_services_sign_in_failed_title = 2131296295;
        public static final int common_google_play_services_unknown_issue = 2131296296;
        public static final int common_google_play_services_unsupported_text = 2131296297;
        public static final int common_google_play_services_unsupported_title = 2131296298;
        public static final int common_google_play_services_update_button = 2131296299;
        public static final int common_google_play_services_update_text = 2131296300;
        public static final int common_google_play_services_update_title = 2131296301;
        public static final int common_google_play_services_updating_text = 2131296302;
        public static final int common_google_play_services_updating_title = 2131296303;
        public static final int common_open_on_phone = 2131296304;
        public static final int common_signin_button_text = 2131296305;
        public static final int common_signin_button_text_long = 2131296306;
        public static final int create_calendar_message = 2131296472;
        public static final int create_calendar_title = 2131296473;
        public static final int decline = 2131296474;
        public static final int store_picture_message = 2131296498;
        public static final int store_picture_title = 2131296499;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131230722;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131558417;
    }

    public static final class id {
        public static final int adjust_height = 2131689547;
        public static final int adjust_width = 2131689548;
        public static final int hybrid = 2131689549;

        public static final int none = 2131689507;
        public static final int normal = 2131689503;
        public static final int satellite = 2131689550;
        public static final int terrain = 2131689551;
        public static final int wrap_content = 2131689523;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837614;
        public static final int common_ic_googleplayservices = 2130837615;
        public static final int common_signin_btn_icon_dark = 2130837616;
        public static final int common_signin_btn_icon_disabled_dark = 2130837617;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837618;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837619;
        public static final int common_signin_btn_icon_disabled_light = 2130837620;
        public static final int common_signin_btn_icon_focus_dark = 2130837621;
        public static final int common_signin_btn_icon_focus_light = 2130837622;
        public static final int common_signin_btn_icon_light = 2130837623;
        public static final int common_signin_btn_icon_normal_dark = 2130837624;
        public static final int common_signin_btn_icon_normal_light = 2130837625;
        public static final int common_signin_btn_icon_pressed_dark = 2130837626;
        public static final int common_signin_btn_icon_pressed_light = 2130837627;
        public static final int common_signin_btn_text_dark = 2130837628;
        public static final int common_signin_btn_text_disabled_dark = 2130837629;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837630;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837631;
        public static final int common_signin_btn_text_disabled_light = 2130837632;
        public static final int common_signin_btn_text_focus_dark = 2130837633;
        public static final int common_signin_btn_text_focus_light = 2130837634;
        public static final int common_signin_btn_text_light = 2130837635;
        public static final int common_signin_btn_text_normal_dark = 2130837636;
        public static final int common_signin_btn_text_normal_light = 2130837637;
        public static final int common_signin_btn_text_pressed_dark = 2130837638;
        public static final int common_signin_btn_text_pressed_light = 2130837639;
        public static final int ic_plusone_medium_off_client = 2130837652;
        public static final int ic_plusone_small_off_client = 2130837653;
        public static final int ic_plusone_standard_off_client = 2130837654;
        public static final int ic_plusone_tall_off_client = 2130837655;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131623979;
        public static final int common_signin_btn_dark_text_default = 2131623980;
        public static final int common_signin_btn_dark_text_disabled = 2131623981;
        public static final int common_signin_btn_dark_text_focused = 2131623982;
        public static final int common_signin_btn_dark_text_pressed = 2131623983;
        public static final int common_signin_btn_default_background = 2131623984;
        public static final int common_signin_btn_light_text_default = 2131623985;
        public static final int common_signin_btn_light_text_disabled = 2131623986;
        public static final int common_signin_btn_light_text_focused = 2131623987;
        public static final int common_signin_btn_light_text_pressed = 2131623988;
        public static final int common_signin_btn_text_dark = 2131624085;
        public static final int common_signin_btn_text_light = 2131624086;
    }

    public static final class attr {
        public static final int adSize = 2130772001;
        public static final int adSizes = 2130772002;
        public static final int adUnitId = 2130772003;

        public static final int cameraBearing = 2130772217;

        public static final int cameraTargetLng = 2130772219;

        public static final int cameraZoom = 2130772221;
        public static final int circleCrop = 2130772215;

        public static final int liteMode = 2130772222;

        public static final int mapType = 2130772216;

        public static final int uiCompass = 2130772223;
        public static final int uiMapToolbar = 2130772231;
        public static final int uiRotateGestures = 2130772224;
        public static final int uiScrollGestures = 2130772225;
        public static final int uiTiltGestures = 2130772226;
        public static final int uiZoomControls = 2130772227;
        public static final int uiZoomGestures = 2130772228;
        public static final int useViewLifecycle = 2130772229;
        public static final int zOrderOnTop = 2130772230;

        public static final int cameraTargetLat = 2130772218;

        public static final int cameraTilt = 2130772220;

        public static final int imageAspectRatio = 2130772214;

        public static final int imageAspectRatioAdjust = 2130772213;
    }
}
