package com.wellalix.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099721;
        public static int qchat_splash_bg = 2131099745;
    }

    public static final class drawable {
        private drawable() {}
        public static int cosmetic_frame_auto = 2131230826;
        public static int cosmetic_frame_barber = 2131230827;
        public static int cosmetic_frame_barista = 2131230828;
        public static int cosmetic_frame_bolt = 2131230829;
        public static int cosmetic_frame_bubble = 2131230830;
        public static int cosmetic_frame_capo = 2131230831;
        public static int cosmetic_frame_car_city = 2131230832;
        public static int cosmetic_frame_car_classic = 2131230833;
        public static int cosmetic_frame_car_coast = 2131230834;
        public static int cosmetic_frame_car_drift = 2131230835;
        public static int cosmetic_frame_car_jdm = 2131230836;
        public static int cosmetic_frame_car_luxury = 2131230837;
        public static int cosmetic_frame_car_muscle = 2131230838;
        public static int cosmetic_frame_car_neon = 2131230839;
        public static int cosmetic_frame_car_offroad = 2131230840;
        public static int cosmetic_frame_car_pagoda = 2131230841;
        public static int cosmetic_frame_car_race = 2131230842;
        public static int cosmetic_frame_car_rally = 2131230843;
        public static int cosmetic_frame_car_sakura = 2131230844;
        public static int cosmetic_frame_car_smoke = 2131230845;
        public static int cosmetic_frame_car_snow = 2131230846;
        public static int cosmetic_frame_car_sport = 2131230847;
        public static int cosmetic_frame_car_track = 2131230848;
        public static int cosmetic_frame_car_winter = 2131230849;
        public static int cosmetic_frame_cigar = 2131230850;
        public static int cosmetic_frame_cloud = 2131230851;
        public static int cosmetic_frame_comic_boom = 2131230852;
        public static int cosmetic_frame_comic_dots = 2131230853;
        public static int cosmetic_frame_comic_hero = 2131230854;
        public static int cosmetic_frame_comic_ink = 2131230855;
        public static int cosmetic_frame_comic_panel = 2131230856;
        public static int cosmetic_frame_comic_speed = 2131230857;
        public static int cosmetic_frame_dc_aurora = 2131230858;
        public static int cosmetic_frame_dc_boost = 2131230859;
        public static int cosmetic_frame_dc_crystal = 2131230860;
        public static int cosmetic_frame_dc_ember = 2131230861;
        public static int cosmetic_frame_dc_frost = 2131230862;
        public static int cosmetic_frame_dc_galaxy = 2131230863;
        public static int cosmetic_frame_dc_gold = 2131230864;
        public static int cosmetic_frame_dc_holo = 2131230865;
        public static int cosmetic_frame_dc_neon = 2131230866;
        public static int cosmetic_frame_dc_nitro = 2131230867;
        public static int cosmetic_frame_dc_ocean = 2131230868;
        public static int cosmetic_frame_dc_pulse = 2131230869;
        public static int cosmetic_frame_dc_sakura = 2131230870;
        public static int cosmetic_frame_dc_sunset = 2131230871;
        public static int cosmetic_frame_dc_void = 2131230872;
        public static int cosmetic_frame_dn_elsa = 2131230873;
        public static int cosmetic_frame_dn_stitch = 2131230874;
        public static int cosmetic_frame_doctor = 2131230875;
        public static int cosmetic_frame_gamer_arcade = 2131230876;
        public static int cosmetic_frame_gamer_br = 2131230877;
        public static int cosmetic_frame_gamer_cyber = 2131230878;
        public static int cosmetic_frame_gamer_magic = 2131230879;
        public static int cosmetic_frame_gamer_race = 2131230880;
        public static int cosmetic_frame_gamer_rpg = 2131230881;
        public static int cosmetic_frame_gamer_setup = 2131230882;
        public static int cosmetic_frame_gamer_space = 2131230883;
        public static int cosmetic_frame_hairdresser = 2131230884;
        public static int cosmetic_frame_meme_cats = 2131230885;
        public static int cosmetic_frame_meme_dev = 2131230886;
        public static int cosmetic_frame_meme_fire = 2131230887;
        public static int cosmetic_frame_meme_food = 2131230888;
        public static int cosmetic_frame_meme_gamer = 2131230889;
        public static int cosmetic_frame_meme_music = 2131230890;
        public static int cosmetic_frame_meme_net = 2131230891;
        public static int cosmetic_frame_meme_party = 2131230892;
        public static int cosmetic_frame_meme_pasta = 2131230893;
        public static int cosmetic_frame_meme_space = 2131230894;
        public static int cosmetic_frame_meme_sweet = 2131230895;
        public static int cosmetic_frame_meme_travel = 2131230896;
        public static int cosmetic_frame_mist = 2131230897;
        public static int cosmetic_frame_mv_iron = 2131230898;
        public static int cosmetic_frame_mv_spidey = 2131230899;
        public static int cosmetic_frame_nails = 2131230900;
        public static int cosmetic_frame_noir = 2131230901;
        public static int cosmetic_frame_qubi = 2131230902;
        public static int cosmetic_frame_qubi_glow = 2131230903;
        public static int cosmetic_frame_storm = 2131230904;
        public static int cosmetic_frame_thunder = 2131230905;
        public static int cosmetic_plate_auto = 2131230906;
        public static int cosmetic_plate_barber = 2131230907;
        public static int cosmetic_plate_barista = 2131230908;
        public static int cosmetic_plate_bolt = 2131230909;
        public static int cosmetic_plate_bubble = 2131230910;
        public static int cosmetic_plate_capo = 2131230911;
        public static int cosmetic_plate_cigar = 2131230912;
        public static int cosmetic_plate_cloud = 2131230913;
        public static int cosmetic_plate_comic_boom = 2131230914;
        public static int cosmetic_plate_comic_dots = 2131230915;
        public static int cosmetic_plate_comic_hero = 2131230916;
        public static int cosmetic_plate_comic_ink = 2131230917;
        public static int cosmetic_plate_comic_panel = 2131230918;
        public static int cosmetic_plate_comic_speed = 2131230919;
        public static int cosmetic_plate_doctor = 2131230920;
        public static int cosmetic_plate_hairdresser = 2131230921;
        public static int cosmetic_plate_mist = 2131230922;
        public static int cosmetic_plate_nails = 2131230923;
        public static int cosmetic_plate_noir = 2131230924;
        public static int cosmetic_plate_qubi = 2131230925;
        public static int cosmetic_plate_qubi_glow = 2131230926;
        public static int cosmetic_plate_storm = 2131230927;
        public static int cosmetic_plate_thunder = 2131230928;
        public static int ent_qubi_films = 2131230929;
        public static int ent_qubi_music = 2131230930;
        public static int ent_qubi_radio = 2131230931;
        public static int ent_qubi_shorts = 2131230932;
        public static int ent_qubi_tv = 2131230933;
        public static int ic_brand_rutube = 2131231018;
        public static int ic_brand_tiktok = 2131231019;
        public static int ic_brand_tv = 2131231020;
        public static int ic_brand_youtube = 2131231021;
        public static int ic_ent_like = 2131231028;
        public static int ic_ent_liked = 2131231029;
        public static int ic_ent_music = 2131231030;
        public static int ic_ent_radio = 2131231031;
        public static int ic_ent_shorts = 2131231032;
        public static int ic_ent_tv = 2131231033;
        public static int ic_google_g = 2131231034;
        public static int ic_launcher_foreground = 2131231035;
        public static int ic_stat_qchat = 2131231036;
        public static int logo_qchat = 2131231037;
        public static int logo_qchat_mark = 2131231038;
        public static int qubi_hold_logo = 2131231052;
        public static int qubi_invite_entertainment = 2131231053;
        public static int qubi_mascot = 2131231054;
        public static int qubi_status_coding = 2131231055;
        public static int qubi_status_drawing = 2131231056;
        public static int qubi_status_idle = 2131231057;
        public static int qubi_status_max = 2131231058;
        public static int qubi_status_searching = 2131231059;
        public static int qubi_status_study = 2131231060;
        public static int qubi_status_thinking = 2131231061;
        public static int splash_brand = 2131231062;
        public static int splash_window = 2131231063;
    }

    public static final class font {
        private font() {}
        public static int syne_bold = 2131296257;
        public static int syne_extrabold = 2131296258;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class raw {
        private raw() {}
        public static int qubi_call = 2131755009;
        public static int qubi_group = 2131755010;
        public static int qubi_ios_group = 2131755011;
        public static int qubi_ios_message = 2131755012;
        public static int qubi_ios_ring = 2131755013;
        public static int qubi_message = 2131755014;
        public static int qubi_ring_bright = 2131755015;
        public static int qubi_ring_classic = 2131755016;
        public static int qubi_ring_pulse = 2131755017;
        public static int qubi_ring_soft = 2131755018;
    }

    public static final class string {
        private string() {}
        public static int action_back = 2131820571;
        public static int action_cancel = 2131820572;
        public static int action_close = 2131820573;
        public static int action_copy = 2131820574;
        public static int action_delete = 2131820575;
        public static int action_done = 2131820576;
        public static int action_edit = 2131820577;
        public static int action_ok = 2131820578;
        public static int action_retry = 2131820579;
        public static int action_save = 2131820580;
        public static int action_search = 2131820581;
        public static int action_send = 2131820582;
        public static int action_share = 2131820583;
        public static int app_name = 2131820585;
        public static int chat_export = 2131820593;
        public static int chat_new_channel = 2131820594;
        public static int chat_new_folder = 2131820595;
        public static int chat_new_group = 2131820596;
        public static int chat_no_chats = 2131820597;
        public static int chat_no_messages = 2131820598;
        public static int chat_no_readers = 2131820599;
        public static int chat_online = 2131820600;
        public static int chat_placeholder = 2131820601;
        public static int chat_search_placeholder = 2131820602;
        public static int chat_typing = 2131820603;
        public static int chat_unread_filter = 2131820604;
        public static int chat_wallpaper = 2131820605;
        public static int chat_who_read = 2131820606;
        public static int default_web_client_id = 2131820631;
        public static int gcm_defaultSenderId = 2131820694;
        public static int google_api_key = 2131820698;
        public static int google_app_id = 2131820699;
        public static int google_crash_reporting_api_key = 2131820700;
        public static int google_storage_bucket = 2131820701;
        public static int nav_calls = 2131820760;
        public static int nav_chats = 2131820761;
        public static int nav_favorites = 2131820762;
        public static int nav_qpay = 2131820763;
        public static int nav_settings = 2131820764;
        public static int nav_stories = 2131820765;
        public static int project_id = 2131820770;
        public static int settings_about = 2131820775;
        public static int settings_app_lock = 2131820776;
        public static int settings_appearance = 2131820777;
        public static int settings_data = 2131820778;
        public static int settings_language = 2131820779;
        public static int settings_logout = 2131820780;
        public static int settings_notifications = 2131820781;
        public static int settings_privacy = 2131820782;
        public static int settings_profile = 2131820783;
        public static int settings_sessions = 2131820784;
        public static int settings_title = 2131820785;
    }

    public static final class style {
        private style() {}
        public static int Theme_Qchat = 2131886386;
        public static int Theme_Qchat_IncomingCall = 2131886387;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2132017152;
        public static int network_security_config = 2132017153;
    }
}
