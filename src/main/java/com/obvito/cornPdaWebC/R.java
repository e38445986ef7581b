package com.obvito.cornPdaWebC;

/**
 * Class containing resource identifiers used throughout the project.
 */
public final class R {
    private R() {
    }  // Unused default ctor to prevent instantiation.

    /**
     * Constant definitions for reference to app color resources.
     */
    public static final class color {
        private color() {
        }  // Unused constructor to prevent instantiation.

        public static int Black               = 2131034112;
        public static int White               = 2131034113;
        public static int actionbar_color     = 2131034141;
        public static int black               = 2131034148;
        public static int colorAccent         = 2131034162;
        public static int colorPrimaryDark    = 2131034163;
        public static int hello               = 2131034210;
        public static int ic_logo2_background = 2131034213;
        public static int purple_200          = 2131034697;
        public static int purple_500          = 2131034698;
        public static int purple_700          = 2131034699;
        public static int teal_200            = 2131034713;
        public static int teal_700            = 2131034714;
        public static int white               = 2131034720;
    }

    /**
     * Constant definitions for reference to app dimension resources.
     */
    public static final class dimen {
        private dimen() {
        }  // Unused constructor to prevent instantiation.

        public static int fab_margin = 2131099794;
    }

    /**
     * Constant definitions for reference to app drawable resources.
     */
    public static final class drawable {
        private drawable() {
        }  // Unused constructor to prevent instantiation.

        public static int b_camera_black_48dp          = 2131165272;
        public static int b_camera_white_48dp          = 2131165273;
        public static int b_clear_black_48dp           = 2131165274;
        public static int b_clear_white_48dp           = 2131165275;
        public static int b_save_alt_black_48dp        = 2131165276;
        public static int b_save_alt_white_48dp        = 2131165277;
        public static int b_search_black_48dp          = 2131165278;
        public static int b_search_white_48dp          = 2131165279;
        public static int baseline_close_18            = 2131165280;
        public static int baseline_close_20            = 2131165281;
        public static int baseline_close_24            = 2131165282;
        public static int baseline_close_36            = 2131165283;
        public static int camera_blacksize             = 2131165292;
        public static int camera_statesi               = 2131165293;
        public static int camera_whitesize             = 2131165294;
        public static int close_blacksize              = 2131165295;
        public static int close_statesi                = 2131165296;
        public static int close_whitesize              = 2131165297;
        public static int ic_baseline_autorenew_24     = 2131165303;
        public static int ic_baseline_chevron_left_24  = 2131165304;
        public static int ic_baseline_settings_24      = 2131165305;
        public static int ic_launcher_background       = 2131165308;
        public static int ic_launcher_foreground       = 2131165309;
        public static int ic_logo2                     = 2131165310;
        public static int img_alarm                    = 2131165318;
        public static int img_info                     = 2131165319;
        public static int retrieve_blacksize           = 2131165361;
        public static int retrieve_statesi             = 2131165362;
        public static int retrieve_whitesize           = 2131165363;
        public static int save_blacksize               = 2131165364;
        public static int save_statesi                 = 2131165365;
        public static int save_whitesize               = 2131165366;
        public static int states_bgcolor               = 2131165367;
        public static int states_textcolor             = 2131165368;
    }

    /**
     * Constant definitions for reference to app id resources.
     */
    public static final class id {
        private id() {
        }  // Unused constructor to prevent instantiation.

        public static int CANCEL   = 2131230723;
        public static int OK       = 2131230728;
        public static int camera   = 2131230824;
        public static int delete   = 2131230870;
        public static int image    = 2131230950;
        public static int ip       = 2131230956;
        public static int ip_nm    = 2131230957;
        public static int iv_setting = 2131230960;
        public static int message  = 2131230998;
        public static int pBar     = 2131231058;
        public static int recyclerView = 2131231078;
        public static int refresh  = 2131231079;
        public static int save     = 2131231088;
        public static int title    = 2131231187;
        public static int toolbar  = 2131231191;
        public static int wView    = 2131231217;
    }

    /**
     * Constant definitions for reference to app layout resources.
     */
    public static final class layout {
        private layout() {
        }  // Unused constructor to prevent instantiation.

        public static int actionbar            = 2131427356;
        public static int activity_camera      = 2131427357;
        public static int activity_main        = 2131427358;
        public static int btmbtn_psc           = 2131427359;
        public static int custom_progress_bar  = 2131427361;
        public static int multi_image          = 2131427425;
        public static int result_dialog        = 2131427432;
        public static int setting_dialog       = 2131427436;
    }

    /**
     * Constant definitions for reference to app menu resources.
     */
    public static final class menu {
        private menu() {
        }  // Unused constructor to prevent instantiation.

        public static int actionbar = 2131492864;
    }

    /**
     * Constant definitions for reference to app mipmap resources.
     */
    public static final class mipmap {
        private mipmap() {
        }  // Unused constructor to prevent instantiation.

        public static int ic_launcher            = 2131558400;
        public static int ic_launcher_round      = 2131558401;
        public static int ic_logo2               = 2131558402;
        public static int ic_logo2_foreground    = 2131558403;
        public static int ic_logo2_round         = 2131558404;
    }

    /**
     * Constant definitions for reference to app raw resources.
     */
    public static final class raw {
        private raw() {
        }  // Unused constructor to prevent instantiation.

        public static int err      = 2131689472;
        public static int fail     = 2131689473;
        public static int success  = 2131689474;
    }

    /**
     * Constant definitions for reference to app string resources.
     */
    public static final class string {
        private string() {
        }  // Unused constructor to prevent instantiation.

        public static int INTERNAL_CALL_ERROR = 2131755008;
        public static int OK_MSG              = 2131755009;
        public static int app_name            = 2131755038;
        public static int first_fragment_label = 2131755051;
        public static int hello_first_fragment = 2131755052;
        public static int hello_second_fragment = 2131755053;
        public static int init_url            = 2131755056;
        public static int init_url_back       = 2131755057;
        public static int next                = 2131755133;
        public static int previous            = 2131755139;
        public static int second_fragment_label = 2131755141;
        public static int title_activity_camera = 2131755143;
        public static int url                 = 2131755144;
    }

    /**
     * Constant definitions for reference to app style resources.
     */
    public static final class style {
        private style() {
        }  // Unused constructor to prevent instantiation.

        public static int AppTheme                  = 2131820552;
        public static int AppTheme_ActionBar_TitleText = 2131820553;
        public static int AppTheme_AppBarOverlay    = 2131820554;
        public static int AppTheme_NoActionBar      = 2131820555;
        public static int AppTheme_PopupOverlay     = 2131820556;
        public static int BtnCamera                 = 2131820818;
        public static int BtnClose                  = 2131820819;
        public static int BtnRet                    = 2131820820;
        public static int BtnSave                   = 2131820821;
        public static int Theme_webpda              = 2131821158;
        public static int llbtn                     = 2131821607;
        public static int webview                   = 2131821608;
    }

    /**
     * Constant definitions for reference to app XML resources.
     */
    public static final class xml {
        private xml() {
        }  // Unused constructor to prevent instantiation.

        public static int backup_rules          = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int filepath              = 2131951618;
    }
}
