package com.torrelio.quironsalud;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int LOADING_COLOR=2131034112;
    public static int cdv_splashscreen_background=2131034173;
    public static int hint_color=2131034249;
    public static int success_color=2131034938;
    public static int transparent=2131034949;
    public static int warning_color=2131034964;
  }

  public static final class drawable {
    private drawable() {}

    public static int android_robot=2131165303;
    public static int close_white=2131165314;
    public static int ic_action_next_item=2131165344;
    public static int ic_action_previous_item=2131165345;
    public static int ic_action_remove=2131165346;
    public static int ic_cdv_splashscreen=2131165356;
    public static int ic_fingerprint_error=2131165360;
    public static int ic_fingerprint_success=2131165361;
    public static int ic_fp_40px=2131165362;
    public static int notification_icon=2131165446;
  }

  public static final class id {
    private id() {}

    public static int buttonPanel=2131230913;
    public static int cancel_button=2131230926;
    public static int fingerprint_auth_dialog_title=2131231082;
    public static int fingerprint_container=2131231083;
    public static int fingerprint_description=2131231084;
    public static int fingerprint_icon=2131231085;
    public static int fingerprint_status=2131231086;
    public static int iv_close=2131231195;
    public static int measurement_view=2131231261;
    public static int pb_progress=2131231440;
    public static int second_dialog_button=2131231537;
    public static int spacer=2131231568;
    public static int statusPanel=2131231588;
  }

  public static final class layout {
    private layout() {}

    public static int activity_c_m_p=2131427356;
    public static int activity_dvcanura=2131427357;
    public static int activity_dvcanura_measurement=2131427358;
    public static int dummy_infowindow=2131427382;
    public static int fingerprint_dialog_container=2131427384;
    public static int fingerprint_dialog_content=2131427385;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=2131558400;
    public static int icon=2131558401;
  }

  public static final class string {
    private string() {}

    public static int Analyzing_Data=2131755008;
    public static int ERR_CONSTRAINT_BRIGHTNESS=2131755009;
    public static int ERR_CONSTRAINT_DARKNESS=2131755010;
    public static int ERR_CONSTRAINT_DISTANCE=2131755011;
    public static int ERR_CONSTRAINT_FPS=2131755012;
    public static int ERR_CONSTRAINT_MOVEMENT=2131755013;
    public static int ERR_CONSTRAINT_POSITION=2131755014;
    public static int ERR_MSG_ANALYZER_FAILED=2131755015;
    public static int ERR_MSG_MEASUREMENT_FAILED=2131755016;
    public static int ERR_MSG_SNR_SHORT=2131755017;
    public static int ERR_SERVER_CONNECTION=2131755018;
    public static int MEASUREMENT_CANCELED=2131755019;
    public static int MEASUREMENT_WAITING_RESULT=2131755020;
    public static int MEASURING_COUNTDOWN=2131755021;
    public static int MEASURING_PERFECT=2131755022;
    public static int MEASURING_STARTED=2131755023;
    public static int WARNING_CONSTRAINT_EXPOSURE=2131755024;
    public static int WARNING_CONSTRAINT_POSITION=2131755025;
    public static int activity_name=2131755053;
    public static int app_name=2131755057;
    public static int cancel=2131755074;
    public static int com_google_firebase_crashlytics_mapping_file_id=2131755079;
    public static int default_web_client_id=2131755100;
    public static int fingerprint_auth_dialog_title=2131755117;
    public static int fingerprint_description=2131755118;
    public static int fingerprint_hint=2131755119;
    public static int fingerprint_not_recognized=2131755120;
    public static int fingerprint_success=2131755121;
    public static int fingerprint_too_many_attempts=2131755122;
    public static int firebase_database_url=2131755123;
    public static int gcm_defaultSenderId=2131755124;
    public static int google_api_key=2131755132;
    public static int google_app_id=2131755133;
    public static int google_crash_reporting_api_key=2131755134;
    public static int google_storage_bucket=2131755135;
    public static int launcher_name=2131755147;
    public static int new_fingerprint_enrolled_description=2131755249;
    public static int ok=2131755251;
    public static int pick_any_option=2131755303;
    public static int project_id=2131755305;
    public static int real_app_name=2131755307;
    public static int real_transitor_license_key=2131755308;
    public static int secure_lock_screen_required=2131755313;
    public static int use_backup=2131755359;
  }

  public static final class style {
    private style() {}

    public static int CustomAlertDialogStyle=2131820841;
    public static int SpinnerPluginTransparentDialog=2131820992;
    public static int Theme_App_SplashScreen=2131821118;
  }

  public static final class xml {
    private xml() {}

    public static int cdv_core_file_provider_paths=2131951616;
    public static int config=2131951617;
    public static int emailcomposer_provider_paths=2131951618;
    public static int mediacapture_provider_paths=2131951621;
    public static int opener_paths=2131951622;
    public static int shared_files_provider_paths=2131951623;
    public static int sharing_paths=2131951624;
  }
}
