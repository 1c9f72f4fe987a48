package fi.zenrelia.tamperefinland;

public final class R {
  private R() {}

  public static final class color {
    public static int white = 0x7f0603a9;

    private color() {}
  }

  public static final class drawable {
    public static int app_images_app_logo = 0x7f080079;

    public static int app_images_aure = 0x7f08007a;

    public static int app_images_aure_icon = 0x7f08007b;

    public static int app_images_bot = 0x7f08007c;

    public static int app_images_bronzelevel = 0x7f08007d;

    public static int app_images_businesstamperebg = 0x7f08007e;

    public static int app_images_businesstampereevents = 0x7f08007f;

    public static int app_images_campaignprize = 0x7f080080;

    public static int app_images_check = 0x7f080081;

    public static int app_images_co2_splash = 0x7f080082;

    public static int app_images_co2infobgen = 0x7f080083;

    public static int app_images_co2infobgfi = 0x7f080084;

    public static int app_images_conferencebg = 0x7f080085;

    public static int app_images_conferencepin = 0x7f080086;

    public static int app_images_dementia = 0x7f080087;

    public static int app_images_eu = 0x7f080088;

    public static int app_images_goldlevel = 0x7f080089;

    public static int app_images_grass = 0x7f08008a;

    public static int app_images_heartdisease = 0x7f08008b;

    public static int app_images_ihwcbanner = 0x7f08008c;

    public static int app_images_ihwcmodal = 0x7f08008d;

    public static int app_images_kirjastokorttibg = 0x7f08008e;

    public static int app_images_kyro = 0x7f08008f;

    public static int app_images_kyro_icon = 0x7f080090;

    public static int app_images_logocityoftampere = 0x7f080091;

    public static int app_images_logotampereenkaupunki = 0x7f080092;

    public static int app_images_logovisittampere = 0x7f080093;

    public static int app_images_maauimala = 0x7f080094;

    public static int app_images_mail = 0x7f080095;

    public static int app_images_menu_biking_dark = 0x7f080096;

    public static int app_images_menu_business_plots = 0x7f080097;

    public static int app_images_menu_business_tests = 0x7f080098;

    public static int app_images_menu_co2 = 0x7f080099;

    public static int app_images_menu_co2_beta_dark = 0x7f08009a;

    public static int app_images_menu_co2_beta_en_dark = 0x7f08009b;

    public static int app_images_menu_coming_dark = 0x7f08009c;

    public static int app_images_menu_conferences = 0x7f08009d;

    public static int app_images_menu_eat_and_drink = 0x7f08009e;

    public static int app_images_menu_enjoy_dark = 0x7f08009f;

    public static int app_images_menu_ihwc = 0x7f0800a0;

    public static int app_images_menu_influence_dark = 0x7f0800a1;

    public static int app_images_menu_library_dark = 0x7f0800a2;

    public static int app_images_menu_major_events = 0x7f0800a3;

    public static int app_images_menu_major_events_alt = 0x7f0800a4;

    public static int app_images_menu_move_dark = 0x7f0800a5;

    public static int app_images_menu_parking_dark = 0x7f0800a6;

    public static int app_images_menu_pass = 0x7f0800a7;

    public static int app_images_menu_recycle_dark = 0x7f0800a8;

    public static int app_images_menu_responsibly_dark = 0x7f0800a9;

    public static int app_images_menu_sauna_dark = 0x7f0800aa;

    public static int app_images_menu_service_channel = 0x7f0800ab;

    public static int app_images_menu_services = 0x7f0800ac;

    public static int app_images_menu_shop_online = 0x7f0800ad;

    public static int app_images_menu_sport_dark = 0x7f0800ae;

    public static int app_images_menu_tampere_pulse = 0x7f0800af;

    public static int app_images_menu_tipomobi_dark = 0x7f0800b0;

    public static int app_images_menu_tourist_info = 0x7f0800b1;

    public static int app_images_menu_transport_dark = 0x7f0800b2;

    public static int app_images_menu_tre2026 = 0x7f0800b3;

    public static int app_images_menu_tscw = 0x7f0800b4;

    public static int app_images_menu_visit_tampere_dark = 0x7f0800b5;

    public static int app_images_my2050 = 0x7f0800b6;

    public static int app_images_nasi_icon = 0x7f0800b7;

    public static int app_images_nasijarvi = 0x7f0800b8;

    public static int app_images_nokiaarena = 0x7f0800b9;

    public static int app_images_offers = 0x7f0800ba;

    public static int app_images_onmap = 0x7f0800bb;

    public static int app_images_passisplashscreen = 0x7f0800bc;

    public static int app_images_passisplashscreenen = 0x7f0800bd;

    public static int app_images_password = 0x7f0800be;

    public static int app_images_phoneqr = 0x7f0800bf;

    public static int app_images_piki = 0x7f0800c0;

    public static int app_images_pikired = 0x7f0800c1;

    public static int app_images_pikiredbg = 0x7f0800c2;

    public static int app_images_publictransport = 0x7f0800c3;

    public static int app_images_pyha_icon = 0x7f0800c4;

    public static int app_images_pyhajarvi = 0x7f0800c5;

    public static int app_images_rauta = 0x7f0800c6;

    public static int app_images_rauta_icon = 0x7f0800c7;

    public static int app_images_recycle = 0x7f0800c8;

    public static int app_images_roadwork = 0x7f0800c9;

    public static int app_images_route_aleksanterinkansakoulu = 0x7f0800ca;

    public static int app_images_route_appletree = 0x7f0800cb;

    public static int app_images_route_atlastytto = 0x7f0800cc;

    public static int app_images_route_einosakari = 0x7f0800cd;

    public static int app_images_route_elamanvirta = 0x7f0800ce;

    public static int app_images_route_etelapuisto = 0x7f0800cf;

    public static int app_images_route_fesillanpaa = 0x7f0800d0;

    public static int app_images_route_hakametsa = 0x7f0800d1;

    public static int app_images_route_istuvanainen = 0x7f0800d2;

    public static int app_images_route_jaakiekkomuseo = 0x7f0800d3;

    public static int app_images_route_johanneksenkirkko = 0x7f0800d4;

    public static int app_images_route_johanneksenkoulu = 0x7f0800d5;

    public static int app_images_route_joutsenet = 0x7f0800d6;

    public static int app_images_route_juicenhauta = 0x7f0800d7;

    public static int app_images_route_juicenkirjasto = 0x7f0800d8;

    public static int app_images_route_kajastus = 0x7f0800d9;

    public static int app_images_route_kalakarhu = 0x7f0800da;

    public static int app_images_route_kalevankangas = 0x7f0800db;

    public static int app_images_route_kauppaneuvosfabian = 0x7f0800dc;

    public static int app_images_route_kauppaoppilaitos = 0x7f0800dd;

    public static int app_images_route_kaupunkikulttuuri = 0x7f0800de;

    public static int app_images_route_keskuspaloasema = 0x7f0800df;

    public static int app_images_route_keskustorikauppatori = 0x7f0800e0;

    public static int app_images_route_kevat = 0x7f0800e1;

    public static int app_images_route_kieliinstituutti = 0x7f0800e2;

    public static int app_images_route_kotkankallio = 0x7f0800e3;

    public static int app_images_route_koulukatu = 0x7f0800e4;

    public static int app_images_route_kurunhaaksirikko = 0x7f0800e5;

    public static int app_images_route_lahteenkatu = 0x7f0800e6;

    public static int app_images_route_lapinniemenisannoitsija = 0x7f0800e7;

    public static int app_images_route_leenajapekka = 0x7f0800e8;

    public static int app_images_route_maaltamuutto = 0x7f0800e9;

    public static int app_images_route_mattojapallo = 0x7f0800ea;

    public static int app_images_route_merenneito = 0x7f0800eb;

    public static int app_images_route_minnacanth = 0x7f0800ec;

    public static int app_images_route_nasikallionsuihkukaivo = 0x7f0800ed;

    public static int app_images_route_nasinlinna = 0x7f0800ee;

    public static int app_images_route_nokia_arena = 0x7f0800ef;

    public static int app_images_route_nuorinainen = 0x7f0800f0;

    public static int app_images_route_olanintalo = 0x7f0800f1;

    public static int app_images_route_osuustoiminta = 0x7f0800f2;

    public static int app_images_route_paakirjasto = 0x7f0800f3;

    public static int app_images_route_paimenpoika = 0x7f0800f4;

    public static int app_images_route_paloasemavanha = 0x7f0800f5;

    public static int app_images_route_paperitehdas = 0x7f0800f6;

    public static int app_images_route_poliisiasema = 0x7f0800f7;

    public static int app_images_route_pyhajarvi = 0x7f0800f8;

    public static int app_images_route_pyynikinportaat = 0x7f0800f9;

    public static int app_images_route_raatihuone = 0x7f0800fa;

    public static int app_images_route_rinteenasunto = 0x7f0800fb;

    public static int app_images_route_runoilijajamuusa = 0x7f0800fc;

    public static int app_images_route_runoratsu = 0x7f0800fd;

    public static int app_images_route_suru = 0x7f0800fe;

    public static int app_images_route_talouskoulu = 0x7f0800ff;

    public static int app_images_route_talvisota = 0x7f080100;

    public static int app_images_route_tammelankoulu = 0x7f080101;

    public static int app_images_route_tammelantori = 0x7f080102;

    public static int app_images_route_tammerkoskenmaisema = 0x7f080103;

    public static int app_images_route_tammerkoski = 0x7f080104;

    public static int app_images_route_tampereenmusiikki = 0x7f080105;

    public static int app_images_route_tamperetalo = 0x7f080106;

    public static int app_images_route_tampereveistos = 0x7f080107;

    public static int app_images_route_tanssivatytto = 0x7f080108;

    public static int app_images_route_teknillinenopisto = 0x7f080109;

    public static int app_images_route_teollisuuskoulu = 0x7f08010a;

    public static int app_images_route_tillikka = 0x7f08010b;

    public static int app_images_route_tirkkosentalo = 0x7f08010c;

    public static int app_images_route_tullikamari = 0x7f08010d;

    public static int app_images_route_tuomiokirkko = 0x7f08010e;

    public static int app_images_route_tyttokoulu = 0x7f08010f;

    public static int app_images_route_tyttokoulu2 = 0x7f080110;

    public static int app_images_route_uutinen = 0x7f080111;

    public static int app_images_route_valonkehra = 0x7f080112;

    public static int app_images_route_vapaudenpatsas = 0x7f080113;

    public static int app_images_route_vapriikki = 0x7f080114;

    public static int app_images_route_vesieste = 0x7f080115;

    public static int app_images_route_virastotalo = 0x7f080116;

    public static int app_images_route_virvatulet = 0x7f080117;

    public static int app_images_route_vuolteenkatu = 0x7f080118;

    public static int app_images_route_vuorineuvosaaltonen = 0x7f080119;

    public static int app_images_route_wivikoti = 0x7f08011a;

    public static int app_images_route_yotalo = 0x7f08011b;

    public static int app_images_sauna = 0x7f08011c;

    public static int app_images_selectedstar = 0x7f08011d;

    public static int app_images_sight_finlayson = 0x7f08011e;

    public static int app_images_sight_kauppahalli = 0x7f08011f;

    public static int app_images_sight_keskustori = 0x7f080120;

    public static int app_images_sight_laukontori = 0x7f080121;

    public static int app_images_sight_tallipiha = 0x7f080122;

    public static int app_images_sight_vapriikki = 0x7f080123;

    public static int app_images_sight_verkaranta = 0x7f080124;

    public static int app_images_siluetti = 0x7f080125;

    public static int app_images_silverlevel = 0x7f080126;

    public static int app_images_smile1 = 0x7f080127;

    public static int app_images_smile2 = 0x7f080128;

    public static int app_images_smile3 = 0x7f080129;

    public static int app_images_smile4 = 0x7f08012a;

    public static int app_images_speechexclamation = 0x7f08012b;

    public static int app_images_stardust = 0x7f08012c;

    public static int app_images_sustainableheart = 0x7f08012d;

    public static int app_images_tamperecityskyline = 0x7f08012e;

    public static int app_images_tamperefinlandplaceholder = 0x7f08012f;

    public static int app_images_tamperepulsebg = 0x7f080130;

    public static int app_images_traffic = 0x7f080131;

    public static int app_images_unselectedstar = 0x7f080132;

    public static int app_images_visitorservices = 0x7f080133;

    public static int app_images_waves = 0x7f080134;

    public static int ic_launcher_background = 0x7f080179;

    public static int ic_stat_name = 0x7f0802fa;

    public static int node_modules_reactnativecalendars_src_calendar_img_next = 0x7f080357;

    public static int node_modules_reactnativecalendars_src_calendar_img_previous = 0x7f080358;

    public static int node_modules_reactnativecalendars_src_img_down = 0x7f080359;

    public static int node_modules_reactnativecalendars_src_img_up = 0x7f08035a;

    public static int node_modules_reactnativeratings_src_images_airbnbstar = 0x7f08035b;

    public static int node_modules_reactnativeratings_src_images_airbnbstarselected = 0x7f08035c;

    public static int node_modules_reactnativeratings_src_images_bell = 0x7f08035d;

    public static int node_modules_reactnativeratings_src_images_heart = 0x7f08035e;

    public static int node_modules_reactnativeratings_src_images_rocket = 0x7f08035f;

    public static int node_modules_reactnativeratings_src_images_star = 0x7f080360;

    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 0x7f080361;

    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f080362;

    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f080363;

    public static int rn_edit_text_material = 0x7f080375;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0a0046;

    public static int react_native_inspector_proxy_port = 0x7f0a0047;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;

    private mipmap() {}
  }

  public static final class string {
    public static int accessibility_text = 0x7f11001b;

    public static int accessible = 0x7f11001c;

    public static int accessible_navigation = 0x7f11001d;

    public static int aiddescription = 0x7f11001f;

    public static int app_name = 0x7f110022;

    public static int attribution_open_source_licenses = 0x7f110025;

    public static int close_navigation_preview = 0x7f110054;

    public static int close_settings = 0x7f110055;

    public static int default_web_client_id = 0x7f11006e;

    public static int diagnostics = 0x7f110070;

    public static int diagnostics_summary = 0x7f110071;

    public static int firebase_database_url = 0x7f110089;

    public static int gcm_defaultSenderId = 0x7f11008b;

    public static int google_api_key = 0x7f110090;

    public static int google_app_id = 0x7f110091;

    public static int google_crash_reporting_api_key = 0x7f110092;

    public static int google_storage_bucket = 0x7f110093;

    public static int icon = 0x7f11009c;

    public static int legal = 0x7f1100a3;

    public static int mapview_init_in_progress = 0x7f1100cd;

    public static int nfcservice_desc = 0x7f110127;

    public static int project_id = 0x7f110133;

    public static int settings = 0x7f110146;

    public static int settings_button = 0x7f110147;

    public static int sp_action_enable_bluetooth = 0x7f11016e;

    public static int sp_action_enable_gps = 0x7f11016f;

    public static int sp_action_grant_permissions = 0x7f110170;

    public static int sp_bluetooth_required_dialog_body = 0x7f11017d;

    public static int sp_bluetooth_required_dialog_title = 0x7f11017e;

    public static int sp_category_meeting_room_title = 0x7f1101d6;

    public static int sp_category_meeting_room_title_short = 0x7f1101d7;

    public static int sp_category_waiting_room_description = 0x7f11022c;

    public static int sp_category_waiting_room_title = 0x7f11022d;

    public static int sp_category_waiting_room_title_short = 0x7f11022e;

    public static int sp_category_workspace_title = 0x7f110242;

    public static int sp_category_workspace_title_short = 0x7f110243;

    public static int sp_cd_clear_button = 0x7f110244;

    public static int sp_cd_suggestion_icon = 0x7f110245;

    public static int sp_cd_up_button = 0x7f110246;

    public static int sp_close = 0x7f110249;

    public static int sp_close_search = 0x7f11024e;

    public static int sp_compass_accuracy = 0x7f110251;

    public static int sp_compass_calibration_body = 0x7f110252;

    public static int sp_compass_calibration_title = 0x7f110253;

    public static int sp_content_description_get_directions = 0x7f110256;

    public static int sp_continue = 0x7f110257;

    public static int sp_destination_format = 0x7f11025f;

    public static int sp_destination_reached = 0x7f110260;

    public static int sp_directions = 0x7f110265;

    public static int sp_done = 0x7f110267;

    public static int sp_enable = 0x7f110268;

    public static int sp_enter = 0x7f110269;

    public static int sp_error_no_browser = 0x7f11026a;

    public static int sp_fileprovider_authority = 0x7f11026c;

    public static int sp_go = 0x7f110273;

    public static int sp_go_down = 0x7f110274;

    public static int sp_go_up = 0x7f110275;

    public static int sp_got_it = 0x7f110276;

    public static int sp_high = 0x7f11027a;

    public static int sp_infrastructure_entrance_description = 0x7f110291;

    public static int sp_infrastructure_entrance_title = 0x7f110292;

    public static int sp_infrastructure_entrance_title_short = 0x7f110293;

    public static int sp_infrastructure_lift_description = 0x7f1102a0;

    public static int sp_infrastructure_lift_title = 0x7f1102a1;

    public static int sp_infrastructure_lift_title_short = 0x7f1102a2;

    public static int sp_internal_error = 0x7f1102b2;

    public static int sp_kilometers = 0x7f1102b4;

    public static int sp_location_required_dialog_body = 0x7f1102c8;

    public static int sp_location_required_dialog_title = 0x7f1102c9;

    public static int sp_low = 0x7f1102cb;

    public static int sp_medium = 0x7f1102cd;

    public static int sp_meters = 0x7f1102ce;

    public static int sp_minutes = 0x7f1102cf;

    public static int sp_next_waypoint = 0x7f1102d4;

    public static int sp_no_search_results = 0x7f1102d6;

    public static int sp_not_now = 0x7f1102d7;

    public static int sp_permission_dialog_title = 0x7f1102df;

    public static int sp_permissions_dialog_rationale = 0x7f1102e0;

    public static int sp_rerouting = 0x7f1102e7;

    public static int sp_restart_bluetooth = 0x7f1102e9;

    public static int sp_route_floor_down_text = 0x7f1102eb;

    public static int sp_route_floor_up_text = 0x7f1102ec;

    public static int sp_route_not_found = 0x7f1102ed;

    public static int sp_routing_not_supported = 0x7f1102ee;

    public static int sp_sdk_not_started = 0x7f1102ef;

    public static int sp_sdk_start_failed = 0x7f1102f0;

    public static int sp_search_hint = 0x7f1102f3;

    public static int sp_search_icon = 0x7f1102f4;

    public static int sp_search_no_results = 0x7f1102f6;

    public static int sp_search_result_category = 0x7f1102f7;

    public static int sp_search_result_subtitle = 0x7f1102f8;

    public static int sp_searching_location = 0x7f1102fb;

    public static int sp_seconds = 0x7f1102fc;

    public static int sp_service_toilet_title = 0x7f110387;

    public static int sp_service_toilet_title_short = 0x7f110388;

    public static int sp_show_free_desk_title = 0x7f1103a9;

    public static int sp_show_free_desk_title_short = 0x7f1103aa;

    public static int sp_show_free_phone_booths_title = 0x7f1103ac;

    public static int sp_show_free_phone_booths_title_short = 0x7f1103ad;

    public static int sp_show_free_rooms_title = 0x7f1103af;

    public static int sp_show_free_rooms_title_short = 0x7f1103b0;

    public static int sp_show_route = 0x7f1103b3;

    public static int sp_start = 0x7f1103ba;

    public static int sp_status_ble_not_supported = 0x7f1103bb;

    public static int sp_status_bluetooth_disabled = 0x7f1103bc;

    public static int sp_status_gps_disabled = 0x7f1103bd;

    public static int sp_status_no_permissions = 0x7f1103be;

    public static int sp_step_current_action_int_format = 0x7f1103c1;

    public static int sp_step_current_action_string_format = 0x7f1103c2;

    public static int sp_step_distance_to_next_format = 0x7f1103c3;

    public static int sp_step_format = 0x7f1103c4;

    public static int sp_step_next_action_format = 0x7f1103c5;

    public static int sp_step_total_distance_estimation_format = 0x7f1103c6;

    public static int sp_step_total_travel_time_estimation_format = 0x7f1103c7;

    public static int sp_take_transportation_format = 0x7f1103c9;

    public static int sp_turn_left = 0x7f1103d8;

    public static int sp_turn_right = 0x7f1103d9;

    public static int sp_turn_sharp_left = 0x7f1103da;

    public static int sp_turn_sharp_right = 0x7f1103db;

    public static int sp_turn_slight_left = 0x7f1103dc;

    public static int sp_turn_slight_right = 0x7f1103dd;

    public static int sp_unreliable = 0x7f1103de;

    public static int sp_waiting_for_location = 0x7f1103e2;

    public static int sp_while_in_transportation_format = 0x7f1103e3;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f12000b;

    public static int MyDatePickerDialogTheme = 0x7f12013a;

    private style() {}
  }
}
